package org.y20k.voxscribe.helpers

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Captures microphone audio as 16 kHz mono 16-bit PCM and returns it as float samples.
 *
 * Capture runs on a background coroutine; [stop] waits for it to finish and returns the samples
 * recorded so far as a pre-converted [FloatArray]. Afterwards the recorder can be used again.
 */
object RecorderHelper {

    /* Define log tag */
    private const val TAG = "RecorderHelper"

    /* Capture format: 16 kHz mono 16-bit PCM */
    private const val SAMPLE_RATE = 16000
    private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Dividing by 32768 maps -32768..32767 onto [-1, 1); e.g. 16384 becomes 0.5.
     */
    private const val PCM_16_BIT_PEAK = Short.MAX_VALUE.toFloat() + 1

    /* Variables */
    @Volatile
    private var isRecording = false
    private var recordingJob: Job? = null
    private val recorderScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var recordedChunks = ArrayList<ShortArray>()


    /* Indicates whether the recorder currently captures audio */
    fun isRecording(): Boolean = isRecording


    /* Starts capturing audio - returns true on success */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A repeated start while recording does nothing and still reports success.
        if (isRecording) return true

        // Negative results are error codes for unsupported capture parameters.
        val minimumBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        if (minimumBufferSize <= 0) {
            Log.e(TAG, "Unable to start recording: invalid minimum buffer size (" + minimumBufferSize + ").")
            return false
        }

        // Twice the minimum buffer gives the capture loop room to fall behind briefly.
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            minimumBufferSize * 2)
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Unable to start recording: AudioRecord failed to initialize.")
            audioRecord.release()
            return false
        }

        // Each recording gets a fresh list, so samples from an earlier session are never included.
        recordedChunks = ArrayList()
        val chunks = recordedChunks
        // This is set before the loop is launched; otherwise the loop would see false and exit at
        // once.
        isRecording = true
        audioRecord.startRecording()

        recordingJob = recorderScope.launch {
            val startedAt = SystemClock.elapsedRealtime()
            // The minimum buffer size is in bytes and each sample takes two bytes; e.g. 1280 bytes
            // gives 640 samples, 40 ms at 16 kHz.
            val chunk = ShortArray(minimumBufferSize / 2)
            try {
                // A later start replaces the list, which ends this loop even after a cancel.
                while (isRecording && chunks === recordedChunks) {
                    val read = audioRecord.read(chunk, 0, chunk.size)
                    when {
                        // The chunk is copied because the buffer is reused by the next read; only
                        // the samples actually read are kept.
                        read > 0 -> chunks.add(chunk.copyOf(read))
                        // A negative read is an error and ends the loop; a read of zero simply
                        // loops again.
                        read < 0 -> {
                            Log.e(TAG, "AudioRecord read error (" + read + ") \u2014 stopping.")
                            isRecording = false
                        }
                    }
                }
            } finally {
                // This runs on normal exit, on error and on cancellation, so the AudioRecord is
                // always released.
                audioRecord.stop()
                audioRecord.release()
                Log.v(TAG, "Recorder released after " + (SystemClock.elapsedRealtime() - startedAt) + " ms of capture.")
            }
        }
        return true
    }


    /* Stops capturing (waits for the capture thread to finish) and returns the recorded samples
       - afterwards the recorder is free for the next recording */
    suspend fun stop(): FloatArray {
        isRecording = false
        // Waiting for the job ensures the loop has added its final chunk before the chunks are
        // drained.
        recordingJob?.join()
        recordingJob = null
        val samples = drainToFloatArray()
        Log.i(TAG, "Captured " + samples.size + " samples.")
        return samples
    }


    /* Stops recording without collecting the audio */
    fun cancel() {
        isRecording = false
        recordingJob = null
    }


    /* Concatenates the recorded chunks into one float sample [-1, 1] and clears the buffer */
    private fun drainToFloatArray(): FloatArray {
        // For example, chunks of 640 and 320 samples give a 960-sample array.
        val totalSamples = recordedChunks.sumOf { it.size }
        val samples = FloatArray(totalSamples)
        var offset = 0
        for (chunk in recordedChunks) {
            for (value in chunk) {
                samples[offset++] = value / PCM_16_BIT_PEAK
            }
        }
        recordedChunks = ArrayList()
        return samples
    }

}
