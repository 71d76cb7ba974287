/*
 * Stand-in for libZalsaZaLive.so, the media engine's JNI library (audio engine, media transport,
 * file recorder and player), which is not available. A plain stand-in: each native returns what
 * the Java side treats as success, handles are fresh non-zero numbers, values the Java side reads
 * are computed from the arguments. It records no sound and plays none, and never calls back into
 * Java: tests play the engine by calling the Java callbacks (FileRecorder.postAudioRecorder*Event,
 * FilePlayer.postAudioPlayerEvent, AudioFilePlayer.postAudioFilePlayerEvent).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

static jlong next_handle = 0;

static jlong new_handle(void)
{
    return __atomic_add_fetch(&next_handle, 1, __ATOMIC_SEQ_CST);
}

/* ---- com.zalsaza.live.file.FileRecorder: records a voice clip (.aud) ---- */

JNIEXPORT jlong JNICALL Java_com_zalsaza_live_file_FileRecorder_MediaJobAudioRecorderCreate(
    JNIEnv *env, jobject thiz, jobject owner, jbyteArray path, jint maxDuration, jint uid)
{
    return new_handle();
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_file_FileRecorder_MediaJobAudioRecorderStart(
    JNIEnv *env, jobject thiz, jlong ctx)
{
    return 0; /* -960 would mean the recording device failed to open */
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_file_FileRecorder_MediaJobAudioRecorderStop(
    JNIEnv *env, jobject thiz, jlong ctx)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_file_FileRecorder_MediaJobAudioRecorderRelease(
    JNIEnv *env, jobject thiz, jlong ctx)
{
    return 0;
}

/* ---- com.zalsaza.live.file.FilePlayer: plays a voice clip (.aud) ---- */

/* A player handle points at the file name it was created with. */
JNIEXPORT jlong JNICALL Java_com_zalsaza_live_file_FilePlayer_MediaJobAudioPlayerCreate(
    JNIEnv *env, jobject thiz, jobject owner, jbyteArray path, jint bgm)
{
    jsize len = (*env)->GetArrayLength(env, path);
    char *name = calloc(1, len + 1);
    (*env)->GetByteArrayRegion(env, path, 0, len, (jbyte *) name);
    return (jlong) (intptr_t) name;
}

/* The clip's length in ms: the little-endian int at offset 16 of the .aud header, 0 without one. */
JNIEXPORT jint JNICALL Java_com_zalsaza_live_file_FilePlayer_MediaJobAudioPlayerGetTotalDuration(
    JNIEnv *env, jobject thiz, jlong ctx)
{
    unsigned char head[20];
    jint ms = 0;
    FILE *f = fopen((const char *) (intptr_t) ctx, "rb");
    if (f == NULL)
        return 0;
    if (fread(head, 1, sizeof(head), f) == sizeof(head))
        ms = head[16] | head[17] << 8 | head[18] << 16 | (jint) ((unsigned) head[19] << 24);
    fclose(f);
    return ms;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_file_FilePlayer_MediaJobAudioPlayerPlay(
    JNIEnv *env, jobject thiz, jint playBackWay, jint playOffsetInMs, jlong ctx)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_file_FilePlayer_MediaJobAudioPlayerStop(
    JNIEnv *env, jobject thiz, jlong ctx)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_file_FilePlayer_MediaJobAudioPlayerRelease(
    JNIEnv *env, jobject thiz, jlong ctx)
{
    free((void *) (intptr_t) ctx);
    return 0;
}

/* ---- com.zalsaza.live.AudioFilePlayer: one music player, mixed with echo cancellation ---- */

static jlong music_pos_ms = 0;

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeCreateAudioFilePlayer(JNIEnv *env, jobject thiz)
{
    music_pos_ms = 0;
}

/* Opens when the file can be read. */
JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeOpen(JNIEnv *env, jobject thiz, jstring fileName)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    if (f == NULL)
        return JNI_FALSE;
    fclose(f);
    music_pos_ms = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeDestroy(JNIEnv *env, jobject thiz)
{
    music_pos_ms = 0;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativePlay(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeStop(JNIEnv *env, jobject thiz)
{
    music_pos_ms = 0;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativePause(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeResume(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeSeek(JNIEnv *env, jobject thiz, jlong targetMS)
{
    music_pos_ms = targetMS;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeEnableEqualizer(JNIEnv *env, jobject thiz, jboolean enable) {}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeSetPlayerVolume(JNIEnv *env, jobject thiz, jlong volume) {}

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeSetFeedBackToMicMode(JNIEnv *env, jobject thiz, jlong mode) {}

/* The length of the music is not known without decoding it. */
JNIEXPORT jlong JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeGetTotalPlayLengthMS(JNIEnv *env, jobject thiz)
{
    return 0;
}

/* Nothing plays, so the position stays where Seek put it. */
JNIEXPORT jlong JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeGetCurrentPlayTimeMS(JNIEnv *env, jobject thiz)
{
    return music_pos_ms;
}

/* ---- com.zalsaza.live.utils.TaskQueue: runs a task the engine queued ---- */

/* The stand-in queues no tasks, so there is nothing to run. */
JNIEXPORT void JNICALL Java_com_zalsaza_live_utils_TaskQueue_RunTask(
    JNIEnv *env, jobject thiz, jlong id, jint callback, jint context, jint priority)
{
}
