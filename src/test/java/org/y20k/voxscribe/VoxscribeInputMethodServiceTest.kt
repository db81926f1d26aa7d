/*
 * Tests the voice keyboard under Robolectric, with the service bound to a real EditText through
 * startInput so that committed text lands in the field. Samples feeds fixed audio into
 * ShadowAudioRecord, and dictate drives one full press-to-start, press-to-stop cycle, waiting for
 * the recorder thread and then for the posted result. The other tests cover the refusals for a
 * missing permission or model, cancelling in the middle of a read, language buttons rebuilt on a
 * settings change, and the plain keys.
 */
package org.y20k.voxscribe

import android.Manifest
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.media.AudioRecord
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.y20k.voxscribe.helpers.PreferencesHelper
import org.y20k.voxscribe.helpers.RecorderHelper

@RunWith(RobolectricTestRunner::class)
class VoxscribeInputMethodServiceTest {

    /* Plays the given 16-bit samples into AudioRecord once, then ends */
    private class Samples(val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the recorder thread advances it while the test thread polls it in
         * waitFor.
         */
        @Volatile var position = 0
        /**
         * Returns the smaller of the requested and the remaining count, so 16000 samples read 1024
         * at a time end with a read of 640, and every read after that returns 0.
         */
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val count = minOf(sizeInShorts, samples.size - position)
            System.arraycopy(samples, position, audioData, offsetInShorts, count)
            position += count
            return count
        }
    }

    /**
     * Each test instance builds its own field, so text from one test never appears in another.
     */
    private val application = RuntimeEnvironment.getApplication()
    private val field = EditText(application)
    private lateinit var view: View

    /**
     * Permission and model are set before the service is created, so the first press of the record
     * button sees them. The field's connection is passed to startInput, which is where commitText
     * writes.
     */
    private fun openKeyboard(microphone: Boolean = true, model: Boolean = true): InputMethodService {
        if (microphone) shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // The model file is written with content, saved, then read back by the model check when
        // recording starts.
        if (model) PreferencesHelper.saveModel(Uri.fromFile(File(application.cacheDir, "model.bin").apply { writeBytes("lmgg".toByteArray()) }).toString(), "model.bin")
        val service = Robolectric.buildService(VoxscribeInputMethodService::class.java).create().get()
        view = service.onCreateInputView()
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        return service
    }

    private fun click(id: Int) = view.findViewById<View>(id).performClick()

    /**
     * The source must be set before recording starts, because a new AudioRecord takes its source
     * when it is created.
     */
    private fun dictate(samples: Samples) {
        ShadowAudioRecord.setSource(samples)
        click(R.id.record_button)
        assertTrue(RecorderHelper.isRecording() && view.findViewById<View>(R.id.record_button).isActivated)
        assertEquals(application.getString(R.string.descr_recording), view.findViewById<View>(R.id.record_button).contentDescription)
        // Waits until every sample has been read, so the stop press hands over the whole
        // recording.
        waitFor { samples.position == samples.samples.size }
        click(R.id.record_button)
        // The status group hides only in the posted result block, so this waits until the
        // transcription has finished.
        waitFor { view.findViewById<View>(R.id.status_group).visibility == View.GONE }
    }

    /**
     * The shadow source is global, so it is cleared to keep it from reaching the next test.
     */
    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    @Test
    fun dictationCommitsTheRecognisedTextIntoTheField() {
        openKeyboard()
        // hello_world.wav: espeak-ng -v en-us+m3 -s 140 "hello world", as 16 kHz mono 16-bit with 0.3 s of silence around it
        val wav = javaClass.getResourceAsStream("/hello_world.wav")!!.readBytes()
        // The standard 44-byte WAV header is skipped, and each 16-bit sample takes two bytes.
        val pcm = ShortArray((wav.size - 44) / 2)
        ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
        dictate(Samples(pcm))
        assertEquals("hello world", field.text.toString())
        assertEquals("hello world", WhisperBridge.transcript)
    }

    @Test
    fun silenceShowsNoSpeechAndCommitsNothing() {
        openKeyboard()
        // 16000 zero samples are pure silence; the empty, trimmed result shows the no-speech
        // label.
        dictate(Samples(ShortArray(16000)))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.no_speech_text).visibility)
        assertEquals("", field.text.toString())
    }

    @Test
    fun aRecordingCancelledDuringAReadStopsCapturingBeforeTheNextRecording() {
        val service = openKeyboard()
        // reading signals that the first read has started, and resume lets that read return.
        val reading = CountDownLatch(1)
        val resume = CountDownLatch(1)
        var first: AudioRecord? = null
        // the first recorder's read waits until the next recording has started
        val waitingRead = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                reading.countDown()
                resume.await()
                return 0
            }
        }
        // The first AudioRecord gets the blocking source and every later one gets an empty source,
        // so the two recordings can be told apart.
        ShadowAudioRecord.setSourceProvider { record ->
            if (first == null) first = record
            if (record === first) waitingRead else Samples(ShortArray(0))
        }
        click(R.id.record_button)
        // Makes sure the first recording is stuck inside a read before it is cancelled.
        reading.await()
        service.onFinishInputView(true)
        // The second recording starts while the first recorder is still blocked.
        click(R.id.record_button)
        resume.countDown()
        // Once the read is released, the first recorder has to be released as well, even though a
        // newer recording is running.
        waitFor { first!!.state == AudioRecord.STATE_UNINITIALIZED }
        assertTrue(RecorderHelper.isRecording())
        // Cancels the second recording so it does not run past the end of the test.
        service.onFinishInputView(true)
    }

    @Test
    fun withoutMicrophonePermissionAsksForItAndRecordsNothing() {
        openKeyboard(microphone = false)
        click(R.id.record_button)
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, intent.component!!.className)
        // The flag is needed because the activity is started from the service.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(application.getString(R.string.input_view_permission_denied), view.findViewById<TextView>(R.id.status_text).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.status_group).visibility)
        assertFalse(RecorderHelper.isRecording())
    }

    @Test
    fun withoutValidModelWarnsAndRecordsNothing() {
        openKeyboard(model = false)
        click(R.id.record_button)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.model_warning_view).visibility)
        assertEquals(application.getString(R.string.input_view_model_warning), view.findViewById<TextView>(R.id.model_warning_text).text.toString())
        assertFalse(RecorderHelper.isRecording())
    }

    @Test
    fun languageSwitcherShowsTheTwoStoredLanguagesUnlessDetectedAutomatically() {
        // Stored before the keyboard opens, so the first input view shows these codes.
        PreferencesHelper.sharedPreferences.edit().putString("prefLanguageOne", "fr").putString("prefLanguageTwo", "es").commit()
        val service = openKeyboard()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.language_switcher).visibility)
        assertEquals("fr", view.findViewById<TextView>(R.id.language_button_one).text.toString())
        assertEquals("es", view.findViewById<TextView>(R.id.language_button_two).text.toString())
        // the change of the setting gives the keyboard a new input view
        PreferencesHelper.sharedPreferences.edit().putBoolean("prefAutoDetectLanguage", true).commit()
        // The old view is no longer shown, so the new one is looked up through the service's
        // window.
        assertEquals(View.GONE, service.window.findViewById<View>(R.id.language_switcher).visibility)
    }

    @Test
    fun keysEditTheFieldAndSettingsButtonOpensTheSettings() {
        openKeyboard()
        click(R.id.space_bar_button)
        click(R.id.punctuation_question_key)
        click(R.id.punctuation_comma_key)
        click(R.id.backspace_button)
        // Space, question mark and comma are typed, then backspace removes the comma, which leaves
        // " ?".
        assertEquals(" ?", field.text.toString())
        click(R.id.settings_button)
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
