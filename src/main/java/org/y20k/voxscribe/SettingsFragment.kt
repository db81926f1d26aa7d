/*
 * Builds the whole settings screen in code, grouping preferences for theme and dynamic colors,
 * speech languages, the speech model file, keyboard setup and the app version. Choosing a model
 * runs from the document picker through onModelPicked, which checks the file on a worker thread,
 * to storeModel, which keeps the read grant and saves the URI and name. refreshModelState then
 * checks the stored model again and, through applyModelState, sets a warning banner in the hosting
 * activity's layout and the model preference summary. The banner views are bound in onViewCreated
 * and cleared in onDestroyView, and worker results come back through mainHandler, where they are
 * dropped if the fragment is no longer added.
 */
package org.y20k.voxscribe

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import org.y20k.voxscribe.helpers.AppThemeHelper
import org.y20k.voxscribe.helpers.ModelHelper
import org.y20k.voxscribe.helpers.PreferencesHelper

/**
 * SettingsFragment
 *
 * Preference screen, created entirely in code.
 */
class SettingsFragment: PreferenceFragmentCompat() {

    /* Main class variables */
    private lateinit var modelFilePreference: Preference
    /**
     * Nullable because the view is looked up in the host activity after view creation and cleared
     * when the view is destroyed; applyModelState reaches it through safe calls, so a missing view
     * is skipped.
     */
    private var warningBanner: View? = null
    private var warningText: TextView? = null
    /**
     * Bound to the main looper so that results from the worker threads in refreshModelState and
     * onModelPicked touch preferences and views on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /* Register document picker for selecting a model file */
    private val modelPickerLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) {
                // A cancelled picker returns a null URI and nothing happens. The launcher is
                // registered as a property initializer because registerForActivityResult must be
                // called before the fragment is started.
                onModelPicked(uri)
            }
        }


    /* Creates the preference screen contents */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Every preference below is built with the preference manager's context and attached to
        // one screen that is created here.
        val context = preferenceManager.context
        val screen = preferenceManager.createPreferenceScreen(context)

        // CATEGORY: GENERAL
        val generalCategory = PreferenceCategory(context).apply {
            title = getString(R.string.pref_general_category_title)
        }
        screen.addPreference(generalCategory)

        // PREFERENCE: THEME SELECTION
        val themeSelection: ListPreference = ListPreference(context).apply {
            title = getString(R.string.pref_theme_selection_title)
            setIcon(R.drawable.ic_smartphone_24dp)
            key = "prefThemeSelection"
            // This summary is built once from the stored theme; after that, the change listener
            // below replaces it.
            summary = getString(R.string.pref_theme_selection_summary) + " " + PreferencesHelper.getCurrentTheme(context)
            entries = arrayOf(getString(R.string.pref_theme_selection_mode_device_default),
                getString(R.string.pref_theme_selection_mode_light),
                getString(R.string.pref_theme_selection_mode_dark))
            // Entry values are what gets stored and entries are the labels at the same index, so
            // "stateDarkMode" at index 2 is shown with the third, dark mode label.
            entryValues = arrayOf("stateFollowSystem", "stateLightMode", "stateDarkMode")
            setDefaultValue("stateFollowSystem")
            setOnPreferenceChangeListener { preference, newValue ->
                // update theme selection summary
                val index = entryValues.indexOf(newValue)
                // The new value's index in entryValues picks its label, e.g. "stateLightMode"
                // gives index 1 and the light mode label; returning true lets the preference keep
                // the value.
                preference.summary = getString(R.string.pref_theme_selection_summary) + " " + entries[index]
                true
            }
        }
        generalCategory.addPreference(themeSelection)

        // PREFERENCE: DYNAMIC COLORS
        val dynamicColorsSwitch: SwitchPreferenceCompat = SwitchPreferenceCompat(context).apply {
            title = getString(R.string.pref_dynamic_colors_title)
            setIcon(R.drawable.ic_color_palette_24)
            key = "prefDynamicColors"
            summaryOn = getString(R.string.pref_dynamic_colors_summary_enabled)
            summaryOff = getString(R.string.pref_dynamic_colors_summary_disabled)
            // Hidden on devices without dynamic color support, where the setting would have no
            // effect.
            isVisible = DynamicColors.isDynamicColorAvailable()
            // The default only applies while nothing is stored yet under "prefDynamicColors".
            setDefaultValue(PreferencesHelper.loadDynamicColorsEnabled())
            setOnPreferenceChangeListener { _, newValue ->
                PreferencesHelper.saveDynamicColorsEnabled(newValue as Boolean)
                // re-initialize app theme
                val context = requireActivity().application
                // The flag is saved first so that setting up colors on the application reads the
                // new value, and only then is the activity recreated so the change shows at once.
                AppThemeHelper.setupDynamicColors(context)
                // recreate activity to apply theme changes
                requireActivity().recreate()
                // Returning true also lets the switch store the new value under its own key, in
                // addition to the PreferencesHelper save above.
                true
            }
        }
        generalCategory.addPreference(dynamicColorsSwitch)

        // CATEGORY: SPEECH RECOGNITION
        val speechCategory = PreferenceCategory(context).apply {
            title = getString(R.string.pref_speech_recognition_category_title)
        }
        screen.addPreference(speechCategory)

        // PREFERENCE: AUTO-DETECT LANGUAGE
        val autoDetectLanguageSwitch: SwitchPreferenceCompat = SwitchPreferenceCompat(context).apply {
            key = "prefAutoDetectLanguage"
            title = getString(R.string.pref_auto_detect_language_title)
            setIcon(R.drawable.ic_robot_24)
            summary = getString(R.string.pref_auto_detect_language_summary)
            setDefaultValue(false)
        }
        speechCategory.addPreference(autoDetectLanguageSwitch)

        // Supported language codes and their capitalized display names
        val languageEntryValues: Array<CharSequence> = Keys.SUPPORTED_LANGUAGE_CODES.toTypedArray()
        // Labels are built from the same code list in the same order, so each label's index
        // matches its value's index; the language name is in the device's default locale with its
        // first letter uppercased.
        val languageEntries: Array<CharSequence> = Keys.SUPPORTED_LANGUAGE_CODES.map { Locale.forLanguageTag(it).displayLanguage.replaceFirstChar { char -> char.uppercase() } }.toTypedArray()

        // PREFERENCE: LANGUAGE ONE
        val motherTongue = ListPreference(context).apply {
            key = "prefLanguageOne"
            title = getString(R.string.pref_language_one_title)
            setIcon(R.drawable.ic_flag_circle_24)
            entries = languageEntries
            entryValues = languageEntryValues
            setDefaultValue("en")
            // The summary shows the label of the selected language.
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        }
        speechCategory.addPreference(motherTongue)

        // PREFERENCE: LANGUAGE TWO
        val otherLanguage = ListPreference(context).apply {
            key = "prefLanguageTwo"
            title = getString(R.string.pref_language_two_title)
            setIcon(R.drawable.ic_flag_circle_filled_24)
            entries = languageEntries
            entryValues = languageEntryValues
            setDefaultValue("de")
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        }
        speechCategory.addPreference(otherLanguage)

        // disable language pickers when auto-detect is enabled
        fun updateLanguageAvailability(autoDetectEnabled: Boolean) {
            motherTongue.isEnabled = !autoDetectEnabled
            otherLanguage.isEnabled = !autoDetectEnabled
        }
        // Applies the switch's current state once, so the pickers start disabled if auto-detect is
        // already on; the listener below handles later changes.
        updateLanguageAvailability(autoDetectLanguageSwitch.isChecked)
        autoDetectLanguageSwitch.setOnPreferenceChangeListener { _, newValue ->
            updateLanguageAvailability(newValue as Boolean)
            true
        }

        // CATEGORY: SPEECH RECOGNITION MODEL
        val modelCategory = PreferenceCategory(context).apply {
            title = getString(R.string.pref_model_category_title)
        }
        screen.addPreference(modelCategory)

        // PREFERENCE: CHOOSE MODEL FILE
        val modelFileChooser = Preference(context).apply {
            title = getString(R.string.pref_model_file_title)
            setIcon(R.drawable.ic_file_24)
            // Not persisted because the entry stores no value of its own; it only opens the
            // picker, and the chosen model is saved through PreferencesHelper.
            isPersistent = false
            setOnPreferenceClickListener {
                // Any MIME type is accepted because the file is validated afterwards with
                // ModelHelper.checkModel.
                modelPickerLauncher.launch(arrayOf("*/*"))
                true
            }
        }
        // Must be assigned before updateModelSummary, which reads this lateinit field and would
        // throw if it were still unset.
        modelFilePreference = modelFileChooser
        modelCategory.addPreference(modelFileChooser)
        updateModelSummary()

        // PREFERENCE: MODEL INFO DIALOG
        val modelInfo = Preference(context).apply {
            title = getString(R.string.pref_model_info_title)
            summary = getString(R.string.pref_model_info_summary)
            setIcon(R.drawable.ic_dialog_24)
            isPersistent = false
            setOnPreferenceClickListener {
                showModelInfoDialog()
                true
            }
        }
        modelCategory.addPreference(modelInfo)

        // CATEGORY: SETUP
        val setupCategory = PreferenceCategory(context).apply {
            title = getString(R.string.pref_setup_category_title)
        }
        screen.addPreference(setupCategory)

        // PREFERENCE: ENABLE KEYBOARD (system input method settings)
        val enableKeyboard = Preference(context).apply {
            title = getString(R.string.pref_enable_keyboard_title)
            summary = getString(R.string.pref_enable_keyboard_summary)
            setIcon(R.drawable.ic_settings_24)
            isPersistent = false
            setOnPreferenceClickListener {
                try {
                    // If no activity can handle the intent, the exception is swallowed and the
                    // click still counts as handled.
                    startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                } catch (e: Throwable) {
                    // ignore failure
                }
                true
            }
        }
        setupCategory.addPreference(enableKeyboard)

        // PREFERENCE: SWITCH KEYBOARD (input method picker)
        val switchKeyboard = Preference(context).apply {
            title = getString(R.string.pref_switch_keyboard_title)
            summary = getString(R.string.pref_switch_keyboard_summary)
            setIcon(R.drawable.ic_keyboard_24)
            isPersistent = false
            setOnPreferenceClickListener {
                // getSystemService can return null, in which case the safe call skips the picker.
                val inputMethodManager = requireContext().getSystemService(InputMethodManager::class.java)
                inputMethodManager?.showInputMethodPicker()
                true
            }
        }
        setupCategory.addPreference(switchKeyboard)

        // PREFERENCE: MICROPHONE PERMISSION (opens the app info)
        val microphonePermission = Preference(context).apply {
            title = getString(R.string.pref_microphone_permission_title)
            summary = getString(R.string.pref_microphone_permission_summary)
            setIcon(R.drawable.ic_mic_24)
            isPersistent = false
            setOnPreferenceClickListener {
                // The package URI opens this app's own details page, where the microphone
                // permission can be granted.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null))
                try {
                    startActivity(intent)
                } catch (e: Throwable) {
                    // ignore failure
                }
                true
            }
        }
        setupCategory.addPreference(microphonePermission)

        // CATEGORY: ABOUT
        val aboutCategory = PreferenceCategory(context).apply {
            title = getString(R.string.pref_about_category_title)
        }
        screen.addPreference(aboutCategory)

        // PREFERENCE: APP VERSION
        val appVersion = Preference(context).apply {
            title = getString(R.string.pref_app_version_title)
            setIcon(R.drawable.ic_info_24)
            // The summary reads as the label, the package's version name and the app_version_name
            // string in parentheses.
            summary = getString(R.string.pref_app_version_summary) + " " + getAppVersion() + " (" + getString(R.string.app_version_name) + ")"
            setOnPreferenceClickListener {
                // copy app version (including build number) to clipboard
                val clipData = ClipData.newPlainText(getString(R.string.pref_app_version_title), summary)
                val clipboardManager: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(clipData)
                // show toast message (only below Android 13)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(context, R.string.toast_message_copied_to_clipboard, Toast.LENGTH_LONG).show()
                }
                true
            }
        }
        aboutCategory.addPreference(appVersion)

        // The screen is set only after all categories and preferences have been added to it.
        preferenceScreen = screen
    }


    /* Wires up the warning banner owned by the hosting activity */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        // These views belong to the activity's layout rather than the fragment's view, so they are
        // looked up through the activity.
        warningBanner = activity.findViewById(R.id.model_warning_banner)
        warningText = activity.findViewById(R.id.model_warning_text)
        // The banner's button opens the same document picker as the model file preference.
        activity.findViewById<View>(R.id.model_warning_button).setOnClickListener {
            modelPickerLauncher.launch(arrayOf("*/*"))
        }
    }


    /* Detaches the warning views */
    override fun onDestroyView() {
        // Clearing the references keeps the fragment from holding the activity's views once its
        // own view is gone.
        warningBanner = null
        warningText = null
        super.onDestroyView()
    }


    /* Re-checks the model every time the settings become visible */
    override fun onResume() {
        super.onResume()
        // Checking on every resume keeps the banner and summary matching the stored model whenever
        // the screen comes back to the foreground.
        refreshModelState()
    }


    /* Checks the selected model off the main thread and updates the banner and summary */
    private fun refreshModelState() {
        // The application context is captured so that the worker thread, which may outlive the
        // fragment, holds no reference to the activity.
        val context = requireContext().applicationContext
        Thread {
            val state = ModelHelper.checkModel(context)
            mainHandler.post {
                // If the fragment was detached while the check ran, getString in applyModelState
                // would throw, so the result is dropped.
                if (isAdded) {
                    applyModelState(state)
                }
            }
        }.start()
    }


    /* Sets the banner and summary for the given model state */
    private fun applyModelState(state: ModelHelper.ModelState) {
        // The when over the enum covers every state; only VALID maps to null, which hides the
        // banner, while each other state names its warning message.
        val bannerMessageId = when (state) {
            ModelHelper.ModelState.VALID -> null
            ModelHelper.ModelState.NOT_SELECTED -> R.string.banner_model_missing
            ModelHelper.ModelState.UNREADABLE -> R.string.banner_model_unreadable
            ModelHelper.ModelState.INVALID_FORMAT -> R.string.banner_model_invalid
        }

        // banner
        warningBanner?.visibility = if (bannerMessageId != null) View.VISIBLE else View.GONE
        // The text is only changed when there is a message to show.
        bannerMessageId?.let { warningText?.setText(it) }

        // summary
        when (state) {
            // An unreadable or invalid model replaces the stored name with a warning summary,
            // while VALID and NOT_SELECTED show the stored name or the text for no model.
            ModelHelper.ModelState.UNREADABLE,
            ModelHelper.ModelState.INVALID_FORMAT -> modelFilePreference.summary = getString(R.string.pref_model_file_summary_invalid)
            else -> updateModelSummary()
        }
    }


    /* Shows the model info dialog with a link to the model info page */
    private fun showModelInfoDialog() {
        // The positive button opens the model info URL in whatever app handles it and ignores a
        // failure; the negative button has no listener and only closes the dialog.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.model_info_dialog_title)
            .setMessage(R.string.model_info_dialog_message)
            .setPositiveButton(R.string.model_info_open_button) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.model_info_url)))
                try {
                    startActivity(intent)
                } catch (e: Throwable) {
                    // ignore failure
                }
            }
            .setNegativeButton(R.string.dialog_button_close, null)
            .show()
    }


    /* Validates a newly picked model and stores it if valid */
    private fun onModelPicked(uri: Uri) {
        val context = requireContext().applicationContext
        Thread {
            // The picked document is validated before anything is stored, so a bad pick leaves the
            // previously saved model in place.
            val state = ModelHelper.checkModel(context, uri)
            mainHandler.post {
                // Drops the result if the fragment was detached during the check, since storeModel
                // needs a context.
                if (!isAdded) return@post
                if (state == ModelHelper.ModelState.VALID) {
                    storeModel(uri)
                } else {
                    // Uses the application context captured above, so the toast does not depend on
                    // the fragment.
                    Toast.makeText(context, R.string.toast_model_invalid, Toast.LENGTH_SHORT).show()
                }
                // Runs after both success and failure so the banner and summary reflect whatever
                // model is stored now.
                refreshModelState()
            }
        }.start()
    }


    /* Persists permission and display name for the selected model */
    private fun storeModel(uri: Uri) {
        val contentResolver = requireContext().contentResolver

        // release the permission of the previously selected model
        val previousUri = PreferencesHelper.loadModelUri()
        // The old grant is released only when a model was stored before and it is a different
        // document; picking the same file again keeps its grant. A failed release, such as for a
        // grant no longer held, is ignored.
        if (previousUri.isNotEmpty() && previousUri != uri.toString()) {
            try {
                contentResolver.releasePersistableUriPermission(Uri.parse(previousUri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Throwable) {
                // ignore failure
            }
        }

        // persist read permission for the selected model
        try {
            // A persisted grant keeps read access after the app restarts. If the provider offers
            // no persistable grant, the call throws; that is ignored and the model is saved
            // anyway.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Throwable) {
            // ignore failure
        }

        // store URI and display name (queried from the document provider, falling back to the last path segment)
        val displayName = queryDisplayName(uri) ?: uri.lastPathSegment ?: ""
        // The name comes from the provider, else from the URI's last path segment, else it is
        // empty, which updateModelSummary shows as the text for no model.
        PreferencesHelper.saveModel(uri.toString(), displayName)
        updateModelSummary()
    }


    /* Updates the model preference summary from the stored model name */
    private fun updateModelSummary() {
        val displayName = PreferencesHelper.loadModelDisplayName()
        modelFilePreference.summary = displayName.ifEmpty { getString(R.string.pref_model_file_summary_none) }
    }


    /* Queries the display name of a selected document */
    private fun queryDisplayName(uri: Uri): String? {
        val projection = arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        // use closes the cursor on every path, and a null cursor falls through to return null.
        requireContext().contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                // getColumnIndex returns -1 when the provider does not supply the display name
                // column.
                if (columnIndex >= 0) {
                    return cursor.getString(columnIndex)
                }
            }
        }
        return null
    }


    /* Gets the version name of the app */
    private fun getAppVersion(): String {
        val context = preferenceManager.context
        // API 33 and newer take the PackageInfoFlags overload, while older versions use the
        // deprecated int overload; a flag value of 0 requests no extra package data.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        // versionName can be null, in which case an empty string is returned.
        return packageInfo.versionName ?: ""
    }

}
