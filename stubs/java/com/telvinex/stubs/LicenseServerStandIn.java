/*
 * Serves HTTP on the loopback address at a port the system picks, which url() reports, records
 * each request body in requests while synchronized on that list, and answers every request with a
 * refusal.
 */
package com.telvinex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the licence server (not part of this library), on 127.0.0.1 and a free port. Like
 * every licence-server stand-in it refuses all requests: a PlayReady SOAP request gets HTTP 500
 * with a SOAP fault (faultcode soap:Server) naming what was asked, a raw request gets HTTP 403.
 */
public class LicenseServerStandIn implements AutoCloseable {
    private static final Pattern KID = Pattern.compile("<KID>([^<]*)</KID>");

    private final HttpServer mServer;
    /** The bodies of the requests received, in order. */
    public final List<String> requests = new ArrayList<String>();

    public LicenseServerStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::refuse);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/rightsmanager";
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(body);
        }
        byte[] answer;
        if (exchange.getRequestHeaders().containsKey("SOAPAction") || body.contains("AcquireLicense")) {
            Matcher kid = KID.matcher(body);
            String asked = "AcquireLicense" + (kid.find() ? " for KID " + kid.group(1) : "");
            answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>No licence: " + asked
                    + " refused</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(500, answer.length);
        } else {
            answer = "licence refused".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
