/*
 * Stand-in for libZalsaZaLive.so, the media engine's JNI library (audio engine, media transport,
 * camera capture and encode, video views, file recorder and player), which is not available. A
 * plain stand-in: each native returns what the Java side treats as success, handles are fresh
 * non-zero numbers, values the Java side reads are computed from the arguments or from what an
 * earlier request set (voice and mic switches, configs, speaker settings). It records no sound,
 * plays none and sends nothing over a network.
 *
 * It calls into Java only where a request ends in the engine and the engine's next step is a Java
 * method: on the CameraClient whose Initialize it was given, startCamera(...) on video-live open
 * (again, on the side asked for and with what the open carried, on a camera switch) and
 * stopCamera() on close, startVideoEncoder()/stopVideoEncoder() on publish start and stop,
 * setTargetBitrate(...) on a code rate change and setWaterMark(...) on a watermark request, each
 * with what the request's bytes carry. Everything else the engine would send (media events,
 * frames, progress, queued tasks) tests play by calling the Java callbacks
 * (ChannelSession.handleMediaEvent, MediaInterface.putToQueue, FileRecorder.postAudioRecorder*Event,
 * FilePlayer.postAudioPlayerEvent, AudioFilePlayer.postAudioFilePlayerEvent, ...).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <sys/stat.h>
#include <errno.h>
#include <time.h>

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

/* A payload reader: little-endian, as HPMarshaller writes (and WAV headers are). Reads past the
 * end give 0. */
typedef struct {
    const unsigned char *p;
    jsize len, pos;
} reader;

static int64_t read_le(reader *r, int n)
{
    uint64_t v = 0;
    if (r->pos + n > r->len) {
        r->pos = r->len;
        return 0;
    }
    for (int i = n - 1; i >= 0; i--)
        v = v << 8 | r->p[r->pos + i];
    r->pos += n;
    return n == 4 ? (int64_t) (int32_t) v : (int64_t) v;
}

static jint read_int(reader *r) { return (jint) read_le(r, 4); }

/* ---- com.zalsaza.live.AudioFilePlayer: one music player, mixed with echo cancellation ---- */

static jlong music_pos_ms = 0;
static char music_path[4096];

JNIEXPORT void JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeCreateAudioFilePlayer(JNIEnv *env, jobject thiz)
{
    music_pos_ms = 0;
}

/* Opens when the file can be read, and keeps its path. */
JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeOpen(JNIEnv *env, jobject thiz, jstring fileName)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f = fopen(name, "rb");
    snprintf(music_path, sizeof(music_path), "%s", f != NULL ? name : "");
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

/* The opened file's length from its header where one can be read: a WAV file's data size over
 * its byte rate. Else 0, as the length is not known without decoding. */
JNIEXPORT jlong JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeGetTotalPlayLengthMS(JNIEnv *env, jobject thiz)
{
    unsigned char head[12], chunk[8], fmt[16];
    uint32_t byte_rate = 0;
    jlong length = 0;
    FILE *f = fopen(music_path, "rb");
    if (f == NULL)
        return 0;
    if (fread(head, 1, 12, f) == 12 && memcmp(head, "RIFF", 4) == 0 && memcmp(head + 8, "WAVE", 4) == 0) {
        while (fread(chunk, 1, 8, f) == 8) {
            reader size_field = {chunk, 8, 4}, rate_field = {fmt, 16, 8};
            uint32_t size = (uint32_t) read_int(&size_field);
            if (memcmp(chunk, "fmt ", 4) == 0 && size >= 16 && fread(fmt, 1, 16, f) == 16) {
                byte_rate = (uint32_t) read_int(&rate_field);
                size -= 16;
            } else if (memcmp(chunk, "data", 4) == 0) {
                if (byte_rate > 0)
                    length = (jlong) size * 1000 / byte_rate;
                break;
            }
            if (fseek(f, size + (size & 1), SEEK_CUR) != 0)
                break;
        }
    }
    fclose(f);
    return length;
}

/* Nothing plays, so the position stays where Seek put it. */
JNIEXPORT jlong JNICALL Java_com_zalsaza_live_AudioFilePlayer_nativeGetCurrentPlayTimeMS(JNIEnv *env, jobject thiz)
{
    return music_pos_ms;
}

