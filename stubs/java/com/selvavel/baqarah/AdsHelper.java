/*
 * Stand-in for the ad service: it shows no ads. The banner layout stays empty.
 */
package com.selvavel.baqarah;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public final class AdsHelper {
    private AdsHelper() {
    }

    public static void initialize(Context context) {
    }

    public static void loadBanner(Activity activity, LinearLayout bannerLayout) {
    }

    public static void refresh() {
    }
}
