/* Stand-in for the native game library "game": it gets GPBilling's transactionCallback
   and logs it through android.util.Log with tag "game", as the game would receive it. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_wellaren_salvation_GPBilling_transactionCallback(
        JNIEnv *env, jclass cls, jint result, jstring productId, jstring price, jint i) {
    const char *id = (*env)->GetStringUTFChars(env, productId, NULL);
    const char *cost = (*env)->GetStringUTFChars(env, price, NULL);
    char text[512];
    snprintf(text, sizeof text, "transactionCallback %d %s %s %d", (int) result, id, cost, (int) i);
    (*env)->ReleaseStringUTFChars(env, productId, id);
    (*env)->ReleaseStringUTFChars(env, price, cost);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}
