/*
 * Application entry point that opens the app's preference file, publishes it through
 * PreferencesStore for the activities, applies the stored theme, and then runs the remaining
 * setup.
 */
package org.y20k.voxscribe;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import unnamed.AppHelpers;
import unnamed.PreferencesStore;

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
        PreferencesStore.sharedPreferences = preferences;

        // apply theme selection from preferences
        int flags = AppHelpers.flags;
        SharedPreferences sharedPreferences = PreferencesStore.sharedPreferences;
        if (sharedPreferences == null) {
            AppHelpers.throwUninitialized("sharedPreferences");
            throw null;
        }
        String themeSelection = sharedPreferences.getString("prefThemeSelection", "stateFollowSystem");
        AppHelpers.applyTheme(themeSelection != null ? themeSelection : "stateFollowSystem");

        // Runs after the theme is applied, so any later setup already sees the chosen theme.
        AppHelpers.setup(this);
    }
}
