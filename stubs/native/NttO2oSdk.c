/*
 * Stands in for the Wi-Fi SDK's native library libNttO2oSdk.so (loaded by
 * jp.co.ralnolor.NttO2oSdk.NttO2oUtil), which the first commit lacks.
 * It answers only the two calls the SDK makes:
 *   getKey(Context)  - the database key: derived here from the context's package name
 *                      (the net.sqlcipher stand-in accepts any key);
 *   getPh1Api()      - the PH1 API URL: the setting ntto2o.server.url (a Java system
 *                      property, default http://127.0.0.1:18081) followed by "/ph1/api".
 * decodeString/encodeString are not given: nothing calls them.
 * Built by the Maven build with gcc and the JDK's JNI headers into target/native.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_jp_co_ralnolor_NttO2oSdk_NttO2oUtil_getKey(JNIEnv *env, jclass cls, jobject context)
{
    (void) cls;
    jclass ctxClass = (*env)->GetObjectClass(env, context);
    jmethodID getPackageName = (*env)->GetMethodID(env, ctxClass, "getPackageName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
    if ((*env)->ExceptionCheck(env) || name == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    /* FNV-1a, 64 bit */
    unsigned long long h = 1469598103934665603ULL;
    for (const unsigned char *p = (const unsigned char *) chars; *p; p++) {
        h ^= *p;
        h *= 1099511628211ULL;
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);
    char key[17];
    snprintf(key, sizeof key, "%016llx", h);
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jstring JNICALL
Java_jp_co_ralnolor_NttO2oSdk_NttO2oUtil_getPh1Api(JNIEnv *env, jclass cls)
{
    (void) cls;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "ntto2o.server.url"),
            (*env)->NewStringUTF(env, "http://127.0.0.1:18081"));
    if ((*env)->ExceptionCheck(env) || value == NULL) {
        return NULL;
    }
    const char *base = (*env)->GetStringUTFChars(env, value, NULL);
    char url[1024];
    snprintf(url, sizeof url, "%s/ph1/api", base);
    (*env)->ReleaseStringUTFChars(env, value, base);
    return (*env)->NewStringUTF(env, url);
}
