/*
 * Application entry point that opens the app's preference file, publishes it through
 * PreferencesHelper for the activities, applies the stored theme, and then runs the remaining
 * setup.
 */
package org.y20k.voxscribe;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.y20k.voxscribe.helpers.AppThemeHelper;
import org.y20k.voxscribe.helpers.PreferencesHelper;

public final class Voxscribe extends Application {
    public final String logTag = "Voxscribe";

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.v(logTag, "Voxscribe application started.");

        // The packageName_preferences name is the same file Android's default shared preferences
        // use. Storing it statically here has to happen before any activity's onResume reads the
        // store.
        SharedPreferences preferences = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        PreferencesHelper.sharedPreferences = preferences;

        // apply theme selection from preferences
        String themeSelection = preferences.getString("prefThemeSelection", "stateFollowSystem");
        AppThemeHelper.INSTANCE.setTheme(themeSelection != null ? themeSelection : "stateFollowSystem");

        // Runs after the theme is applied, so any later setup already sees the chosen theme.
        AppThemeHelper.INSTANCE.setupDynamicColors(this);
    }
}
