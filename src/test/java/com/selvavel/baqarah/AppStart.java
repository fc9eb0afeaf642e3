/*
 * Boots the launcher screen through Host and lays it out at 480 by 800. It prints the toolbar
 * title, each track row, the now-playing line and the visible transport buttons, then renders the
 * whole window into a PNG. Nothing is asserted; the output is for reading.
 */
package com.selvavel.baqarah;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would (README: "Start the app") and prints what the screen shows:
 * its title, the track rows and the controls; target/screen.png is a picture of it. Not a test:
 * run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio30785 screen = host.start();
        View root = screen.getWindow().getDecorView();
        // Robolectric does no layout by itself; without this measure and layout the RecyclerView
        // has no child rows and the row loop prints nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        StringBuilder controls = new StringBuilder("Controls:");
        // Hidden buttons are skipped, so with nothing playing the pause button is left out and
        // play is listed.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            ImageButton button = (ImageButton) screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                controls.append(" [").append(button.getContentDescription()).append(']');
            }
        }
        System.out.println(controls);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what gives this draw real pixels.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or the stream constructor throws FileNotFoundException and the run fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
