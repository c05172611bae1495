/*
 * Tests the failure paths of VOOSMPLicenseManager.VOLicRetrieverImpl: a refused connection, a SOAP
 * fault answered by LicenseServerStandIn, and fault bodies fed straight to its private
 * processErrorStream. Each case checks the error code and message the retriever then reports. The
 * network cases also check the files left in DrmLicMgrUtils.OUTPUT_DIR.
 */
package com.telvinex.OSMPLicenseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvinex.stubs.LicenseServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VOLicRetrieverImplTest {

    @Test
    public void connectionRefusedIsError1AndWritesTheErrorFiles() throws Exception {
        int port;
        // Binding port 0 takes a free port, and the try closes the socket at once, so nothing
        // listens there and the POST is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        VOOSMPLicenseManager.VOLicRetrieverImpl retriever = new VOOSMPLicenseManager.VOLicRetrieverImpl();
        retriever.setLA_URL("http://127.0.0.1:" + port + "/rightsmanager");
        assertNull(retriever.acquireLicense("header", "<challenge/>".getBytes()));
        assertEquals(1, retriever.getErrorCode());
        assertEquals("Failed to send HTTP POST request", retriever.getErrorMessage());
        // Both files land in the shared OUTPUT_DIR: the error text, and the challenge, which is
        // kept even though it never reached a server.
        File dir = new File((String) ReflectionHelpers.getStaticField(DrmLicMgrUtils.class, "OUTPUT_DIR"));
        assertTrue(new File(dir, "Error.txt").exists());
        assertTrue(new File(dir, "LicenseChallenge.txt").exists());
    }

    @Test
    public void serverFaultIsError2WithItsFaultString() throws Exception {
        try (LicenseServerStandIn server = new LicenseServerStandIn()) {
            VOOSMPLicenseManager.VOLicRetrieverImpl retriever = new VOOSMPLicenseManager.VOLicRetrieverImpl();
            retriever.setLA_URL(server.url());
            // The server answers 500 with a soap:Server fault. The retriever returns null, maps
            // that fault code to 2 and takes the message from faultstring.
            assertNull(retriever.acquireLicense("header", "<AcquireLicense/>".getBytes()));
            assertEquals(500, retriever.getHTTPStatusCode());
            assertEquals(2, retriever.getErrorCode());
            assertEquals("No licence: AcquireLicense refused", retriever.getErrorMessage());
            String dir = ReflectionHelpers.getStaticField(DrmLicMgrUtils.class, "OUTPUT_DIR");
            // The error body is saved as received in HTTPErrorStream.txt, so the full fault can be
            // read back.
            String body = new String(Files.readAllBytes(new File(dir, "HTTPErrorStream.txt").toPath()));
            assertTrue(body.contains("<faultcode>soap:Server</faultcode><faultstring>No licence: AcquireLicense refused</faultstring>"));
        }
    }

    /**
     * Calls the private processErrorStream by reflection on an in-memory body, so fault parsing is
     * checked without any connection.
     */
    private static VOOSMPLicenseManager.VOLicRetrieverImpl parseFault(String body) {
        VOOSMPLicenseManager.VOLicRetrieverImpl retriever = new VOOSMPLicenseManager.VOLicRetrieverImpl();
        ReflectionHelpers.callInstanceMethod(retriever, "processErrorStream",
                ClassParameter.from(InputStream.class, new ByteArrayInputStream(body.getBytes())));
        return retriever;
    }

    /**
     * text is spliced in raw after faultcode, so a case can leave out faultstring by passing an
     * empty string.
     */
    private static String fault(String code, String text) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode>" + text + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    @Test
    public void soapFaultParsing() {
        VOOSMPLicenseManager.VOLicRetrieverImpl client = parseFault(fault("soap:Client", "<faultstring>bad challenge</faultstring>"));
        assertEquals(3, client.getErrorCode());
        assertEquals("bad challenge", client.getErrorMessage());

        VOOSMPLicenseManager.VOLicRetrieverImpl unknown = parseFault(fault("s:Server", "<faultstring>x</faultstring>"));
        // Only the exact soap: prefix is recognised; any other prefix gives this code, and the
        // message quotes the fault code.
        assertEquals(268435456, unknown.getErrorCode());
        assertEquals("Unknown faultcode 's:Server'", unknown.getErrorMessage());

        // Three edge cases follow: a fault with no faultstring, XML with no faultcode, and a body
        // that is not XML at all, which leaves the message empty.
        assertEquals("faultstring is not available", parseFault(fault("soap:Server", "")).getErrorMessage());
        assertEquals("No faultcode", parseFault("<a/>").getErrorMessage());
        assertEquals("", parseFault("not xml").getErrorMessage());
    }
}
