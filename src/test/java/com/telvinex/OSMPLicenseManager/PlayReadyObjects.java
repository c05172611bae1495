/*
 * Builds the protection header that the licence tests hand to the engine, both as raw bytes and as
 * one Base64 line. The header is XML carrying KID and the given licence URL.
 */
package com.telvinex.OSMPLicenseManager;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Builds PlayReady objects (a WRMHEADER in UTF-16LE behind the object and record headers). */
final class PlayReadyObjects {
    /**
     * KID value placed in the header XML; tests look for this exact text in the request the server
     * records.
     */
    static final String KID = "AAECAwQFBgcICQoLDA0ODw==";

    static byte[] raw(String laUrl) {
        String xml = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\">"
                + "<DATA><PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>" + KID
                + "</KID><LA_URL>" + laUrl + "</LA_URL></DATA></WRMHEADER>";
        byte[] record = xml.getBytes(StandardCharsets.UTF_16LE);
        // Little-endian framing: a 4-byte total length, two 16-bit fields set to 1, a 16-bit
        // record length, then the record. An XML of n chars gives a 2n-byte record and a total of
        // 10 + 2n bytes.
        return ByteBuffer.allocate(10 + record.length).order(ByteOrder.LITTLE_ENDIAN).putInt(10 + record.length)
                .putShort((short) 1).putShort((short) 1).putShort((short) record.length).put(record).array();
    }

    static String base64(String laUrl) {
        // NO_WRAP keeps the encoding on a single line, so the bytes passed on hold no line breaks.
        return Base64.encodeToString(raw(laUrl), Base64.NO_WRAP);
    }
}
