/*
 * Tests the settings screen inside a resumed MainActivity. Preferences are found by their title
 * resource and driven through their change listeners or clicks, and the test checks what was
 * stored and which intents were started. Model files are written to the cache directory and
 * returned through the document picker's result. Checks that run off the main thread are awaited
 * with waitFor.
 */
package org.y20k.voxscribe

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowToast
import org.y20k.voxscribe.helpers.PreferencesHelper

/**
 * Swaps in the shadow below for every InputMethodManager in these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SettingsFragmentTest.PickerRecordingInputMethodManager::class])
class SettingsFragmentTest {

    /* Records the input method picker, which Robolectric's InputMethodManager does not */
    @Implements(InputMethodManager::class)
    class PickerRecordingInputMethodManager : ShadowInputMethodManager() {
        /**
         * Replaces showInputMethodPicker so the test can see that the picker was asked for.
         */
        @Implementation
        fun showInputMethodPicker() { pickerShown = true }
        /**
         * A companion field outlives each test instance, so the test that reads it resets it
         * first.
         */
        companion object { var pickerShown = false }
    }

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity, set up
     * through resume.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Getters rather than stored values, because the activity can be recreated (see the dynamic
     * colors test), and the fragment must then come from the new one.
     */
    private val activity get() = controller.get()
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment

    /**
     * Searches depth-first through nested groups and returns the first preference whose title
     * matches the string resource, or null. The cast to T is only as correct as the caller's type
     * argument.
     */
    private fun <T : Preference> preference(titleId: Int, group: PreferenceGroup = fragment.preferenceScreen): T? {
        for (i in 0 until group.preferenceCount) {
            val preference = group.getPreference(i)
            if (preference.title == activity.getString(titleId)) @Suppress("UNCHECKED_CAST") return preference as T
            if (preference is PreferenceGroup) preference<T>(titleId, preference)?.let { return it }
        }
        return null
    }

    /**
     * Writes the bytes to a file in the cache directory and returns its file URI, which can stand
     * in for a picked document.
     */
    private fun modelFile(name: String, content: ByteArray): Uri =
        Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(content) })

    private fun bannerText() = activity.findViewById<TextView>(R.id.model_warning_text).text.toString()

    /**
     * Takes the picker request the last click started, checks that it is an open-document request,
     * and answers it with RESULT_OK and the given URI.
     */
    private fun pickModel(uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun themeSelectionSummaryFollowsTheChoice() {
        val theme = preference<ListPreference>(R.string.pref_theme_selection_title)!!
        // Default summary before any choice is made.
        assertEquals("Current theme: Device default", theme.summary)
        theme.callChangeListener("stateDarkMode")
        assertEquals("Current theme: Dark mode", theme.summary)
    }

    @Test
    fun dynamicColorsSwitchSavesAndRecreatesTheActivity() {
        val before = activity
        // callChangeListener runs the fragment's handler without setting the value itself.
        preference<SwitchPreferenceCompat>(R.string.pref_dynamic_colors_title)!!.callChangeListener(true)
        // The recreation is queued on the main looper, so it only happens once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PreferencesHelper.loadDynamicColorsEnabled())
        assertNotSame(before, controller.get())
    }

    @Test
    fun autoDetectSwitchDisablesAndEnablesTheLanguageLists() {
        val autoDetect = preference<SwitchPreferenceCompat>(R.string.pref_auto_detect_language_title)!!
        val lists = listOf(preference<ListPreference>(R.string.pref_language_one_title)!!, preference<ListPreference>(R.string.pref_language_two_title)!!)
        // Each click flips the switch, so two clicks return it to off and re-enable both lists.
        autoDetect.performClick()
        assertTrue(PreferencesHelper.loadAutoDetectLanguage())
        assertTrue(lists.none { it.isEnabled })
        autoDetect.performClick()
        assertTrue(lists.all { it.isEnabled })
    }

    @Test
    fun languageListsOfferTheSupportedCodesByNameAndStoreTheChosenCode() {
        val languageOne = preference<ListPreference>(R.string.pref_language_one_title)!!
        // The stored values are exactly the supported codes, in the same order, while the entries
        // show language names.
        assertEquals(Keys.SUPPORTED_LANGUAGE_CODES, languageOne.entryValues.map { it.toString() })
        assertEquals(listOf("English", "German"), languageOne.entries.take(2).map { it.toString() })
        assertEquals("English", languageOne.summary)
        // Setting the value persists it, and the summary then names the language.
        languageOne.value = "fr"
        assertEquals("fr", PreferencesHelper.loadLanguageOne())
        assertEquals("French", languageOne.summary)
        preference<ListPreference>(R.string.pref_language_two_title)!!.value = "es"
        assertEquals("es", PreferencesHelper.loadLanguageTwo())
    }

    @Test
    fun pickedModelIsCheckedByItsMagicBytes() {
        val chooser = preference<Preference>(R.string.pref_model_file_title)!!
        // A valid file starts with the four expected bytes; the extra bytes after them are
        // allowed.
        val valid = modelFile("model.bin", byteArrayOf(0x6C, 0x6D, 0x67, 0x67, 1, 2))
        chooser.performClick()
        pickModel(valid)
        // The check runs on a thread of its own, so the summary and banner are polled until they
        // update.
        waitFor { chooser.summary == "model.bin" && activity.findViewById<View>(R.id.model_warning_banner).visibility == View.GONE }
        assertEquals(valid.toString(), PreferencesHelper.loadModelUri())
        assertEquals("model.bin", PreferencesHelper.loadModelDisplayName())

        chooser.performClick()
        // A file that lacks the expected leading bytes is rejected with a toast, and the stored
        // model stays the earlier valid one.
        pickModel(modelFile("notes.txt", "ggml".toByteArray()))
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.toast_model_invalid) }
        assertEquals(valid.toString(), PreferencesHelper.loadModelUri())
    }

    @Test
    fun bannerNamesWhatIsWrongWithTheModelAndItsButtonOpensThePicker() {
        val banner = activity.findViewById<View>(R.id.model_warning_banner)
        // With fresh preferences no model is stored, so the banner reports it as missing.
        waitFor { banner.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.banner_model_missing), bannerText())
        // A file that does not exist is unreadable. Three bytes are too short, and the right bytes
        // in reverse order are invalid.
        val states = mapOf(
            Uri.fromFile(File(activity.cacheDir, "missing.bin")) to R.string.banner_model_unreadable,
            modelFile("short.bin", byteArrayOf(0x6C, 0x6D, 0x67)) to R.string.banner_model_invalid,
            modelFile("wrong.bin", byteArrayOf(0x67, 0x67, 0x6D, 0x6C)) to R.string.banner_model_invalid)
        for ((uri, message) in states) {
            PreferencesHelper.saveModel(uri.toString(), "model")
            // Pausing and resuming makes the activity check the stored model again.
            controller.pause().resume()
            waitFor { bannerText() == activity.getString(message) }
            assertEquals(activity.getString(R.string.pref_model_file_summary_invalid), preference<Preference>(R.string.pref_model_file_title)!!.summary)
        }
        activity.findViewById<View>(R.id.model_warning_button).performClick()
        // Exactly the four expected bytes are enough for a valid model.
        pickModel(modelFile("model.bin", byteArrayOf(0x6C, 0x6D, 0x67, 0x67)))
        waitFor { banner.visibility == View.GONE }
    }

    @Test
    fun modelInfoDialogOpensTheModelPage() {
        preference<Preference>(R.string.pref_model_info_title)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button's handler posts its work, so the looper is idled before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(activity.getString(R.string.model_info_url)), intent.data)
    }

    @Test
    fun setupEntriesOpenInputMethodSettingsPickerAndAppDetails() {
        preference<Preference>(R.string.pref_enable_keyboard_title)!!.performClick()
        // Enabling the keyboard opens the system input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        PickerRecordingInputMethodManager.pickerShown = false
        preference<Preference>(R.string.pref_switch_keyboard_title)!!.performClick()
        assertTrue(PickerRecordingInputMethodManager.pickerShown)
        preference<Preference>(R.string.pref_microphone_permission_title)!!.performClick()
        // The microphone entry opens this app's details page, addressed by a package: URI.
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.parse("package:org.y20k.voxscribe"), details.data)
    }

    @Test
    fun appVersionIsCopiedToTheClipboard() {
        // Clicking the version entry copies the text to the clipboard.
        preference<Preference>(R.string.pref_app_version_title)!!.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Version 1.0 (Preview)", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // No toast is shown when the version is copied.
        assertFalse(ShadowToast.shownToastCount() > 0)
    }
}