/* ---- com.zalsaza.live.utils.TaskQueue: runs a task the engine queued ---- */

/* The stand-in has no task bodies of its own: running a task only notes its id. */
static jlong last_task_run = 0;

JNIEXPORT void JNICALL Java_com_zalsaza_live_utils_TaskQueue_RunTask(
    JNIEnv *env, jobject thiz, jlong id, jint callback, jint context, jint priority)
{
    __atomic_store_n(&last_task_run, id, __ATOMIC_SEQ_CST);
}

/* Test-only: the id of the last task RunTask ran (tests cannot see a task run otherwise). */
JNIEXPORT jlong JNICALL Java_com_zalsaza_live_EngineProbe_lastTaskRun(JNIEnv *env, jclass cls)
{
    return __atomic_load_n(&last_task_run, __ATOMIC_SEQ_CST);
}

/* ---- com.zalsaza.live.MediaInterface: the engine's start and stop ---- */

#define STANDIN_SDK_VERSION 1

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_MediaInterface_NativeSetAndroidAudioDeviceObjects(
    JNIEnv *env, jobject thiz, jobject context)
{
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_MediaInterface_GetSdkVersion(JNIEnv *env, jclass cls)
{
    return STANDIN_SDK_VERSION;
}

/* The engine keeps its log in logPath: init fails (0) when that folder cannot be made. */
JNIEXPORT jlong JNICALL Java_com_zalsaza_live_MediaInterface_InitMediaLibrary(
    JNIEnv *env, jobject thiz, jint platformVersion, jbyteArray libraryPath, jbyteArray logPath)
{
    if (logPath != NULL) {
        jsize len = (*env)->GetArrayLength(env, logPath);
        char *dir = calloc(1, len + 1);
        struct stat st;
        int ok;
        (*env)->GetByteArrayRegion(env, logPath, 0, len, (jbyte *) dir);
        for (char *p = dir + 1; *p; p++) {
            if (*p == '/') {
                *p = 0;
                mkdir(dir, 0755);
                *p = '/';
            }
        }
        mkdir(dir, 0755);
        ok = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
        free(dir);
        if (!ok)
            return 0;
    }
    return new_handle();
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_MediaInterface_DeinitMediaLibrary(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_MediaInterface_HandleAppBecomeForeground(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_MediaInterface_HandleAppGotoBackground(JNIEnv *env, jobject thiz)
{
    return 0;
}

/* ---- com.zalsaza.live.YCMedia ---- */

JNIEXPORT void JNICALL Java_com_zalsaza_live_YCMedia_NativeSetNewAecOn(JNIEnv *env, jclass cls, jboolean on) {}

JNIEXPORT void JNICALL Java_com_zalsaza_live_YCMedia_NativeAudioEngineReset(JNIEnv *env, jobject thiz) {}

/* ---- com.zalsaza.live.video.CameraClient: capture, handed to the engine ---- */

static pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject camera_client = NULL;   /* the CameraClient whose Initialize came last */

/* The largest size of the preview's shape that fits in the video size, in even numbers. */
JNIEXPORT jobject JNICALL Java_com_zalsaza_live_video_CameraClient_CalcFitSize(
    JNIEnv *env, jclass cls, jint previewWidth, jint previewHeight, jint videoWidth, jint videoHeight)
{
    jint w = videoWidth, h = videoHeight;
    jclass sizeCls = (*env)->FindClass(env, "com/zalsaza/live/video/CameraClient$Size");
    jmethodID ctor = (*env)->GetMethodID(env, sizeCls, "<init>", "(II)V");
    if (previewWidth > 0 && previewHeight > 0) {
        if ((jlong) videoWidth * previewHeight > (jlong) videoHeight * previewWidth)
            w = (jint) ((jlong) videoHeight * previewWidth / previewHeight);
        else
            h = (jint) ((jlong) videoWidth * previewHeight / previewWidth);
    }
    return (*env)->NewObject(env, sizeCls, ctor, w & ~1, h & ~1);
}

JNIEXPORT jlong JNICALL Java_com_zalsaza_live_video_CameraClient_Initialize(JNIEnv *env, jobject thiz, jint workerThreads)
{
    pthread_mutex_lock(&engine_lock);
    if (camera_client != NULL)
        (*env)->DeleteGlobalRef(env, camera_client);
    camera_client = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&engine_lock);
    return new_handle();
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_video_CameraClient_Uninitialize(JNIEnv *env, jobject thiz, jlong context)
{
    pthread_mutex_lock(&engine_lock);
    if (camera_client != NULL && (*env)->IsSameObject(env, camera_client, thiz)) {
        (*env)->DeleteGlobalRef(env, camera_client);
        camera_client = NULL;
    }
    pthread_mutex_unlock(&engine_lock);
    return 0;
}

static jlong frames_pushed = 0;

JNIEXPORT jint JNICALL Java_com_zalsaza_live_video_CameraClient_PushData(JNIEnv *env, jobject thiz,
    jlong handle, jbyteArray data, jint size, jlong ts, jint width, jint height, jint rotateAngle, jboolean isGpuRender)
{
    __atomic_add_fetch(&frames_pushed, 1, __ATOMIC_SEQ_CST);
    return 0;
}

/* Test-only: how many camera frames the engine was given. */
JNIEXPORT jlong JNICALL Java_com_zalsaza_live_EngineProbe_framesPushed(JNIEnv *env, jclass cls)
{
    return __atomic_load_n(&frames_pushed, __ATOMIC_SEQ_CST);
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_video_CameraClient_PushEncodedData(JNIEnv *env, jobject thiz,
    jlong handle, jobject buffer, jint offset, jint size, jlong dts, jlong pts, jint eos)
{
    return 0;
}

/* Calls a method of the current CameraClient; does nothing without one. */
static void call_camera(JNIEnv *env, const char *name, const char *sig, ...)
{
    jobject camera;
    va_list args;
    pthread_mutex_lock(&engine_lock);
    camera = camera_client == NULL ? NULL : (*env)->NewLocalRef(env, camera_client);
    pthread_mutex_unlock(&engine_lock);
    if (camera == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, camera);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m != NULL) {
        va_start(args, sig);
        if (sig[strlen(sig) - 1] == 'V')
            (*env)->CallVoidMethodV(env, camera, m, args);
        else
            (*env)->CallIntMethodV(env, camera, m, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, camera);
}

/* ---- com.zalsaza.live.ChannelSession: requests (MediaInvoke payloads) ---- */

/* What earlier requests set and later ones read. */
static int voice_enabled = 1;
static int mic_opened = 0;
static int publishing = 0;
static int video_bitrate = 0;
static int video_fps = 0;
static int live_width, live_height, live_kbps, live_hw;   /* what the video-live open carried */
static jboolean loudspeaker_on = JNI_FALSE;
static int speaker_volume = 100;

#define MAX_CONFIGS 64
static int config_keys[MAX_CONFIGS], config_vals[MAX_CONFIGS], config_count = 0;

/* HwCodecConfig.kConfigKeyHw264Encode: 1 when the device's H.264 encoder is used. */
#define CONFIG_HW264_ENCODE 1002

static void set_config(int key, int val)
{
    int i;
    for (i = 0; i < config_count && config_keys[i] != key; i++)
        ;
    if (i == MAX_CONFIGS)
        return;
    config_keys[i] = key;
    config_vals[i] = val;
    if (i == config_count)
        config_count++;
}

static int get_config(int key, int defaultVal)
{
    for (int i = 0; i < config_count; i++)
        if (config_keys[i] == key)
            return config_vals[i];
    return defaultVal;
}

#define INVOKE_TYPES 512
static jbyteArray last_invoke[INVOKE_TYPES];

static jlong handle_invoke(JNIEnv *env, jint evtType, reader *r)
{
    read_int(r); /* the payload repeats evtType */
    switch (evtType) {
    case 1: /* MIET_CREATE: a new session starts with voice on, the mic closed, nothing published */
        voice_enabled = 1;
        mic_opened = 0;
        publishing = 0;
        return new_handle();
    case 6: /* MIET_SWITCH_VOICE */
        voice_enabled = read_le(r, 1) != 0;
        return 1;
    case 7: /* MIET_IS_VOICE_ENABLED */
        return voice_enabled;
    case 8: /* MIET_OPEN_MIC */
        mic_opened = 1;
        return 1;
    case 9: /* MIET_CLOSE_MIC */
        mic_opened = 0;
        return 1;
    case 10: /* MIET_IS_MIC_OPENED */
        return mic_opened;
    case 201: { /* MIET_SET_WATER_MARK: bytes32 rgba, width, height, offsetX, offsetY, origin */
        jint n = read_int(r), w, h, x, y, origin;
        jbyteArray rgba;
        if (n < 0 || n > r->len - r->pos)
            return 0;
        rgba = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, rgba, 0, n, (const jbyte *) r->p + r->pos);
        r->pos += n;
        w = read_int(r), h = read_int(r), x = read_int(r), y = read_int(r), origin = read_int(r);
        call_camera(env, "setWaterMark", "([BIIIII)I", rgba, w, h, x, y, origin);
        return 1;
    }
    case 202: { /* MIET_VIDEO_LIVE_OPEN: quality, viewCtx, width, height, fps, bitrate, preset, orientation, cameraType, rotation */
        jint width, height, fps, bitrate, cameraType;
        read_int(r);
        read_le(r, 8);
        width = read_int(r), height = read_int(r), fps = read_int(r), bitrate = read_int(r);
        read_int(r);
        read_int(r);
        cameraType = read_int(r);
        pthread_mutex_lock(&engine_lock);
        jint hw = get_config(CONFIG_HW264_ENCODE, 0);
        pthread_mutex_unlock(&engine_lock);
        video_bitrate = bitrate;
        video_fps = fps;
        live_width = width, live_height = height, live_kbps = bitrate, live_hw = hw;
        call_camera(env, "startCamera", "(IIIIII)V", cameraType, width, height, fps, bitrate, hw);
        return 1;
    }
    case 203: /* MIET_VIDEO_LIVE_CLOSE */
        call_camera(env, "stopCamera", "()V");
        return 1;
    case 204: /* MIET_VIDEO_LIVE_START */
        publishing = 1;
        call_camera(env, "startVideoEncoder", "()V");
        return 1;
    case 205: /* MIET_VIDEO_LIVE_STOP */
        publishing = 0;
        call_camera(env, "stopVideoEncoder", "()V");
        return 1;
    case 206: /* MIET_SWITCH_CAMERA: front; the camera reopens on that side as the open asked */
        call_camera(env, "startCamera", "(IIIIII)V", read_le(r, 1) != 0 ? 1 : 0, live_width, live_height,
            video_fps, live_kbps, live_hw);
        return 1;
    case 209: /* MIET_CHANGE_CODE_RATE: codeRate, appid */
        video_bitrate = read_int(r);
        call_camera(env, "setTargetBitrate", "(I)I", video_bitrate);
        return 1;
    case 305: { /* MIET_SET_COMMON_CONFIG: key, value */
        jint key = read_int(r), val = read_int(r);
        pthread_mutex_lock(&engine_lock);
        set_config(key, val);
        pthread_mutex_unlock(&engine_lock);
        return 1;
    }
    case 306: { /* MIET_GET_COMMON_CONFIG: key, default */
        jint key = read_int(r), def = read_int(r), val;
        pthread_mutex_lock(&engine_lock);
        val = get_config(key, def);
        pthread_mutex_unlock(&engine_lock);
        return val;
    }
    case 328: { /* MIET_SET_CONFIGS: appId, map<int,int> */
        jint count;
        read_int(r);
        count = read_int(r);
        pthread_mutex_lock(&engine_lock);
        for (jint i = 0; i < count && r->pos < r->len; i++) {
            jint key = read_int(r);
            set_config(key, read_int(r));
        }
        pthread_mutex_unlock(&engine_lock);
        return 1;
    }
    case 409: /* MIET_GET_ACTUALLY_BITRATE: what is being published */
        return publishing ? video_bitrate : 0;
    case 410: /* MIET_GET_ACTUALLY_FPS */
        return publishing ? video_fps : 0;
    case 413: /* MIET_PUSH_BITRATE */
        video_bitrate = read_int(r);
        return 1;
    default:
        return 1;
    }
}

JNIEXPORT jlong JNICALL Java_com_zalsaza_live_ChannelSession_HandleInvokeEvent(
    JNIEnv *env, jobject thiz, jlong context, jint evtType, jbyteArray data)
{
    reader r = {NULL, 0, 0};
    jbyte *bytes = NULL;
    jlong ret;
    if (data != NULL) {
        r.len = (*env)->GetArrayLength(env, data);
        bytes = (*env)->GetByteArrayElements(env, data, NULL);
        r.p = (const unsigned char *) bytes;
    }
    ret = handle_invoke(env, evtType, &r);
    if (bytes != NULL)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (data != NULL && evtType >= 0 && evtType < INVOKE_TYPES) {
        pthread_mutex_lock(&engine_lock);
        if (last_invoke[evtType] != NULL)
            (*env)->DeleteGlobalRef(env, last_invoke[evtType]);
        last_invoke[evtType] = (*env)->NewGlobalRef(env, data);
        pthread_mutex_unlock(&engine_lock);
    }
    return ret;
}

/* The payload the Java side last sent with this invoke type, for EngineProbe; else null. */
JNIEXPORT jbyteArray JNICALL Java_com_zalsaza_live_EngineProbe_lastInvoke(JNIEnv *env, jclass cls, jint evtType)
{
    jbyteArray found;
    pthread_mutex_lock(&engine_lock);
    found = last_invoke[evtType] != NULL ? (*env)->NewLocalRef(env, last_invoke[evtType]) : NULL;
    pthread_mutex_unlock(&engine_lock);
    return found;
}

JNIEXPORT jlong JNICALL Java_com_zalsaza_live_ChannelSession_nGetTickCount(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_ChannelSession_NativeSetVADEnable(JNIEnv *env, jobject thiz, jboolean enable) {}

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_ChannelSession_NativeSetLoudspeakerStatus(JNIEnv *env, jobject thiz, jboolean enable)
{
    loudspeaker_on = enable;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_ChannelSession_NativeGetLoudspeakerStatus(JNIEnv *env, jobject thiz)
{
    return loudspeaker_on;
}

/* Volumes run from 0 to the range's top, 100. */
JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_ChannelSession_NativeSetSpeakerVolume(JNIEnv *env, jobject thiz, jint volume)
{
    if (volume < 0 || volume > 100)
        return JNI_FALSE;
    speaker_volume = volume;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_ChannelSession_NativeGetSpeakerVolume(JNIEnv *env, jobject thiz)
{
    return speaker_volume;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_ChannelSession_NativeGetSpeakerVolumeRange(JNIEnv *env, jobject thiz)
{
    return 100;
}

/* The audio effects as last set (playback mode, reverb, voice changer, virtual mic volume,
 * reverb mode, semitone); nothing is heard, EngineProbe reads them. */
static jint audio_effects[6];

JNIEXPORT void JNICALL Java_com_zalsaza_live_ChannelSession_NativeSetPlayBackModeOn(JNIEnv *env, jobject thiz, jboolean on)
{
    audio_effects[0] = on;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_ChannelSession_NativeEnableReverb(JNIEnv *env, jobject thiz, jboolean enable)
{
    audio_effects[1] = enable;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_ChannelSession_NativeEnableVoiceChanger(JNIEnv *env, jobject thiz, jboolean enable)
{
    audio_effects[2] = enable;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_ChannelSession_NativeSetVirtualMicVolume(JNIEnv *env, jobject thiz, jint val)
{
    audio_effects[3] = val;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_ChannelSession_NativeSetReverbMode(JNIEnv *env, jobject thiz, jint val)
{
    audio_effects[4] = val;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_ChannelSession_NativeSetVoiceChangeSemitone(JNIEnv *env, jobject thiz, jint val)
{
    audio_effects[5] = val;
}

JNIEXPORT jintArray JNICALL Java_com_zalsaza_live_EngineProbe_audioEffects(JNIEnv *env, jclass cls)
{
    jintArray out = (*env)->NewIntArray(env, 6);
    (*env)->SetIntArrayRegion(env, out, 0, 6, audio_effects);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_ChannelSession_NativeStartAudioSaver(JNIEnv *env, jobject thiz, jstring path)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_ChannelSession_NativeStopAudioSaver(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

/* ---- com.zalsaza.live.video.YCVideoView: a remote view; the stand-in draws no frames ---- */

/* A view handle points at the stream it is linked to. */
typedef struct {
    jlong userId, timeStamp;
    int linked;
} video_view;

JNIEXPORT jlong JNICALL Java_com_zalsaza_live_video_YCVideoView_CreateView(
    JNIEnv *env, jobject thiz, jint width, jint height, jboolean isLocalView)
{
    return (jlong) (intptr_t) calloc(1, sizeof(video_view));
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_video_YCVideoView_ReleaseView(JNIEnv *env, jobject thiz, jlong context)
{
    free((void *) (intptr_t) context);
}

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_video_YCVideoView_SetScaleMode(JNIEnv *env, jobject thiz, jlong context, jint mode)
{
    return context != 0;
}

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_video_YCVideoView_SetRotageAngle(JNIEnv *env, jobject thiz, jlong context, jint angle)
{
    return context != 0;
}

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_video_YCVideoView_SetClearColor(
    JNIEnv *env, jobject thiz, jlong context, jbyte red, jbyte green, jbyte blue)
{
    return context != 0;
}

/* 0 on success, -1 without a view. */
JNIEXPORT jint JNICALL Java_com_zalsaza_live_video_YCVideoView_LinkToVideoStream(
    JNIEnv *env, jobject thiz, jlong context, jlong userId, jlong timeStamp)
{
    video_view *v = (video_view *) (intptr_t) context;
    if (v == NULL)
        return -1;
    v->userId = userId;
    v->timeStamp = timeStamp;
    v->linked = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_video_YCVideoView_UnlinkFromVideoStream(
    JNIEnv *env, jobject thiz, jlong context, jlong userId, jlong timeStamp)
{
    video_view *v = (video_view *) (intptr_t) context;
    if (v == NULL || !v->linked || v->userId != userId || v->timeStamp != timeStamp)
        return -1;
    v->linked = 0;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_zalsaza_live_video_YCVideoView_IsLinkToVideoStream(
    JNIEnv *env, jobject thiz, jlong context, jlong userId, jlong timeStamp)
{
    video_view *v = (video_view *) (intptr_t) context;
    return v != NULL && v->linked && v->userId == userId && v->timeStamp == timeStamp;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_video_YCVideoView_SetSurfaceState(JNIEnv *env, jobject thiz, jlong context, jint state) {}

JNIEXPORT void JNICALL Java_com_zalsaza_live_video_YCVideoView_ChangeSurface(JNIEnv *env, jobject thiz, jlong context, jobject surface) {}

JNIEXPORT void JNICALL Java_com_zalsaza_live_video_YCVideoView_ChangeFrame(
    JNIEnv *env, jobject thiz, jlong context, jint left, jint top, jint width, jint height) {}

/* No frame has been drawn, so there is no picture. */
JNIEXPORT jbyteArray JNICALL Java_com_zalsaza_live_video_YCVideoView_GetCurrentPictureData(JNIEnv *env, jobject thiz, jlong context)
{
    return NULL;
}

/* ---- com.zalsaza.live.video.RenderFrameBuffer and glvideo.YCGLVideoView: a GL view's buffer ---- */

/* A buffer handle is a view handle (the stream linked to it) that also keeps the buffer, whose
 * createByteBuffer/drawFrame the engine calls; the handles in use are chained for EngineProbe. */
typedef struct frame_buffer {
    video_view view;
    jobject buffer;
    struct frame_buffer *next;
} frame_buffer;

static frame_buffer *frame_buffers = NULL;

JNIEXPORT jlong JNICALL Java_com_zalsaza_live_video_RenderFrameBuffer_CreateFrameBuffer(JNIEnv *env, jobject thiz)
{
    frame_buffer *b = calloc(1, sizeof(frame_buffer));
    b->buffer = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&engine_lock);
    b->next = frame_buffers;
    frame_buffers = b;
    pthread_mutex_unlock(&engine_lock);
    return (jlong) (intptr_t) b;
}

JNIEXPORT void JNICALL Java_com_zalsaza_live_video_RenderFrameBuffer_ReleaseFrameBuffer(
    JNIEnv *env, jobject thiz, jlong context)
{
    frame_buffer **p, *b = NULL;
    pthread_mutex_lock(&engine_lock);
    for (p = &frame_buffers; *p != NULL; p = &(*p)->next) {
        if (*p == (frame_buffer *) (intptr_t) context) {
            b = *p;
            *p = b->next;
            break;
        }
    }
    pthread_mutex_unlock(&engine_lock);
    if (b != NULL) {
        (*env)->DeleteGlobalRef(env, b->buffer);
        free(b);
    }
}

/* As a YCVideoView's: 0 on success, -1 without a buffer. */
JNIEXPORT jint JNICALL Java_com_zalsaza_live_video_glvideo_YCGLVideoView_LinkToVideoStream(
    JNIEnv *env, jobject thiz, jlong context, jlong userId, jlong timeStamp)
{
    return Java_com_zalsaza_live_video_YCVideoView_LinkToVideoStream(env, thiz, context, userId, timeStamp);
}

JNIEXPORT jint JNICALL Java_com_zalsaza_live_video_glvideo_YCGLVideoView_UnlinkFromVideoStream(
    JNIEnv *env, jobject thiz, jlong context, jlong userId, jlong timeStamp)
{
    return Java_com_zalsaza_live_video_YCVideoView_UnlinkFromVideoStream(env, thiz, context, userId, timeStamp);
}

/* Test-only: the RenderFrameBuffer linked to the stream, the one the engine would render it into;
 * null when none is. */
JNIEXPORT jobject JNICALL Java_com_zalsaza_live_EngineProbe_bufferLinkedTo(
    JNIEnv *env, jclass cls, jlong userId, jlong timeStamp)
{
    jobject found = NULL;
    pthread_mutex_lock(&engine_lock);
    for (frame_buffer *b = frame_buffers; b != NULL && found == NULL; b = b->next)
        if (b->view.linked && b->view.userId == userId && b->view.timeStamp == timeStamp)
            found = (*env)->NewLocalRef(env, b->buffer);
    pthread_mutex_unlock(&engine_lock);
    return found;
}

/* ---- com.zalsaza.live.gpuimage.adapter.DoublescreenRender ---- */

/* RGBA pixels to I420 (Y plane, then U and V at half size each way), BT.601 studio range. */
JNIEXPORT void JNICALL Java_com_zalsaza_live_gpuimage_adapter_DoublescreenRender_RBGAtoYUV(
    JNIEnv *env, jclass cls, jbyteArray rgb, jint width, jint height, jbyteArray yuv)
{
    jbyte *in = (*env)->GetByteArrayElements(env, rgb, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, yuv, NULL);
    const unsigned char *px = (const unsigned char *) in;
    unsigned char *y = (unsigned char *) out;
    unsigned char *u = y + width * height;
    unsigned char *v = u + (width / 2) * (height / 2);
    for (jint j = 0; j < height; j++) {
        for (jint i = 0; i < width; i++) {
            const unsigned char *c = px + 4 * (j * width + i);
            y[j * width + i] = (unsigned char) ((66 * c[0] + 129 * c[1] + 25 * c[2] + 128) / 256 + 16);
            if (j % 2 == 0 && i % 2 == 0 && i / 2 < width / 2 && j / 2 < height / 2) {
                int k = (j / 2) * (width / 2) + i / 2;
                u[k] = (unsigned char) ((-38 * c[0] - 74 * c[1] + 112 * c[2] + 128) / 256 + 128);
                v[k] = (unsigned char) ((112 * c[0] - 94 * c[1] - 18 * c[2] + 128) / 256 + 128);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, rgb, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, yuv, out, 0);
}
