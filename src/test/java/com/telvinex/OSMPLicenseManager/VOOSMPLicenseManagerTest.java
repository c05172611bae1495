/*
 * Drives VOOSMPLicenseManager under Robolectric, with its native library loaded from the directory
 * in the native.dir property. setUp makes a fresh manager and LicenseServerStandIn for each test.
 * open() gives the manager its preferences and binds an EngineStandIn to it. The engine then
 * reports protected content, so the manager fetches a licence through its own retriever or the
 * caller's. Results are read from the server's recorded requests, from ShadowLog and from the
 * private mState bits. tearDown closes, uninits, then stops the server.
 */
package com.telvinex.OSMPLicenseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telvinex.stubs.EngineStandIn;
import com.telvinex.stubs.LicenseServerStandIn;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VOOSMPLicenseManagerTest {
    private static final String NATIVE_DIR = System.getProperty("native.dir");
    /**
     * Bit values that the assertions OR together and compare with mState. Each is a distinct power
     * of two, so OPEN | FAILED = 10 cannot be confused with any other mix.
     */
    private static final long OPEN = 2, SUCCESS = 4, FAILED = 8, BUSY = 16, READY = 32, USER_ABORT = 64;

    private Context context;
    private LicenseServerStandIn server;
    private VOOSMPLicenseManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new LicenseServerStandIn();
        manager = VOOSMPLicenseManager.newLicenseManager(context, NATIVE_DIR);
    }

    @After
    public void tearDown() {
        manager.close();
        manager.uninit();
        server.close();
    }

    /**
     * Each call adds a fresh preference map and opens again. A null retriever leaves the manager
     * to post to server.url() itself, as the request counts below show.
     */
    private EngineStandIn open(int drmType, Object retriever) {
        HashMap<String, Object> pref = new HashMap<String, Object>();
        pref.put(DrmLicenseManager.DRM_TYPE, drmType);
        pref.put(DrmLicenseManager.LA_URL, server.url());
        pref.put(DrmLicenseManager.CUSTOM_DATA, "token-42");
        pref.put(DrmLicenseManager.LICENSE_RETRIEVER, retriever);
        manager.addPreference(pref);
        manager.open();
        return new EngineStandIn(manager);
    }

    private long state() {
        // mState is private, so reflection reads the current flags without changing them.
        return ReflectionHelpers.getField(manager, "mState");
    }

    /**
     * Matches any log message that contains text. Entries with a null message are skipped, and
     * entries stay until ShadowLog.clear().
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createsWithTheNativeLibraryOnly() {
        assertNotEquals(0, manager.getNativeContext());
        // An empty native directory gives null even though the library is already loaded at this
        // point.
        assertNull(VOOSMPLicenseManager.newLicenseManager(context, ""));
        // Clearing isJniLoaded forces a new load attempt, which fails for a path that doesn't
        // exist.
        ReflectionHelpers.setStaticField(VOOSMPLicenseManager.class, "isJniLoaded", false);
        assertNull(VOOSMPLicenseManager.newLicenseManager(context, "/nonexistent"));
        // manager is reassigned so that tearDown closes and uninits this instance.
        manager = VOOSMPLicenseManager.newLicenseManager(context, NATIVE_DIR);
        assertNotNull(manager);
        // Both newLicenseMangaer overloads hand back the instance just created rather than a new
        // one.
        assertSame(manager, VOOSMPLicenseManager.newLicenseMangaer(context));
        assertSame(manager, VOOSMPLicenseManager.newLicenseMangaer());
        // uninit drops the native context to 0.
        manager.uninit();
        assertEquals(0, manager.getNativeContext());
    }

    @Test
    public void playReadyAcquisitionIsRefusedByTheServerAndGivesNoInitData() {
        // With the PLAYREADY type chosen, the engine is told WIDEVINE_SYSTEM_ID is not supported.
        EngineStandIn engine = open(DrmLicenseManager.PLAYREADY, null);
        assertFalse(engine.isSupported(EngineStandIn.WIDEVINE_SYSTEM_ID));

        // false runs the acquisition synchronously, so the assertions below see its outcome at
        // once.
        engine.meetProtectedContent(EngineStandIn.PLAYREADY_SYSTEM_ID, PlayReadyObjects.base64(server.url()).getBytes(), false);

        assertEquals(1, server.requests.size());
        // The request carries the CUSTOM_DATA preference and the KID read from the header XML.
        assertTrue(server.requests.get(0).contains("<CustomData>token-42</CustomData>"));
        assertTrue(server.requests.get(0).contains(PlayReadyObjects.KID));
        // The server's refusal text reaches the log under the SERVER ERROR prefix.
        assertTrue(logged("SERVER ERROR : No licence: AcquireLicense for KID " + PlayReadyObjects.KID));
        assertNull(engine.drmInitData());
        // FAILED replaces BUSY while OPEN stays set.
        assertEquals(OPEN | FAILED, state());

        // Not stuck: the engine may try again, and the server is asked again.
        engine.meetProtectedContent(EngineStandIn.PLAYREADY_SYSTEM_ID, PlayReadyObjects.base64(server.url()).getBytes(), false);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void asyncAcquisitionReportsTheRefusal() throws Exception {
        EngineStandIn engine = open(DrmLicenseManager.PLAYREADY, null);
        // true makes the call return 0 straight away while the acquisition runs on.
        assertEquals(0, engine.meetProtectedContent(EngineStandIn.PLAYREADY_SYSTEM_ID,
                PlayReadyObjects.base64("http://unused").getBytes(), true));
        // Polls up to 500 times at 10 ms, about 5 s, until FAILED appears. The main looper is
        // idled each time so callbacks posted there run.
        for (int i = 0; i < 500 && (state() & FAILED) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(OPEN | FAILED, state());
        // The header names a different licence URL, yet the server still gets the one request, so
        // the LA_URL preference is what gets posted to.
        assertEquals(1, server.requests.size());
        assertNull(engine.drmInitData());
    }

    @Test
    public void reopenWithoutCloseDropsTheReleasedAdaptersScheme() {
        EngineStandIn engine = open(DrmLicenseManager.PLAYREADY, null);
        engine.meetProtectedContent(EngineStandIn.PLAYREADY_SYSTEM_ID, PlayReadyObjects.base64(server.url()).getBytes(), false);
        assertEquals(1, server.requests.size());

        // Opening again without close still gives a working setup: the new engine's content
        // reaches the server a second time.
        engine = open(DrmLicenseManager.PLAYREADY, null);
        engine.meetProtectedContent(EngineStandIn.PLAYREADY_SYSTEM_ID, PlayReadyObjects.base64(server.url()).getBytes(), false);
        assertEquals(2, server.requests.size());

        // Reopened as WIDEVINE, the manager no longer reports the earlier PLAYREADY scheme.
        engine = open(DrmLicenseManager.WIDEVINE, null);
        assertFalse(engine.isSupported(EngineStandIn.PLAYREADY_SYSTEM_ID));
    }

    @Test
    public void widevineRawRequestIsRefusedEvenAfterPlayReadyContent() {
        // PlayReady content first: its protection header must not outlive close().
        open(DrmLicenseManager.PLAYREADY, null).meetProtectedContent(EngineStandIn.PLAYREADY_SYSTEM_ID,
                PlayReadyObjects.base64(server.url()).getBytes(), false);
        // close ends the PLAYREADY session. Clearing the log keeps its SERVER ERROR line out of
        // the checks below.
        manager.close();
        ShadowLog.clear();

        EngineStandIn engine = open(DrmLicenseManager.WIDEVINE, null);
        assertFalse(engine.isSupported(EngineStandIn.PLAYREADY_SYSTEM_ID));
        assertTrue(engine.isSupported(EngineStandIn.WIDEVINE_SYSTEM_ID));

        // The content is just the bytes of a short Base64 string; only the request it triggers is
        // checked.
        engine.meetProtectedContent(EngineStandIn.WIDEVINE_SYSTEM_ID, "AAAAOHBzc2gAAAAA".getBytes(), false);

        // Request 0 is the PLAYREADY one from before close; request 1 is the raw post.
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(1).startsWith("license-request:video/mp4:"));
        assertFalse(logged("SERVER ERROR")); // a raw post, not a PlayReady SOAP request
        // The server refuses the raw post with 403. That shows up as a connection error, not as a
        // server fault.
        assertTrue(logged("HTTP CONNECTION ERROR : Server returned HTTP response code: 403"));
        assertNull(engine.drmInitData());
        assertEquals(OPEN | FAILED, state());
    }

    @Test
    public void rawRequestToAMalformedUrlIsAConnectionError() {
        HashMap<String, Object> pref = new HashMap<String, Object>();
        pref.put(DrmLicenseManager.DRM_TYPE, DrmLicenseManager.WIDEVINE);
        pref.put(DrmLicenseManager.LA_URL, "not a url");
        manager.addPreference(pref);
        manager.open();
        EngineStandIn engine = new EngineStandIn(manager);

        engine.meetProtectedContent(EngineStandIn.WIDEVINE_SYSTEM_ID, "AAAAOHBzc2gAAAAA".getBytes(), false);

        // The bad URL is quoted in the connection error, and the manager still ends as OPEN |
        // FAILED.
        assertTrue(logged("HTTP CONNECTION ERROR : Unable to create HTTP connection to not a url"));
        assertEquals(OPEN | FAILED, state());
    }

    @Test
    public void aSchemeThatFailedSetupIsNotSupportedWhenAskedAgain() {
        byte[] clearKey = {(byte) 0xe2, 0x71, (byte) 0x9d, 0x58, (byte) 0xa9, (byte) 0x85, (byte) 0xb3, (byte) 0xc9,
                0x78, 0x1a, (byte) 0xb0, 0x30, (byte) 0xaf, 0x78, (byte) 0xd3, 0x0e};
        // The flag is put back in finally because tearDown still uses this manager.
        ReflectionHelpers.setField(manager, "mIsUseMediaDrm", false); // the DrmManagerClient plug-in lacks ClearKey
        try {
            EngineStandIn engine = open(DrmLicenseManager.PLAYREADY, null);
            // Asked twice, the scheme stays unsupported. PLAYREADY is still supported afterwards,
            // so one failed setup does not spoil the others.
            assertFalse(engine.isSupported(clearKey));
            assertFalse(engine.isSupported(clearKey));
            assertTrue(engine.isSupported(EngineStandIn.PLAYREADY_SYSTEM_ID));
        } finally {
            ReflectionHelpers.setField(manager, "mIsUseMediaDrm", true);
        }
    }

    /**
     * A caller's retriever that waits for the test before it answers, with a response and a client
     * error.
     */
    static class WaitingRetriever implements LicenseRetriever {
        /**
         * called opens once acquireLicense has been entered. answer holds the call until the test
         * releases it, for at most 5 s.
         */
        final CountDownLatch called = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        /**
         * Records what the manager passed in, for comparison with the raw header bytes.
         */
        String header;

        public String acquireLicense(String protectionHeader, byte[] challenge) {
            header = protectionHeader;
            called.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then answers anyway.
                Thread.currentThread().interrupt();
            }
            // Returns a body while reporting status 400, error 3 and a message. The test expects
            // the manager to log that message as a CLIENT ERROR and to end FAILED.
            return "<licence/>";
        }

        public int getHTTPStatusCode() { return 400; }
        public int getErrorCode() { return 3; }
        public String getErrorMessage() { return "bad token"; }
    }

    @Test
    public void callersRetrieverIsUsedAndCloseAbortsARunningAcquisition() throws Exception {
        WaitingRetriever retriever = new WaitingRetriever();
        EngineStandIn engine = open(DrmLicenseManager.PLAYREADY, retriever);
        engine.meetProtectedContent(EngineStandIn.PLAYREADY_SYSTEM_ID, PlayReadyObjects.base64(server.url()).getBytes(), true);
        // Waiting on called ensures the acquisition is in progress before state is read.
        assertTrue(retriever.called.await(5, TimeUnit.SECONDS));
        assertEquals(OPEN | BUSY, state());

        // close while the retriever blocks leaves only USER_ABORT, dropping both OPEN and BUSY.
        manager.close();
        assertEquals(USER_ABORT, state());
        // Releasing the retriever lets the running acquisition finish. The loop then waits for
        // FAILED to join USER_ABORT.
        retriever.answer.countDown();
        for (int i = 0; i < 500 && (state() & FAILED) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(USER_ABORT | FAILED, state());
        // The retriever receives the Base64-decoded header bytes, built into a String with the
        // default charset.
        assertEquals(new String(PlayReadyObjects.raw(server.url())), retriever.header);
        assertTrue(logged("CLIENT ERROR : bad token"));
        // With a caller's retriever set, no request reaches the server.
        assertEquals(0, server.requests.size());

        // A close after it has ended leaves nothing but the abort mark.
        manager.close();
        assertEquals(USER_ABORT, state());
    }

    @Test
    public void stateFlagsClearWhatEachStepEnds() {
        // Each updateState call adds its bit and clears the bits of steps it ends. SUCCESS then
        // READY leave BUSY cleared. BUSY clears READY but keeps SUCCESS. FAILED clears SUCCESS and
        // BUSY. SUCCESS clears FAILED. USER_ABORT clears OPEN but keeps SUCCESS.
        manager.open();
        ReflectionHelpers.callInstanceMethod(manager, "updateState", ReflectionHelpers.ClassParameter.from(long.class, BUSY));
        assertEquals(OPEN | BUSY, state());
        ReflectionHelpers.callInstanceMethod(manager, "updateState", ReflectionHelpers.ClassParameter.from(long.class, SUCCESS));
        ReflectionHelpers.callInstanceMethod(manager, "updateState", ReflectionHelpers.ClassParameter.from(long.class, READY));
        assertEquals(OPEN | SUCCESS | READY, state());
        ReflectionHelpers.callInstanceMethod(manager, "updateState", ReflectionHelpers.ClassParameter.from(long.class, BUSY));
        assertEquals(OPEN | SUCCESS | BUSY, state());
        ReflectionHelpers.callInstanceMethod(manager, "updateState", ReflectionHelpers.ClassParameter.from(long.class, FAILED));
        assertEquals(OPEN | FAILED, state());
        ReflectionHelpers.callInstanceMethod(manager, "updateState", ReflectionHelpers.ClassParameter.from(long.class, SUCCESS));
        assertEquals(OPEN | SUCCESS, state());
        ReflectionHelpers.callInstanceMethod(manager, "updateState", ReflectionHelpers.ClassParameter.from(long.class, USER_ABORT));
        assertEquals(SUCCESS | USER_ABORT, state());
    }
}
