/*
 * Looks up a screen's label by its position in the activity_000_classes array: the array entry is
 * joined to the app's package name, that activity's manifest entry is fetched from the package
 * manager and its label loaded. An index outside the array or a class the manifest does not list
 * gives app_name.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

// Titles of the app's screens, counted in the order of the activity_000_classes array.
public final class ActivityTitles {

    private ActivityTitles() {
    }

    // The screen's label from the manifest, or the app's name when the index names no screen.
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                // An entry such as "Main" names the class "<package>.Main", so the array holds
                // names relative to the package.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return context.getPackageManager().getActivityInfo(component, 0).loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }
}
