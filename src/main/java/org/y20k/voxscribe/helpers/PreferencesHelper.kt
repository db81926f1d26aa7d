package org.y20k.voxscribe.helpers

import android.content.Context
import android.content.SharedPreferences
import org.y20k.voxscribe.R

/**
 * Provides keyed access to the shared preferences.
 */
object PreferencesHelper {

    /* Main class variables */
    lateinit var sharedPreferences: SharedPreferences


    /* Initialize preferences */
    fun Context.initPreferences() {
        // This must run before any other method here, because the lateinit field throws until it
        // is set. The name packageName + "_preferences" matches the default preferences file, so a
        // settings screen using it shares these values.
        sharedPreferences = this.getSharedPreferences(this.packageName + "_preferences", Context.MODE_PRIVATE)
    }


    /* Resolves the current theme preference to a readable form */
    fun getCurrentTheme(context: Context): String {
        val thm = loadThemeSelection()
        // Every value other than light or dark, including the default, reads as device default,
        // which matches how setTheme falls back.
        return when (thm) {
            "stateLightMode" -> context.getString(R.string.pref_theme_selection_mode_light)
            "stateDarkMode" -> context.getString(R.string.pref_theme_selection_mode_dark)
            else -> context.getString(R.string.pref_theme_selection_mode_device_default)
        }
    }


    /* Registers a listener for preference changes */
    fun registerPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // SharedPreferences holds listeners only weakly, so the caller must keep its own reference
        // or the callbacks stop.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }


    fun unregisterPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }


    /* Load dynamic colors preference */
    fun loadDynamicColorsEnabled(): Boolean {
        return sharedPreferences.getBoolean("prefDynamicColors", false)
    }


    /* Saves dynamic colors preference */
    fun saveDynamicColorsEnabled(enabled: Boolean) {
        // apply writes to disk asynchronously; later reads still see the new value from memory.
        sharedPreferences.edit().putBoolean("prefDynamicColors", enabled).apply()
    }


    /* Loads theme selection */
    fun loadThemeSelection(): String {
        // The elvis fallback only satisfies Kotlin's nullable return type, since a missing key
        // already yields the default.
        return sharedPreferences.getString("prefThemeSelection", "stateFollowSystem") ?: "stateFollowSystem"
    }


    /* Whether the spoken language should be detected automatically */
    fun loadAutoDetectLanguage(): Boolean {
        return sharedPreferences.getBoolean("prefAutoDetectLanguage", false)
    }


    /* First of the two selectable input languages */
    fun loadLanguageOne(): String {
        return sharedPreferences.getString("prefLanguageOne", "en") ?: "en"
    }


    /* Second of the two selectable input languages */
    fun loadLanguageTwo(): String {
        return sharedPreferences.getString("prefLanguageTwo", "de") ?: "de"
    }


    /* Persists the URI and display name of the model the user picked */
    fun saveModel(uri: String, displayName: String) {
        // Both keys go into one edit, so the URI and the display name are stored together.
        sharedPreferences.edit()
            .putString("prefModelUri", uri)
            .putString("prefModelDisplayName", displayName)
            .apply()
    }


    /* Load model uri preference */
    fun loadModelUri(): String {
        return sharedPreferences.getString("prefModelUri", "") ?: ""
    }


    /* Load model name preference */
    fun loadModelDisplayName(): String {
        return sharedPreferences.getString("prefModelDisplayName", "") ?: ""
    }

}
