/*
 * Provides a voice keyboard that records speech on request, has WhisperBridge turn the samples
 * into text and commits that text, or single keys, into the focused field through the current
 * input connection. Each input view is a fresh InputViewLayoutHolder built from the stored
 * settings, and a change to one of five theme or language preferences swaps in a new one. A press
 * of the record button first checks the microphone permission and the model file, then starts
 * RecorderHelper. The next press stops it, transcribes inside WhisperBridge.scope and posts the
 * result back to the main thread. Hiding the view cancels a running recording.
 */
package org.y20k.voxscribe

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import org.y20k.voxscribe.helpers.ModelHelper
import org.y20k.voxscribe.helpers.PreferencesHelper
import org.y20k.voxscribe.helpers.RecorderHelper
import org.y20k.voxscribe.ui.InputViewLayoutHolder

/**
 * VoxscribeInputMethodService class
 *
 * The voice keyboard: records speech, has it transcribed and commits the text to the current field.
 */
class VoxscribeInputMethodService: InputMethodService(), SharedPreferences.OnSharedPreferenceChangeListener {

    /* Main class variables */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Points at the newest input view, because onCreateInputView replaces it on every
     * preference-driven rebuild, so onFinishInputView resets the button that is actually shown.
     */
    private var currentLayout: InputViewLayoutHolder? = null


    /* Overrides onCreate */
    override fun onCreate() {
        super.onCreate()
        // SharedPreferences holds listeners weakly - the service itself is the listener it keeps
        PreferencesHelper.registerPreferenceChangeListener(this)
    }


    /* Overrides onCreateInputView */
    override fun onCreateInputView(): View {
        // Every call builds a new view tree from the preferences as they are now, which is what
        // lets a settings change take effect.
        val layout = InputViewLayoutHolder(this)
        currentLayout = layout

        // language switcher: hidden when the language is detected automatically
        layout.languageSwitcher.visibility = if (PreferencesHelper.loadAutoDetectLanguage()) View.GONE else View.VISIBLE
        layout.languageButtonOne.text = PreferencesHelper.loadLanguageOne()
        layout.languageButtonTwo.text = PreferencesHelper.loadLanguageTwo()
        // Each rebuild selects the first language again, so a change in the settings also drops
        // the user's choice of the second button.
        layout.languageSwitcher.check(R.id.language_button_one)

        // keys
        layout.recordButton.setOnClickListener { toggleRecording(layout) }
        // A new cursor position of 1 puts the cursor just after the inserted space. With no
        // connection the safe call does nothing.
        layout.spaceBarButton.setOnClickListener { currentInputConnection?.commitText(" ", 1) }
        // Removes one character before the cursor and none after it.
        layout.backspaceButton.setOnClickListener { currentInputConnection?.deleteSurroundingText(1, 0) }
        // Each punctuation key inserts its own label, so the label text is the character that gets
        // typed.
        listOf(layout.punctuationCommaKey, layout.punctuationPeriodKey, layout.punctuationQuestionKey, layout.punctuationExclamationKey).forEach { key ->
            key.setOnClickListener { currentInputConnection?.commitText(key.text, 1) }
        }
        // An input method service has no activity task of its own, so the settings screen opens in
        // a new one.
        layout.settingsButton.setOnClickListener { startActivityInNewTask(MainActivity::class.java) }
        layout.modelWarningView.setOnClickListener { startActivityInNewTask(MainActivity::class.java) }
        layout.keyboardButton.setOnClickListener { switchToPreviousInputMethod() }
        return layout.rootView
    }


