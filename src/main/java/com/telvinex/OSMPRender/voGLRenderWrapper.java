/*
 * Forwards GLSurfaceView callbacks to a native renderer. When the GL surface is created, it loads
 * the voGLRender library, creates a native handle and tells the listener. Size changes and frame
 * draws are then passed on with that handle. While the handle is 0, because loading failed or no
 * surface was created, resize and draw do nothing. The callbacks run on the GL thread, so that
 * thread is where mNativeWrapper is written.
 */
package com.telvinex.OSMPRender;

import android.opengl.GLSurfaceView;
import android.os.Build;

import com.telvinex.OSMPUtils.voLoadJNI;
import com.telvinex.OSMPUtils.voLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLSurfaceView renderer that hands the GL surface to the player's native renderer
 * (lib voGLRender). The native renderer draws; this class only passes the GL calls on.
 */
public class voGLRenderWrapper implements GLSurfaceView.Renderer {
    private static final String TAG = "@@@voGLRenderWrapper";
    private static final String LIB_NAME = "voGLRender";

    public interface onGLRenderListener {
        void onGLInitFinish();
    }

    private final onGLRenderListener mListener;
    private String mLibraryPath = null;
    /**
     * 0 means no native renderer; it is checked before every resize and draw.
     */
    private long mNativeWrapper = 0;

    private native long nativeCreate();
    private native void nativeSurfaceChanged(long handle, int width, int height);
    private native void nativeDrawFrame(long handle);

    public voGLRenderWrapper(onGLRenderListener listener) {
        mListener = listener;
    }

    /**
     * Folder of the native renderer library; null loads it from the default library path.
     */
    public void setLibraryPath(String path) {
        mLibraryPath = path;
    }

    public long getNativeWrapper() {
        return mNativeWrapper;
    }

    /**
     * Checks Build fields: true when the fingerprint, model, manufacturer, product or hardware
     * string matches any of the listed emulator patterns.
     */
    public static boolean isProbablyEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.startsWith("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A failed load returns early, leaving the handle 0 and the listener untold, so the
        // listener hears only once a native renderer exists.
        if (!voLoadJNI.loadProductLib(mLibraryPath, LIB_NAME)) {
            voLog.e(TAG, "native renderer not loaded");
            return;
        }
        mNativeWrapper = nativeCreate();
        if (mListener != null) {
            mListener.onGLInitFinish();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (mNativeWrapper != 0) {
            nativeSurfaceChanged(mNativeWrapper, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mNativeWrapper != 0) {
            nativeDrawFrame(mNativeWrapper);
        }
    }
}
