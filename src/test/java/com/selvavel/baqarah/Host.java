/*
 * Plays the device around the app. It sets mounted storage, a fake media duration, synchronous
 * AsyncTasks and the two bound services, then drives the launcher screen. Started services are not
 * run by Robolectric, so pump drains them itself, running each in line and idling the main looper
 * in between. The audio and cache fields are the same instances the screen binds to, so tests can
 * inspect them directly.
 */
package com.selvavel.baqarah;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric, as a device would: mounted storage,
 * media that plays for `durationMillis`, the two bound services, each started service run, and
 * background tasks run in line.
 */
class Host {
    /**
     * The field is static, so every Host in the JVM shares it; 3000 ms is why a track's total time
     * reads 0:03.
     */
    static int durationMillis = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    ActivityController<Audio30785> screen;
    /** Intents for these services wait in `held` instead of running. */
    final java.util.Set<Class<?>> hold = new java.util.HashSet<>();
    final java.util.List<Intent> held = new java.util.ArrayList<>();

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source gets the same duration, and the second argument is
                // Robolectric's 10 ms preparation delay, which is why tests let a little playback
                // time pass after starting a track.
                return new ShadowMediaPlayer.MediaInfo(durationMillis, 10);
            }
        });
        // AsyncTask background work runs at once on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowApplication shadowApp = shadowOf(app);
        // Binding by component returns the binder of the audio instance created above, so the
        // screen talks to the very object tests read.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is matched by intent rather than by component alone.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Starts the launcher screen and runs what its start asks for. */
    Audio30785 start() {
        screen = Robolectric.buildActivity(Audio30785.class).setup();
        // The screen's setup queues service starts and posted work, and pump runs them before the
        // screen is handed out.
        pump();
        return screen.get();
    }

    /** Runs the main thread's work and every started service until nothing is left. */
    void pump() {
        // Idling first runs posted main-thread work, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (holds(intent)) {
                held.add(intent);
                continue;
            }
            run(intent);
            // A service may post results or start further services, so the looper is idled after
            // each one and the loop asks again until the queue is empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The row of the track at position, laid out as on a 480x800 screen. */
    View row(int position) {
        View root = screen.get().getWindow().getDecorView();
        // RecyclerView creates its view holders only during layout; without it,
        // findViewHolderForAdapterPosition returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and chooses the context item of the group; false if not offered. */
    boolean chooseContextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // Builds the menu as a long press would, then picks the first item whose group matches and
        // sends it to the screen directly.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.get().onContextItemSelected(menu.getItem(i));
                pump();
                return true;
            }
        }
        return false;
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.get().findViewById(id).performClick();
        pump();
    }

    private boolean holds(Intent intent) {
        for (Class<?> type : hold) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the held intents, in order. */
    void release() {
        // Copying and clearing first means intents held again while these run land in a fresh held
        // list rather than the one being walked.
        java.util.List<Intent> intents = new java.util.ArrayList<>(held);
        held.clear();
        for (Intent intent : intents) {
            run(intent);
            pump();
        }
    }

    /** Lets `millis` of playback time pass. */
    void play(long millis) {
        // Advancing the main looper's clock is what moves Robolectric's media player forward, so
        // completions and position updates happen here.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Every call passes start id 1.
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric lists the screen's bind intent, which has no action, with the started ones
            if (intent.getAction() == null) {
                return;
            }
            cache.onStartCommand(intent, 0, 1);
        } else {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                // The service is built but not created. onHandleIntent is protected, so it is
                // reached by reflection and runs on this thread, skipping the IntentService
                // worker.
                IntentService service = (IntentService) Robolectric.buildService(type, intent).get();
                // The work queue's thread is the host's: the intent runs here, in line.
                java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                // A missing class or method fails the test as an assertion.
                throw new AssertionError(e);
            }
        }
    }
}
