package com.telvinex.OSMPUtils;

import java.io.File;

/**
 * Loads the player's native libraries.
 */
public class voLoadJNI {
    private static final String TAG = "@@@voLoadJNI";

    /**
     * Loads lib&lt;libName&gt;.so from the folder libPath, or from the default library path when
     * libPath is null. Returns false, with a log line, when it cannot be loaded.
     */
    public static boolean loadProductLib(String libPath, String libName) {
        try {
            if (libPath == null) {
                System.loadLibrary(libName);
            } else {
                System.load(new File(libPath, "lib" + libName + ".so").getAbsolutePath());
            }
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            voLog.e(TAG, "Cannot load " + libName + " from " + libPath + ": " + e);
            return false;
        }
    }
}
