package org.y20k.voxscribe.helpers

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.net.toUri

/**
 * Validates the model picked by the user and provides a file descriptor to it.
 */
object ModelHelper {

    enum class ModelState { VALID, NOT_SELECTED, UNREADABLE, INVALID_FORMAT }

    private const val TAG = "ModelHelper"

    /**
     * Compared against the first four bytes as decoded by littleEndianInt.
     */
    private const val MODEL_MAGIC = 0x67676D6C // expected first four bytes, read as little endian int


    /* Checks the model that is currently stored in the preferences */
    fun checkModel(context: Context): ModelState {
        val modelUri = PreferencesHelper.loadModelUri()
        // An empty stored URI means no model has been picked yet.
        val state = if (modelUri.isEmpty()) {
            ModelState.NOT_SELECTED
        } else {
            readModelState(context, modelUri.toUri())
        }
        Log.v(TAG, "Model validity check result: $state")
        return state
    }


    /* Checks the given URI - e.g. shortly after the user picked a model */
    fun checkModel(context: Context, uri: Uri): ModelState {
        val state = readModelState(context, uri)
        Log.v(TAG, "Model validity check result for picked URI: $state")
        return state
    }


    /* Opens a read-only file descriptor of the stored model - the caller is responsible for closing it */
    fun openModelFileDescriptor(context: Context): ParcelFileDescriptor? {
        val modelUri = PreferencesHelper.loadModelUri()
        if (modelUri.isEmpty()) {
            Log.w(TAG, "Unable to open the model file: no model selected.")
            return null
        }
        // Any exception while opening is logged and turned into null, the same result as having no
        // model selected.
        return try {
            context.contentResolver.openFileDescriptor(modelUri.toUri(), "r")
        } catch (exception: Exception) {
            Log.w(TAG, "Unable to open the model file. " + exception.localizedMessage)
            null
        }
    }


    /* Inspects the magic bytes to tell a model file from other files */
    private fun readModelState(context: Context, uri: Uri): ModelState {
        return try {
            // A null stream maps to UNREADABLE, and so does any exception thrown while opening or
            // reading.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val header = ByteArray(4)
                var read = 0
                // A single read may return fewer bytes than requested, so reading repeats until
                // four bytes arrive or the stream ends.
                while (read < header.size) {
                    val count = inputStream.read(header, read, header.size - read)
                    if (count < 0) break
                    read += count
                }
                // Files shorter than four bytes count as INVALID_FORMAT, not UNREADABLE.
                if (read == header.size && littleEndianInt(header) == MODEL_MAGIC) {
                    ModelState.VALID
                } else {
                    ModelState.INVALID_FORMAT
                }
            } ?: ModelState.UNREADABLE
        } catch (exception: Exception) {
            ModelState.UNREADABLE
        }
    }

    private fun littleEndianInt(bytes: ByteArray): Int {
        // The 0xFF masks stop negative bytes from sign-extending; e.g. bytes 01 02 03 04 give
        // 0x04030201.
        return (bytes[0].toInt() and 0xFF) or
                ((bytes[1].toInt() and 0xFF) shl 8) or
                ((bytes[2].toInt() and 0xFF) shl 16) or
                ((bytes[3].toInt() and 0xFF) shl 24)
    }

}
