/*
 * Stands in for libKGLoader, the native side of kr.co.zalnevik.libanchorlive.sbstrings.KGLoader,
 * which hides the key of the encrypted server info. It holds no key: getHM returns the text of the
 * system property kgloader.hm and getPI the number in kgloader.pi (key length in bits), the same
 * setting the stand-in service encrypts the server info with. Unset: null and 0.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jstring JNICALL Java_kr_co_zalnevik_libanchorlive_sbstrings_KGLoader_getHM(JNIEnv *env, jobject self) {
    return setting(env, "kgloader.hm");
}

JNIEXPORT jint JNICALL Java_kr_co_zalnevik_libanchorlive_sbstrings_KGLoader_getPI(JNIEnv *env, jobject self) {
    jstring text = setting(env, "kgloader.pi");
    if (text == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    jint bits = atoi(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return bits;
}
