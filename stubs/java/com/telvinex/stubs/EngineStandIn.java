package com.telvinex.stubs;

import com.telvinex.OSMPLicenseManager.VOOSMPLicenseManager;

/**
 * Stand-in for the player engine (not part of this library): lets a test or the example play the
 * engine's part through the native stand-in library voDRMMediaCrypto, which reaches the manager
 * through its native context as the real engine does.
 */
public class EngineStandIn {
    public static final byte[] PLAYREADY_SYSTEM_ID = systemId("9a04f079-9840-4286-ab92-e65be0885f95");
    public static final byte[] WIDEVINE_SYSTEM_ID = systemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    private static native long meetProtectedContent(long nativeContext, byte[] systemId, byte[] header, boolean async);
    private static native byte[] readField(long nativeContext, String name);

    private final long mNativeContext;

    public EngineStandIn(VOOSMPLicenseManager manager) {
        mNativeContext = manager.getNativeContext();
    }

    /** The engine asks whether the manager handles this DRM system. */
    public boolean isSupported(byte[] systemId) {
        return meetProtectedContent(mNativeContext, systemId, null, false) == 0;
    }

    /**
     * The engine meets content protected for systemId with this header (the Base64 text's bytes);
     * -1 when the system is not supported.
     */
    public long meetProtectedContent(byte[] systemId, byte[] header, boolean async) {
        return meetProtectedContent(mNativeContext, systemId, header, async);
    }

    public byte[] drmInitData() {
        return readField(mNativeContext, "mDrmInitData");
    }

    public byte[] swappedKid() {
        return readField(mNativeContext, "mSwappedKid");
    }

    private static byte[] systemId(String uuid) {
        java.util.UUID u = java.util.UUID.fromString(uuid);
        return java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
                .putLong(u.getLeastSignificantBits()).array();
    }
}
