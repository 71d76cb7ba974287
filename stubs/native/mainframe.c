/*
 * Stand-in for libmainframe.so, the signalling engine behind com.zalvinor.jni.YYSdk and
 * com.privonix.platform.SysStatusManager. It holds no connection: InitSDK marks the engine
 * started, DeInitSDK stops it. While started, every send returns 0
 * (SDKParam.RequestRes.REQ_SUCCESS) and the token calls hand back bytes made from their argument;
 * before InitSDK or after DeInitSDK sends return -1 and tokens are empty. The platform reports
 * (network, app state, alarm, config, system info) are taken and dropped. It never calls into
 * Java: tests play the engine's events by calling YYSdk's callbacks.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static int g_started = 0;

JNIEXPORT void JNICALL Java_com_zalvinor_jni_YYSdk_InitSDK(JNIEnv *env, jobject thiz)
{
    g_started = 1;
}

JNIEXPORT void JNICALL Java_com_zalvinor_jni_YYSdk_DeInitSDK(JNIEnv *env, jclass cls)
{
    g_started = 0;
}

static jint send_result(void)
{
    return g_started ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_zalvinor_jni_YYSdk_sendRequest(JNIEnv *env, jclass cls, jbyteArray data)
{
    return send_result();
}

JNIEXPORT jint JNICALL Java_com_zalvinor_jni_YYSdk_sendData2SrvName(JNIEnv *env, jclass cls,
        jstring name, jboolean wrap, jint innerUri, jbyteArray payload)
{
    return send_result();
}

JNIEXPORT jint JNICALL Java_com_zalvinor_jni_YYSdk_sendUserBroadcastMsg(JNIEnv *env, jclass cls,
        jint topSid, jint subSid, jint svcType, jbyteArray payload)
{
    return send_result();
}

JNIEXPORT jint JNICALL Java_com_zalvinor_jni_YYSdk_pingSdkWithDataBin(JNIEnv *env, jclass cls,
        jlong curTime, jbyteArray payload)
{
    return send_result();
}

/*
 * The token: an 8-byte FNV-1a hash of the properties (little-endian) followed by the properties,
 * as bytes (getYCTokenBin) or as lowercase hex text (getYCTokenHex).
 */
static jbyteArray make_token(JNIEnv *env, jbyteArray props, int as_hex)
{
    static const char digits[] = "0123456789abcdef";
    jsize n, len, i;
    uint8_t *bin, *hex;
    uint64_t h = 14695981039346656037ULL;
    jbyteArray out;

    if (!g_started)
        return (*env)->NewByteArray(env, 0);
    n = props ? (*env)->GetArrayLength(env, props) : 0;
    len = 8 + n;
    bin = malloc(len);
    if (n > 0)
        (*env)->GetByteArrayRegion(env, props, 0, n, (jbyte *) bin + 8);
    for (i = 0; i < n; i++) {
        h ^= bin[8 + i];
        h *= 1099511628211ULL;
    }
    for (i = 0; i < 8; i++)
        bin[i] = (uint8_t) (h >> (8 * i));
    if (!as_hex) {
        out = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) bin);
    } else {
        hex = malloc(2 * len);
        for (i = 0; i < len; i++) {
            hex[2 * i] = digits[bin[i] >> 4];
            hex[2 * i + 1] = digits[bin[i] & 15];
        }
        out = (*env)->NewByteArray(env, 2 * len);
        (*env)->SetByteArrayRegion(env, out, 0, 2 * len, (jbyte *) hex);
        free(hex);
    }
    free(bin);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvinor_jni_YYSdk_getYCTokenBin(JNIEnv *env, jclass cls, jbyteArray props)
{
    return make_token(env, props, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvinor_jni_YYSdk_getYCTokenHex(JNIEnv *env, jclass cls, jbyteArray props)
{
    return make_token(env, props, 1);
}

JNIEXPORT void JNICALL Java_com_privonix_platform_SysStatusManager_notifyNetState(JNIEnv *env, jclass cls,
        jint netType, jint subType, jbyteArray ssid, jlong timeMs)
{
}

static jint last_app_state = -1;

JNIEXPORT void JNICALL Java_com_privonix_platform_SysStatusManager_notifyAppState(JNIEnv *env, jclass cls,
        jint appState, jlong timeMs)
{
    last_app_state = appState;
}

/* The app state last reported (1 foreground, 0 background; -1 none), for the tests' EngineProbe. */
JNIEXPORT jint JNICALL Java_com_zalsaza_live_EngineProbe_lastAppState(JNIEnv *env, jclass cls)
{
    return last_app_state;
}

JNIEXPORT void JNICALL Java_com_privonix_platform_SysStatusManager_notifyAlarm(JNIEnv *env, jclass cls,
        jint alarmInterval, jlong timeMs)
{
}

JNIEXPORT void JNICALL Java_com_privonix_platform_SysStatusManager_setConfigInfo(JNIEnv *env, jclass cls,
        jbyteArray confInfo)
{
}

JNIEXPORT void JNICALL Java_com_privonix_platform_SysStatusManager_initSystemInfo(JNIEnv *env, jclass cls,
        jbyteArray sysInfo)
{
}
