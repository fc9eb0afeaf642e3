/*
 * Application subclass that enables MultiDex, keeps static Resources and Context references, and
 * starts the analytics, ads and remote configuration helpers when the process starts.
 */
package com.selvavel.baqarah;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

  private static Resources resources;
  private static Context appContext;

  private RefWatcher watcher;

  @Override
  protected void attachBaseContext(Context context) {
    super.attachBaseContext(context);
    // This must run in attachBaseContext, before any class from a secondary dex file is loaded.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The disabled watcher does nothing, so leak watching stays off.
    watcher = RefWatcher.DISABLED;
    // Static copies let code without a Context reach these; both stay null until onCreate has run.
    resources = getResources();
    appContext = getApplicationContext();

    // Touch the preferences singleton so that it is created up front
    PreferencesHelper preferencesHelper = PreferencesHelper.Holder.INSTANCE;

    // Initialize Flurry
    FlurryAgent.setVersionName("5.0.10");
    new FlurryAgent.Builder()
        .withLogEnabled(false)
        .withLogLevel(Log.VERBOSE)
        .withListener(new FlurrySessionListener())
        .build(this, "YOUR_FLURRY_API_KEY");

    AdsHelper.initialize(this);

    // Initialize remote configuration helper class
    RemoteConfig remoteConfig = RemoteConfig.Holder.INSTANCE;
  }
}
