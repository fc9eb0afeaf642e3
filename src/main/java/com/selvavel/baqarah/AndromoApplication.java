package com.selvavel.baqarah;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

  private static Resources resources;
  private static Context appContext;

  private a watcher;

  @Override
  protected void attachBaseContext(Context context) {
    super.attachBaseContext(context);
    // Runs as soon as the base context is attached, which is before onCreate, so secondary dex
    // classes can load before other application code uses them.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    watcher = a.a;
    // Static copies let code without a Context reach resources and the application context; they
    // are set only here.
    resources = getResources();
    appContext = getApplicationContext();

    // Touch the preferences singleton so that it is created up front
    PreferencesHelper preferencesHelper = PreferencesHelper.Holder.INSTANCE;
    preferencesHelper = PreferencesHelper.Holder.INSTANCE;
    preferencesHelper = PreferencesHelper.Holder.INSTANCE;
    preferencesHelper = PreferencesHelper.Holder.INSTANCE;

    // Initialize Flurry
    com.flurry.android.a.a("5.0.10");
    com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
    builder.b = false;
    builder.c = 2;
    com.flurry.android.a.a_2.a = new FlurryListeners$1();
    com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f,
        builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");

    AdsHelper.initialize(this);

    // Initialize remote configuration helper class
    RemoteConfig remoteConfig = RemoteConfig.Holder.INSTANCE;
    remoteConfig = RemoteConfig.Holder.INSTANCE;
  }
}
