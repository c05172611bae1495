package com.telvinex.stubs;

/**
 * Reads what the player's native GL renderer stand-in (stubs/native/voGLRender.c) kept for a
 * renderer handle.
 */
public class GLRendererStandIn {
    /** {surface width, surface height, frames drawn} of the renderer handle. */
    public static native int[] state(long handle);
}
