/*
 * Checks DrmAdapter on both backends, with the expected return codes written into the assertions.
 * The MediaDrm backend (constructor flag true) is initialised with a scheme string and a DRM type
 * before the licence calls. A second test covers the offline key entry INFO in the
 * com.vo.apry.info preferences. The DrmManagerClient backend (flag false) runs the same calls
 * after getting a session id. A last test parses a protection header from Base64 text and from raw
 * bytes.
 */
package com.telvinex.OSMPLicenseManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.UnsupportedSchemeException;
import android.util.Base64;

import com.telvinex.OSMPLicenseManager.LicenseManagerInterface.DRM_TYPE;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrmAdapterTest {
    /**
     * CLEARKEY is the scheme the host is expected to reject at init.
     */
    private static final UUID PLAYREADY = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final UUID CLEARKEY = UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e");
    /**
     * The test expects the adapter to change a stored INFO value only when the value begins with
     * these eight bytes.
     */
    private static final byte[] MARKER = {0x0D, 0x0E, 0x0A, 0x0D, 0x0C, 0x0A, 0x0F, 0x0E};

    private final Context context = RuntimeEnvironment.getApplication();
    private final String header = PlayReadyObjects.base64("http://127.0.0.1:1/rightsmanager");

    /**
     * The preferences file whose INFO key the tests seed and then inspect.
     */
    private SharedPreferences store() {
        return context.getSharedPreferences("com.vo.apry.info", Context.MODE_PRIVATE);
    }

    /**
     * Stores Base64 of the marker followed by JSON that maps kid to the Base64 of the bytes {9,
     * 9}, that is "CQk="; commit writes synchronously, so the adapter sees the entry at once.
     */
    private void storeOfflineKey(byte[] marker, String kid) {
        byte[] json = ("{\"" + kid + "\":\"" + Base64.encodeToString(new byte[] {9, 9}, Base64.NO_WRAP) + "\"}").getBytes();
        byte[] value = new byte[marker.length + json.length];
        System.arraycopy(marker, 0, value, 0, marker.length);
        System.arraycopy(json, 0, value, marker.length, json.length);
        store().edit().putString("INFO", Base64.encodeToString(value, Base64.NO_WRAP)).commit();
    }

    @Test
    public void mediaDrmBackend() throws Exception {
        DrmAdapter adapter = new DrmAdapter(context, true);
        assertFalse(adapter.isCryptoSchemeSupported(PLAYREADY));
        // An unavailable scheme must surface as UnsupportedSchemeException from initDrmStack.
        try {
            adapter.initDrmStack(CLEARKEY.toString());
            fail("the device lacks ClearKey");
        } catch (UnsupportedSchemeException expected) {
        }
        assertNotNull(adapter.initDrmStack(PLAYREADY.toString()));
        adapter.setDrmScheme(DRM_TYPE.DRM_TYPE_PLAYREADY);
        assertTrue(adapter.isCryptoSchemeSupported(WIDEVINE));
        assertFalse(adapter.isCryptoSchemeSupported(UUID.randomUUID()));

        // Codes expected here: 1 from the rights check, -2000 for the unusable response and for
        // deleting by the sixteen-A header, and 0 for deleting by the real header.
        assertEquals(1, adapter.checkRightStatus(header));
        String challenge = new String(adapter.generateLicenseChallenge(header, "token-42"));
        assertTrue(challenge.contains("AcquireLicense") && challenge.contains("<CustomData>token-42</CustomData>"));
        assertEquals(-2000, adapter.processLicenseResponse("<licence/>"));
        assertEquals(0, adapter.getLicenseDetails(header).size());
        assertEquals(0, adapter.deleteLicense(header));
        assertEquals(-2000, adapter.deleteLicense("AAAAAAAAAAAAAAAA"));

        // deleteAllLicenses must remove the whole INFO entry, even one holding an unrelated kid.
        storeOfflineKey(MARKER, "other");
        assertEquals(0, adapter.deleteAllLicenses());
        assertFalse(store().contains("INFO"));

        // After closeSession, details come back as null rather than an empty result, yet uninit
        // still returns 0.
        adapter.closeSession();
        assertNull(adapter.getLicenseDetails(header));
        assertEquals(0, adapter.uninitDrmStack());
    }

    @Test
    public void offlineKeyStoreNeedsItsMarkerAndDropsKeysThatDoNotRestore() throws Exception {
        DrmAdapter adapter = new DrmAdapter(context, true);
        adapter.initDrmStack(PLAYREADY.toString());
        adapter.setDrmScheme(DRM_TYPE.DRM_TYPE_PLAYREADY);

        // An entry without the marker must stay byte for byte as it was.
        storeOfflineKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, PlayReadyObjects.KID);
        String unmarked = store().getString("INFO", null);
        assertEquals(1, adapter.checkRightStatus(header));
        assertEquals(unmarked, store().getString("INFO", null));

        // The CDM refuses to restore a key set id it never issued: the entry is removed.
        storeOfflineKey(MARKER, PlayReadyObjects.KID);
        assertEquals(1, adapter.checkRightStatus(header));
        // What remains is the marker followed by an empty JSON object, so only the kid's entry was
        // dropped.
        byte[] left = Base64.decode(store().getString("INFO", null), Base64.NO_WRAP);
        assertEquals("{}", new String(left, MARKER.length, left.length - MARKER.length));
        adapter.uninitDrmStack();

        // A released stack refuses without dropping the stored key.
        storeOfflineKey(MARKER, PlayReadyObjects.KID);
        String stored = store().getString("INFO", null);
        assertEquals(1, adapter.checkRightStatus(header));
        assertEquals(stored, store().getString("INFO", null));
    }

    @Test
    public void drmManagerClientBackend() {
        // With this backend, init must return a nonzero session id, and afterwards only PLAYREADY
        // is supported.
        DrmAdapter adapter = new DrmAdapter(context, false);
        assertFalse(adapter.isCryptoSchemeSupported(PLAYREADY));
        int session = adapter.initDrmStack();
        assertNotEquals(0, session);
        assertTrue(adapter.isCryptoSchemeSupported(PLAYREADY));
        assertFalse(adapter.isCryptoSchemeSupported(WIDEVINE));

        // Here the rights check gives 3, and the challenge must contain both the header's KID and
        // the custom data.
        assertEquals(3, adapter.checkRightStatus(header));
        String challenge = new String(adapter.generateLicenseChallenge(header, "token-42"));
        assertTrue(challenge.contains(PlayReadyObjects.KID) && challenge.contains("<CustomData>token-42</CustomData>"));
        assertEquals(-2000, adapter.processLicenseResponse("<licence/>"));
        assertEquals(0, adapter.getLicenseDetails(header).size());
        assertEquals(0, adapter.deleteLicense(header));
        assertEquals(0, adapter.deleteAllLicenses());
        adapter.closeSession();
        assertEquals(0, adapter.uninitDrmStack());
        assertNull(adapter.generateLicenseChallenge(header, null));
    }

    @Test
    public void protectionHeaderFromBase64AndFromRawBytes() {
        // DEFAULT Base64 wraps its output in lines, so this also checks that the header text is
        // read across line breaks.
        byte[] raw = PlayReadyObjects.raw("http://la.example/rightsmanager.asmx");
        DrmProtectionHeader fromBase64 = new DrmProtectionHeader(Base64.encodeToString(raw, Base64.DEFAULT));
        DrmProtectionHeader fromBytes = new DrmProtectionHeader(raw);
        for (DrmProtectionHeader h : new DrmProtectionHeader[] {fromBase64, fromBytes}) {
            assertTrue(h.isRead());
            assertEquals(PlayReadyObjects.KID, h.getKID());
            assertEquals(16, h.getKEYLEN());
            assertEquals("AESCTR", h.getALGID());
            assertEquals("http://la.example/rightsmanager.asmx", h.getLA_URL());
            // Both sources must yield the same swapped KID bytes.
            assertArrayEquals(new byte[] {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15}, h.getSwapKid());
        }
        // A truncated object leaves every field unset.
        byte[] cut = new byte[raw.length - 20];
        System.arraycopy(raw, 0, cut, 0, cut.length);
        DrmProtectionHeader truncated = new DrmProtectionHeader(Base64.encodeToString(cut, Base64.NO_WRAP));
        assertFalse(truncated.isRead());
        assertNull(truncated.getSwapKid());
    }
}
