/*
 * Main screen that styles the status and navigation bars for edge-to-edge display, inflates the
 * main layout and follows theme changes while it is visible. onCreate enables edge-to-edge with
 * the two bar styles before setting the content, and pads the main view by the system bars.
 * The preference listener is added in onResume and removed in onPause, so theme changes are
 * handled only while the activity is in the foreground.
 */
package org.y20k.voxscribe;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.y20k.voxscribe.helpers.AppThemeHelper;
import org.y20k.voxscribe.helpers.PreferencesHelper;

public final class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Overrides onCreate
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // styles for status bar and navigation bar
        SystemBarStyle statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT);
        // Status bar style passes zero for both values, while the navigation bar passes two fixed
        // nonzero values; both detect dark mode from the resources.
        SystemBarStyle navigationBarStyle = SystemBarStyle.auto(0xE6FFFFFF, 0x801B1B1B);
        // Applies the bar styles right away, before the content view is set.
        EdgeToEdge.enable(this, statusBarStyle, navigationBarStyle);

        setContentView(R.layout.activity_main);

        // R.id.main must exist in activity_main, or the insets listener is attached to null.
        View mainView = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (view, insets) -> {
            // pad the content by the system bars
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }


    /**
     * Overrides onPause
     */
    @Override
    public final void onPause() {
        super.onPause();
        // The getter throws while the store is missing; the application fills the store in its
        // onCreate.
        SharedPreferences sharedPreferences = PreferencesHelper.INSTANCE.getSharedPreferences();
        // Unregistering here pairs with the registration in onResume and stops a paused activity
        // from receiving callbacks.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Overrides onResume
     */
    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferencesHelper.INSTANCE.getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * Overrides / Listener for shared preferences changes
     * Only reacts to changes to theme
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored, so editing any other setting never re-applies the theme.
        if ("prefThemeSelection".equals(key)) {
            /* Get new theme from SharedPreferences and set it*/
            SharedPreferences preferences = PreferencesHelper.INSTANCE.getSharedPreferences();
            // Reads the value from the shared store, not from the callback argument; a missing key
            // falls back to stateFollowSystem.
            String themeSelection = preferences.getString("prefThemeSelection", "stateFollowSystem");
            AppThemeHelper.INSTANCE.setTheme(themeSelection != null ? themeSelection : "stateFollowSystem");
            return;
        }
    }

}
