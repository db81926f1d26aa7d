/*
 * Tests MainActivity under Robolectric. It checks that the stored theme is applied when the
 * application starts, that the settings fragment is placed in its container, and that system-bar
 * insets become padding on the main view. It also checks that a theme change made while the
 * activity is paused is not applied.
 */
package org.y20k.voxscribe

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.y20k.voxscribe.helpers.PreferencesHelper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startAppliesStoredThemeAndPadsSettingsScreenByTheSystemBars() {
        // commit writes synchronously, so the value is stored before the application reads it.
        PreferencesHelper.sharedPreferences.edit().putString("prefThemeSelection", "stateDarkMode").commit()
        // Runs the application's onCreate a second time so it picks up the theme that was just
        // stored.
        RuntimeEnvironment.getApplication().onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.settings_container) is SettingsFragment)
        val main = activity.findViewById<View>(R.id.main)
        // Every side gets a different inset (left 1, top 2, right 3, bottom 4), so padding on a
        // swapped side fails the comparison.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        ViewCompat.dispatchApplyWindowInsets(main, insets)
        assertEquals(listOf(1, 2, 3, 4), listOf(main.paddingLeft, main.paddingTop, main.paddingRight, main.paddingBottom))
    }

    @Test
    fun themeChangeIsAppliedOnlyWhileResumed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        PreferencesHelper.sharedPreferences.edit().putString("prefThemeSelection", "stateLightMode").commit()
        // While the activity is resumed, the light-mode choice takes effect straight away.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        controller.pause()
        PreferencesHelper.sharedPreferences.edit().putString("prefThemeSelection", "stateDarkMode").commit()
        // After the pause the dark-mode choice is stored but not applied, so the mode is still
        // MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
