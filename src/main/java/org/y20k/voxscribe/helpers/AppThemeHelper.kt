package org.y20k.voxscribe.helpers

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.color.DynamicColors
import com.google.android.material.color.DynamicColorsOptions
import org.y20k.voxscribe.R

/**
 * AppThemeHelper class
 *
 * Helper methods for adapting to light mode, dark mode, and dynamic colors.
 */
object AppThemeHelper {

    /* Define log tag */
    private val TAG = AppThemeHelper::class.java.simpleName


    /* Sets Theme according to given User Preference */
    fun setTheme(nightModeState: String) {
        // Unknown or missing values fall back to following the system setting, the same fallback
        // getCurrentTheme and resolveNightMode use.
        when (nightModeState) {
            "stateDarkMode" -> {
                // Changing the default night mode is applied to running AppCompat activities and
                // may recreate them, so an unchanged mode is not set again.
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    Log.i(TAG, "Dark Mode activated.")
                }
            }
            "stateLightMode" -> {
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    Log.i(TAG, "Theme: Light Mode activated.")
                }
            }
            "stateFollowSystem" -> {
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    Log.i(TAG, "Theme: Follow System Mode activated.")
                }
            }
            else -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                Log.i(TAG, "Theme: Follow System Mode activated.")
            }
        }
    }


    /* Applies dynamic colors when the user opted in. Otherwise the static AppTheme is applied. */
    fun setupDynamicColors(application: Application) {
        val dynamicColorsEnabled = PreferencesHelper.loadDynamicColorsEnabled()
        // When dynamic colors are off, the overlay and the callback both apply the static AppTheme
        // instead of the dynamic palette.
        val dynamicColorsOptions = DynamicColorsOptions.Builder()
            .setOnAppliedCallback { activity ->
                if (!dynamicColorsEnabled)
                    activity.setTheme(R.style.AppTheme)
            }
            .setThemeOverlay(if (dynamicColorsEnabled) com.google.android.material.R.style.ThemeOverlay_Material3_DynamicColors_DayNight else R.style.AppTheme)
            .build()

        // Takes effect only on devices that support dynamic colors; on other devices activities
        // keep the theme from their manifest.
        DynamicColors.applyToActivitiesIfAvailable(application, dynamicColorsOptions)
    }


    /* Resolves the night mode bits (UI_MODE_NIGHT_*) to apply, depending on the user preference. */
    fun resolveNightMode(context: Context): Int = when (PreferencesHelper.loadThemeSelection()) {
        "stateLightMode" -> Configuration.UI_MODE_NIGHT_NO
        "stateDarkMode" -> Configuration.UI_MODE_NIGHT_YES
        else -> context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    }


    /* Creates a themed context (with dynamic colors, if enabled) which is used by the Input View. */
    fun createInputViewContext(context: Context): Context {
        // determine if dark mode or light mode should be used
        val uiMode = resolveNightMode(context)

        // create a configuration context with the desired night mode
        val configuration = Configuration(context.resources.configuration)
        // Only the night bits are replaced and the other bits are kept, e.g. 0x11 (TYPE_NORMAL |
        // NIGHT_NO) with NIGHT_YES (0x20) gives 0x21.
        configuration.uiMode = uiMode or (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())

        // The Input View uses this separate configuration, so the app's own theme preference
        // applies even when the given context's night mode differs.
        val configurationContext = context.createConfigurationContext(configuration)

        // create themed context
        var themedContext: Context = ContextThemeWrapper(configurationContext, R.style.AppTheme)

        // apply dynamic colors if they are enabled
        if (PreferencesHelper.loadDynamicColorsEnabled()) {
            // Wrapped after AppTheme so the dynamic overlay takes precedence over the static
            // colors; if dynamic colors are unavailable, the context is returned unwrapped.
            themedContext = DynamicColors.wrapContextIfAvailable(themedContext)
        }

        return themedContext
    }

}
