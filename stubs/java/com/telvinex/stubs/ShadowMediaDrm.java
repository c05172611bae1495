/*
 * Each instance keeps its sessions in a map keyed by the wrapped session id, and every method that
 * takes a session id checks it there first, so an unknown or closed id throws
 * IllegalStateException.
 */
package com.telvinex.stubs;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's MediaDrm CDM (not part of this library), as a Robolectric shadow. It
 * supports PlayReady and Widevine, keeps real sessions and builds key requests from what it is
 * given. It cannot check a licence: every key response is refused, so it never issues a key set
 * id, and restoring or releasing one is refused too.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    static final UUID PLAYREADY = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
    static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static int sLastSession = 0;

    private UUID mScheme;
    private final Map<ByteBuffer, HashMap<String, String>> mSessions = new HashMap<>();

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
        if (!isCryptoSchemeSupported(uuid)) {
            throw new UnsupportedSchemeException("Unsupported scheme " + uuid);
        }
        mScheme = uuid;
    }

    /**
     * Only these two fixed UUIDs count, whatever the device, whereas a real device answers from
     * its installed DRM plug-ins.
     */
    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return PLAYREADY.equals(uuid) || WIDEVINE.equals(uuid);
    }

    @Implementation
    protected byte[] openSession() {
        byte[] id = ByteBuffer.allocate(8).putInt(0x53455353).putInt(++sLastSession).array();
        mSessions.put(ByteBuffer.wrap(id), new HashMap<String, String>());
        return id;
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        session(sessionId);
        mSessions.remove(ByteBuffer.wrap(sessionId));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
            throw new IllegalArgumentException("Unknown key set id " + Arrays.toString(scope));
        }
        session(scope);
        byte[] data;
        if (PLAYREADY.equals(mScheme)) {
            String customData = optionalParameters == null ? null : optionalParameters.get("PRCustomData");
            data = playReadyChallenge(init, customData);
        } else {
            // Widevine requests here are readable text, not the binary request a real Widevine CDM
            // produces.
            data = ("license-request:" + mimeType + ":" + java.util.Base64.getEncoder().encodeToString(init))
                    .getBytes(StandardCharsets.UTF_8);
        }
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", data);
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        session(scope);
        throw new DeniedByServerException("The CDM stand-in cannot check a licence");
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        // Nothing adds to a session's map, so this copy is always empty, whereas a real CDM
        // reports its keys' status.
        return new HashMap<String, String>(session(sessionId));
    }

    @Implementation
    protected void removeKeys(byte[] sessionId) {
        session(sessionId).clear();
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        session(sessionId);
        throw new IllegalArgumentException("Unknown key set id " + Arrays.toString(keySetId));
    }

    @Implementation
    protected void close() {
        mSessions.clear();
    }

    @Implementation
    protected void release() {
        close();
    }

    private HashMap<String, String> session(byte[] sessionId) {
        HashMap<String, String> keys = sessionId == null ? null : mSessions.get(ByteBuffer.wrap(sessionId));
        if (keys == null) {
            throw new IllegalStateException("Session not opened");
        }
        return keys;
    }

    /**
     * A SOAP AcquireLicense request that carries the WRMHEADER of a PlayReady object (its XML in
     * UTF-16LE after 10 bytes) and the custom data.
     */
    static byte[] playReadyChallenge(byte[] playReadyObject, String customData) {
        String header = new String(playReadyObject, 10, playReadyObject.length - 10, StandardCharsets.UTF_16LE);
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<AcquireLicense xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge>"
                + "<Challenge><LA><ContentHeader>" + header + "</ContentHeader>"
                + (customData == null ? "" : "<CustomData>" + escape(customData) + "</CustomData>")
                + "</LA></Challenge></challenge></AcquireLicense></soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