    /* Overrides onFinishInputView */
    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // Only a running recording is cancelled, so hiding the keyboard never leaves the
        // microphone capturing. Its samples are discarded rather than transcribed.
        if (RecorderHelper.isRecording()) {
            RecorderHelper.cancel()
            currentLayout?.let { showRecording(it, false) }
        }
    }


    /* Overrides onDestroy */
    override fun onDestroy() {
        // Stops listening before the shared WhisperBridge instance is released, so a late
        // preference change cannot rebuild a view during teardown.
        PreferencesHelper.unregisterPreferenceChangeListener(this)
        WhisperBridge.INSTANCE.release()
        super.onDestroy()
    }


    /* Overrides onSharedPreferenceChanged - theme and language changes need a new input view */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only these five keys change what the input view shows. Other keys, such as the model
        // choice, leave the current view in place.
        when (key) {
            "prefThemeSelection", "prefDynamicColors", "prefAutoDetectLanguage", "prefLanguageOne", "prefLanguageTwo" -> setInputView(onCreateInputView())
        }
    }


    /* Starts a recording - or stops it and transcribes what was recorded */
    private fun toggleRecording(layout: InputViewLayoutHolder) {
        // Clears the result of the previous dictation on every press, whether it starts or stops a
        // recording.
        layout.noSpeechText.visibility = View.GONE
        // Starting is checked in a fixed order: microphone permission, then model file, then the
        // recorder itself. The first check that fails ends the press without recording.
        if (!RecorderHelper.isRecording()) {
            layout.statusGroup.visibility = View.GONE
            layout.modelWarningView.visibility = View.GONE
            // Without the permission, PermissionActivity is opened to ask for it, and the status
            // line says why nothing is recording.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                startActivityInNewTask(PermissionActivity::class.java)
                layout.statusText.setText(R.string.input_view_permission_denied)
                layout.statusGroup.visibility = View.VISIBLE
            } else if (ModelHelper.checkModel(this) != ModelHelper.ModelState.VALID) {
                layout.modelWarningText.setText(R.string.input_view_model_warning)
                layout.modelWarningView.visibility = View.VISIBLE
            } else if (RecorderHelper.start()) {
                showRecording(layout, true)
            }
        } else {
            // The button goes back to idle at once, and the transcribing status stays up until the
            // posted result hides it.
            showRecording(layout, false)
            layout.statusText.setText(R.string.input_view_transcribing)
            layout.statusGroup.visibility = View.VISIBLE
            // The language is read from the views here, before the coroutine, because views belong
            // to the main thread. With auto-detect on it is "auto"; otherwise it is the code on
            // the checked button, for example "es" when button two is checked and shows "es".
            val language = when {
                PreferencesHelper.loadAutoDetectLanguage() -> "auto"
                layout.languageSwitcher.checkedButtonId == R.id.language_button_two -> layout.languageButtonTwo.text.toString()
                else -> layout.languageButtonOne.text.toString()
            }
            WhisperBridge.scope.launch {
                // Stopping happens inside the coroutine, which is where the recorded samples are
                // handed over.
                val samples = RecorderHelper.stop()
                // A handle of 0 means no model is loaded yet, so the model is loaded on the first
                // transcription only and then reused. On an 8-core device it is given 8 threads.
                if (WhisperBridge.modelHandle == 0L) {
                    WhisperBridge.modelHandle = WhisperBridge.initModel(Runtime.getRuntime().availableProcessors())
                }
                // The native result arrives as UTF-8 bytes. Trimming turns a whitespace-only
                // result into an empty string, which counts as no speech.
                val text = String(WhisperBridge.transcribe(WhisperBridge.modelHandle, samples, language), Charsets.UTF_8).trim()
                WhisperBridge.transcript = text
                // Views and the input connection are touched only from the main thread, so the
                // result is posted there.
                mainHandler.post {
                    layout.statusGroup.visibility = View.GONE
                    if (text.isEmpty()) {
                        layout.noSpeechText.visibility = View.VISIBLE
                    } else {
                        // currentInputConnection is read when the posted block runs, so the text
                        // goes to whatever field is bound at that moment.
                        currentInputConnection?.commitText(text, 1)
                    }
                }
            }
        }
    }


    /* Shows on the record button whether it records */
    private fun showRecording(layout: InputViewLayoutHolder, recording: Boolean) {
        // The activated state marks the button as recording; the tests check exactly this flag.
        layout.recordButton.isActivated = recording
        // While idle the description is cleared (null) rather than set to a second string.
        layout.recordButton.contentDescription = if (recording) getString(R.string.descr_recording) else null
    }


    /* Starts an activity of this app from the keyboard */
    private fun startActivityInNewTask(activity: Class<*>) {
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(Intent(this, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

}
