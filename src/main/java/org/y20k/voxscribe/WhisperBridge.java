/*
 * Static bridge to the whisper_jni native library. It exposes model initialisation, transcription
 * of float sample arrays, and release of the native context, plus a single-threaded dispatcher and
 * task scope for that work.
 */
package org.y20k.voxscribe;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class WhisperBridge {

    public static final WhisperBridge INSTANCE = new WhisperBridge();
    /**
     * Zero means no native context is held; release relies on this as its guard.
     */
    public static long modelHandle = 0;
    public static String transcript = null;

    public static final CoroutineDispatcher dispatcher;
    public static final CoroutineScope scope;

    static {
        // Parallelism is limited to one, so tasks sent to this dispatcher run one at a time and
        // never overlap on the native context.
        dispatcher = Dispatchers.getIO().limitedParallelism(1, null);
        scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(dispatcher));
        // Loaded in the static initialiser, so the native methods are bound before any call; if
        // loading fails, class initialisation fails.
        System.loadLibrary("whisper_jni");
    }

    private final native long nativeInit(int threads);

    private final native byte[] nativeTranscribe(long ctxPtr, float[] samples, String lang);

    private final native void nativeRelease(long ctxPtr);

    /**
     * Returns the native context handle that is passed to transcribe and release as ctxPtr.
     */
    public static final long initModel(int threads) {
        return INSTANCE.nativeInit(threads);
    }

    public static final byte[] transcribe(long ctxPtr, float[] samples, String lang) {
        return INSTANCE.nativeTranscribe(ctxPtr, samples, lang);
    }

    /**
     * Resets the handle to zero and clears the transcript, so a second call does nothing instead
     * of releasing the same context twice.
     */
    public final void release() {
        if (modelHandle != 0) {
            nativeRelease(modelHandle);
            modelHandle = 0;
            transcript = null;
        }
    }
}
