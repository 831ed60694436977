/*
 * Stand-in for the app's native library "keys": the real one and its key are not in these
 * sources. It returns a stand-in key for the log encryption, not the product's.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_velreza_app_common_AppLogger_getKey(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in-log-key");
}
