/*
 * Stand-in for the push-notification service's application base: a plain Application that
 * registers with no push server.
 */
package com.selvavel.baqarah;

import android.app.Application;

public class AirBopApplication extends Application {
}
