/*
 * Stand-in for the plug-in's native half (libNatCam and libNatCamExtended), which can't be had
 * here: it defines every native method of NatCam and NatCamExtended and hands each call on, with
 * its values, to Unity's player as UnitySendMessage("NatCam", method, message). The message holds
 * the values in order, separated by spaces; a string (payload or path) comes last.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void send (JNIEnv *env, const char *method, const char *values, jstring text) {
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    char *message = malloc(strlen(values) + (chars ? strlen(chars) + 2 : 1));
    strcpy(message, values);
    if (chars) {
        strcat(message, " ");
        strcat(message, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    jmethodID sendMessage = (*env)->GetStaticMethodID(env, player, "UnitySendMessage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, player, sendMessage, (*env)->NewStringUTF(env, "NatCam"), (*env)->NewStringUTF(env, method), (*env)->NewStringUTF(env, message));
    free(message);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_UpdatePreview (JNIEnv *env, jclass type, jint texture, jint width, jint height) {
    char values[64];
    snprintf(values, sizeof values, "%d %d %d", texture, width, height);
    send(env, "UpdatePreview", values, NULL);
}

/* The bitmap is recycled right after this call, so its size is read now */
JNIEXPORT void JNICALL Java_com_pelmeria_natcam_NatCam_UpdatePhoto (JNIEnv *env, jclass type, jobject bitmap, jbyte orientation) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    char values[64];
    snprintf(values, sizeof values, "%d %d %d", width, height, orientation);
    send(env, "UpdatePhoto", values, NULL);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcamextended_NatCamExtended_UpdateFace (JNIEnv *env, jclass type, jfloat posX, jfloat posY, jfloat sizeX, jfloat sizeY, jlong timestamp, jobject data, jint trackingID, jfloat angleX, jfloat angleY) {
    char values[256];
    snprintf(values, sizeof values, "%g %g %g %g %lld %d %g %g", posX, posY, sizeX, sizeY, (long long)timestamp, trackingID, angleX, angleY);
    send(env, "UpdateFace", values, NULL);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcamextended_NatCamExtended_UpdateBarcode (JNIEnv *env, jclass type, jfloat posX, jfloat posY, jfloat sizeX, jfloat sizeY, jlong timestamp, jobject data, jstring payload, jint format) {
    char values[256];
    snprintf(values, sizeof values, "%g %g %g %g %lld %d", posX, posY, sizeX, sizeY, (long long)timestamp, format);
    send(env, "UpdateBarcode", values, payload);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcamextended_NatCamExtended_UpdateText (JNIEnv *env, jclass type, jfloat posX, jfloat posY, jfloat sizeX, jfloat sizeY, jlong timestamp, jobject data, jstring payload) {
    char values[256];
    snprintf(values, sizeof values, "%g %g %g %g %lld", posX, posY, sizeX, sizeY, (long long)timestamp);
    send(env, "UpdateText", values, payload);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcamextended_NatCamExtended_UpdateSave (JNIEnv *env, jclass type, jint mode, jstring path, jint callbackID) {
    char values[64];
    snprintf(values, sizeof values, "%d %d", mode, callbackID);
    send(env, "UpdateSave", values, path);
}
