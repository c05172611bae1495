/*
 * Stand-in for the player's native GL renderer voGLRender (not part of this library): it creates a
 * renderer handle for voGLRenderWrapper, keeps the surface size and counts the frames it is asked
 * to draw. It draws nothing. GLRendererStandIn reads what it kept.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jint width;
    jint height;
    jint frames;
} Renderer;

JNIEXPORT jlong JNICALL
Java_com_telvinex_OSMPRender_voGLRenderWrapper_nativeCreate(JNIEnv *env, jobject thiz)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Renderer));
}

JNIEXPORT void JNICALL
Java_com_telvinex_OSMPRender_voGLRenderWrapper_nativeSurfaceChanged(JNIEnv *env, jobject thiz, jlong handle,
                                                                   jint width, jint height)
{
    Renderer *r = (Renderer *)(intptr_t)handle;
    r->width = width;
    r->height = height;
}

JNIEXPORT void JNICALL
Java_com_telvinex_OSMPRender_voGLRenderWrapper_nativeDrawFrame(JNIEnv *env, jobject thiz, jlong handle)
{
    ((Renderer *)(intptr_t)handle)->frames++;
}

/* What the stand-in kept: {width, height, frames drawn}. */
JNIEXPORT jintArray JNICALL
Java_com_telvinex_stubs_GLRendererStandIn_state(JNIEnv *env, jclass clazz, jlong handle)
{
    Renderer *r = (Renderer *)(intptr_t)handle;
    jint values[3] = {r->width, r->height, r->frames};
    jintArray out = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, out, 0, 3, values);
    return out;
}
