/*
 * Stand-in for the native library whisper_jni (the whisper.cpp speech engine, which no registry
 * here serves). It implements the three JNI functions that org.y20k.voxscribe.WhisperBridge
 * declares and hands the audio to Debian's PocketSphinx with its US English model, so it
 * recognises English only: the thread count and the language code are accepted and not used.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>

#define MODEL_DIR "/usr/share/pocketsphinx/model/en-us"

/* nativeInit: a ready decoder as handle, 0 if it cannot be made */
JNIEXPORT jlong JNICALL Java_org_y20k_voxscribe_WhisperBridge_nativeInit(JNIEnv *env, jobject self, jint threads) {
    (void) threads;
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE,
                                   "-hmm", MODEL_DIR "/en-us",
                                   "-lm", MODEL_DIR "/en-us.lm.bin",
                                   "-dict", MODEL_DIR "/cmudict-en-us.dict",
                                   "-samprate", "16000",
                                   "-remove_noise", "no",
                                   "-logfn", "/dev/null",
                                   NULL);
    if (config == NULL) return 0;
    ps_decoder_t *decoder = ps_init(config);
    cmd_ln_free_r(config);
    return (jlong) (intptr_t) decoder;
}

/* nativeTranscribe: float samples in [-1, 1) at 16 kHz -> recognised text as UTF-8 bytes */
JNIEXPORT jbyteArray JNICALL Java_org_y20k_voxscribe_WhisperBridge_nativeTranscribe(JNIEnv *env, jobject self, jlong ctxPtr, jfloatArray samples, jstring lang) {
    (void) lang;
    ps_decoder_t *decoder = (ps_decoder_t *) (intptr_t) ctxPtr;
    const char *text = NULL;
    jsize count = (*env)->GetArrayLength(env, samples);
    int16_t *pcm = malloc(sizeof(int16_t) * (count > 0 ? count : 1));
    if (decoder != NULL && pcm != NULL) {
        jfloat *values = (*env)->GetFloatArrayElements(env, samples, NULL);
        for (jsize i = 0; i < count; i++) {
            float scaled = values[i] * 32768.0f;
            pcm[i] = (int16_t) (scaled > 32767.0f ? 32767.0f : scaled < -32768.0f ? -32768.0f : scaled);
        }
        (*env)->ReleaseFloatArrayElements(env, samples, values, JNI_ABORT);
        if (ps_start_utt(decoder) >= 0) {
            ps_process_raw(decoder, pcm, count, FALSE, TRUE);
            ps_end_utt(decoder);
            text = ps_get_hyp(decoder, NULL);
        }
    }
    free(pcm);
    if (text == NULL) text = "";
    jsize length = (jsize) strlen(text);
    jbyteArray result = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) text);
    return result;
}

/* nativeRelease: frees the decoder */
JNIEXPORT void JNICALL Java_org_y20k_voxscribe_WhisperBridge_nativeRelease(JNIEnv *env, jobject self, jlong ctxPtr) {
    ps_free((ps_decoder_t *) (intptr_t) ctxPtr);
}
