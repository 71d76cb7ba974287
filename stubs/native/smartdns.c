/*
 * Stand-in for libsmartdns.so, the native side of com.privonix.smartdns.SmartDnsJni. Its one
 * native, InitSmartDNS, has nothing to set up here: the HTTP DNS work is done by the Java classes,
 * which the engine would call; it never calls into Java.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_privonix_smartdns_SmartDnsJni_InitSmartDNS(JNIEnv *env, jclass cls)
{
}
