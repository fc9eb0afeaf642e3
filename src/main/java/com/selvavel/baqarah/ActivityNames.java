/*
 * Looks up the visible label of a screen. The index picks a class name from the
 * activity_000_classes string array, and that name is joined to the package name to form a
 * component. The package manager then loads that activity's label, and the application's label is
 * used when the index is out of range or no such activity is registered.
 */
package com.selvavel.baqarah;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the screen at index in the activity class list, or the app's label when the
     * index is not in the list.
     */
    public static String getActivityTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                // Entries in the array are relative to the package, so each one is prefixed with
                // the package name and a dot before the lookup.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
