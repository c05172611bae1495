/*
 * Stand-in for the player engine's native library voDRMMediaCrypto (not part of this library).
 * It binds VOOSMPLicenseManager's nativeInit/nativeUninit and, through EngineStandIn, plays the
 * engine's part when it meets protected content: through the manager's native context it asks
 * isUUIDSupported, then setInitData or asyncDoLicenseAcquisition, and reads mDrmInitData and
 * mSwappedKid.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jobject manager; /* global reference to the VOOSMPLicenseManager */
} EngineContext;

JNIEXPORT void JNICALL
Java_com_telvinex_OSMPLicenseManager_VOOSMPLicenseManager_nativeInit(JNIEnv *env, jobject thiz)
{
    EngineContext *ctx = calloc(1, sizeof(EngineContext));
    jclass cls = (*env)->GetObjectClass(env, thiz);
    ctx->manager = (*env)->NewGlobalRef(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "nativeContext", "J"), (jlong)(intptr_t)ctx);
}

JNIEXPORT void JNICALL
Java_com_telvinex_OSMPLicenseManager_VOOSMPLicenseManager_nativeUninit(JNIEnv *env, jobject thiz, jlong handle)
{
    EngineContext *ctx = (EngineContext *)(intptr_t)handle;
    if (ctx == NULL)
        return;
    (*env)->DeleteGlobalRef(env, ctx->manager);
    free(ctx);
}

/* Returns -1 when the manager does not support the system id, else what the manager returned. */
JNIEXPORT jlong JNICALL
Java_com_telvinex_stubs_EngineStandIn_meetProtectedContent(JNIEnv *env, jclass clazz, jlong handle,
                                                          jbyteArray systemId, jbyteArray header, jboolean async)
{
    EngineContext *ctx = (EngineContext *)(intptr_t)handle;
    jclass cls = (*env)->GetObjectClass(env, ctx->manager);
    jmethodID supported = (*env)->GetMethodID(env, cls, "isUUIDSupported", "([B)Z");
    if (!(*env)->CallBooleanMethod(env, ctx->manager, supported, systemId))
        return -1;
    if (header == NULL)
        return 0;
    if (async)
        return (*env)->CallIntMethod(env, ctx->manager,
                                     (*env)->GetMethodID(env, cls, "asyncDoLicenseAcquisition", "([B)I"), header);
    return (*env)->CallLongMethod(env, ctx->manager,
                                  (*env)->GetMethodID(env, cls, "setInitData", "([B)J"), header);
}

/* Reads a byte[] field of the manager, as the engine does for mDrmInitData and mSwappedKid. */
JNIEXPORT jbyteArray JNICALL
Java_com_telvinex_stubs_EngineStandIn_readField(JNIEnv *env, jclass clazz, jlong handle, jstring name)
{
    EngineContext *ctx = (EngineContext *)(intptr_t)handle;
    const char *field = (*env)->GetStringUTFChars(env, name, NULL);
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ctx->manager), field, "[B");
    (*env)->ReleaseStringUTFChars(env, name, field);
    return (jbyteArray)(*env)->GetObjectField(env, ctx->manager, id);
}
