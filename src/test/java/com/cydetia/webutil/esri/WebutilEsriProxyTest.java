package com.cydetia.webutil.esri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ESRI proxy at /GisEsriProxy against a local ArcGIS server and OAuth token service.
 */
class WebutilEsriProxyTest {

    private static HttpServer peer;
    private static String arcgis;
    /** an ArcGIS address where no server listens */
    private static String down;
    /** token requests received (their bodies) */
    private static final List<String> tokenCalls = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startPeer() throws IOException {
        // One local server plays both the OAuth token service and the ArcGIS server.
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/sharing/rest/oauth2/token", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            tokenCalls.add(form);
            // The token names the client and the running count of token calls, e.g. "T-cid-3", so
            // every issued token differs.
            String id = form.replaceAll(".*client_id=([^&]*).*", "$1");
            // the token names the client and the call; expires_in is a number as ArcGIS sends it
            send(ex, 200, "application/json", "{\"access_token\":\"T-" + id + "-" + tokenCalls.size() + "\",\"expires_in\":7200}");
        });
        // The echo of method, URI and body lets the tests see exactly what the proxy sent on.
        peer.createContext("/arcgis/rest", ex -> send(ex, 200, "application/json", ex.getRequestMethod() + " "
                + ex.getRequestURI() + " body=" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        peer.start();
        arcgis = "http://127.0.0.1:" + peer.getAddress().getPort();
        // The port is closed again on leaving the block, leaving an address where connections are
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down = "http://127.0.0.1:" + closed.getLocalPort();
        }
        File conf = File.createTempFile("esriproxy", ".properties");
        conf.deleteOnExit();
        // Patterns: 1 secure with profile p1, 2 public with no profile, 3 a single path, 4 renewed
        // with profile p2, 5 the unreachable server. p2's threshold is far above the 7200 that the
        // token service returns, so each of its tokens is renewed. Only Content-Type is passed
        // back from the server's answer.
        Files.writeString(conf.toPath(), String.join("\n",
                "oauth.url=" + arcgis + "/sharing/rest",
                "headers.marshalled=Content-Type",
                "profile.p1.clientId=cid",
                "profile.p1.clientSecret=s1",
                "profile.p2.clientId=cid2",
                "profile.p2.clientSecret=s2",
                "profile.p2.tokenRefreshThreshold=999999999",
                "pattern.1.url=" + arcgis + "/arcgis/rest/services/secure/",
                "pattern.1.profile=p1",
                "pattern.2.url=" + arcgis + "/arcgis/rest/services/public/",
                "pattern.3.url=" + arcgis + "/arcgis/rest/info",
                "pattern.3.criteria=2",
                "pattern.4.url=" + arcgis + "/arcgis/rest/services/renew/",
                "pattern.4.profile=p2",
                "pattern.5.url=" + down + "/arcgis/rest/"));
        System.setProperty("IBI_GIS_ESRIPROXY_CONFIG", conf.getAbsolutePath());
        WFESRIGisService running = WFESRIGisService.getWFESRIGisService();
        if (running != null) {
            running.stopWFESRIGisService(); // the next request loads the settings above
        }
    }

    @AfterAll
    static void stopPeer() {
        peer.stop(0);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // Every answer carries a header that is not in headers.marshalled, to check that the proxy
        // drops it.
        ex.getResponseHeaders().set("X-Not-Marshalled", "x");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * The target URL follows the "?" as it is, without encoding.
     */
    private static HttpURLConnection get(String target) throws IOException {
        return WebappServer.open("/GisEsriProxy?" + target);
    }

    private static HttpURLConnection post(String target, String form) throws IOException {
        HttpURLConnection c = WebappServer.open("/GisEsriProxy?" + target);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing the body opens the connection; the request is sent when the response code is
        // read.
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    @Test
    void getAndPostAreRelayedWithTheProfileToken() throws IOException {
        HttpURLConnection c = get(arcgis + "/arcgis/rest/services/public/MapServer?f=json");
        assertEquals(200, c.getResponseCode());
        assertEquals("GET /arcgis/rest/services/public/MapServer?f=json body=", WebappServer.body(c));
        assertTrue(c.getContentType().startsWith("application/json"));
        assertEquals(null, c.getHeaderField("X-Not-Marshalled"));

        c = post(arcgis + "/arcgis/rest/services/secure/FeatureServer/0/query", "where=1%3D1&f=json");
        assertEquals(200, c.getResponseCode());
        String body = WebappServer.body(c);
        assertTrue(body.startsWith("POST /arcgis/rest/services/secure/FeatureServer/0/query?token=T-cid-"), body);
        assertTrue(body.contains("where=1%3D1") && body.contains("f=json"), body);
        // "client_id=cid&" tells p1's token call apart from p2's "cid2".
        String call = tokenCalls.stream().filter(t -> t.contains("client_id=cid&")).findFirst().orElse("");
        assertTrue(call.contains("client_secret=s1") && call.contains("grant_type=client_credentials")
                && call.contains("f=json"), call);
    }

    @Test
    void urlsNoPatternAllowsAreRefused() throws IOException {
        // A refused URL must not cause any token request (checked below).
        int calls = tokenCalls.size();
        assertEquals(403, get(arcgis + "/arcgis/admin/services").getResponseCode());
        // "contains" matches the text, but only at the pattern's host
        assertEquals(403, get("http://localhost:" + peer.getAddress().getPort() + "/x?u=" + arcgis + "/arcgis/rest/info")
                .getResponseCode());
        // POST to a path that no pattern lists is refused as well.
        HttpURLConnection c = WebappServer.open("/GisEsriProxy?" + arcgis + "/arcgis/rest/secret");
        c.setRequestMethod("POST");
        assertEquals(403, c.getResponseCode());
        assertEquals(calls, tokenCalls.size());
        // the proxy named inside its own query string is skipped
        c = get(WebappServer.CONTEXT + "/GisEsriProxy?" + arcgis + "/arcgis/rest/info");
        assertEquals("GET /arcgis/rest/info body=", WebappServer.body(c));
    }

    @Test
    void tokenIsFetchedOnceAndRenewedBelowTheThreshold() throws IOException {
        String secure = arcgis + "/arcgis/rest/services/secure/MapServer";
        String first = WebappServer.body(get(secure + "?f=json"));
        // Counted after the first token fetch, so later changes come only from renewals.
        int calls = tokenCalls.size();
        assertTrue(first.matches("GET /arcgis/rest/services/secure/MapServer\\?f=json&token=T-cid-\\d+ body="), first);
        // The cached token is reused: a second request gets the same body.
        assertEquals(first, WebappServer.body(get(secure + "?f=json")));
        // a client token goes through unaltered; without a profile the client form "url,token" gives it
        assertEquals("GET /arcgis/rest/services/secure/MapServer?token=mine body=", WebappServer.body(get(secure + "?token=mine")));
        assertEquals("GET /arcgis/rest/services/public/MapServer?f=json&token=mine body=",
                WebappServer.body(get(arcgis + "/arcgis/rest/services/public/MapServer?f=json,mine")));
        // Neither a client token nor the public pattern fetched a token.
        assertEquals(calls, tokenCalls.size());
        // profile p2 renews its token while it expires within the threshold: each request gets a new one
        String renew = arcgis + "/arcgis/rest/services/renew/MapServer";
        String a = WebappServer.body(get(renew));
        String b = WebappServer.body(get(renew));
        assertTrue(a.contains("?token=T-cid2-") && b.contains("?token=T-cid2-") && !a.equals(b), a + " / " + b);
        // Exactly one new token for each of the two renewed requests.
        assertEquals(calls + 2, tokenCalls.size());
    }

    @Test
    void failuresAreErrors() throws IOException {
        // the ArcGIS server does not answer
        assertEquals(502, get(down + "/arcgis/rest/services/x/MapServer?f=json").getResponseCode());
        assertEquals(502, post(down + "/arcgis/rest/services/x/FeatureServer/0/query", "f=json").getResponseCode());
        // the proxy has no settings file: it is not running
        String conf = System.getProperty("IBI_GIS_ESRIPROXY_CONFIG");
        // The service is stopped so that the next request loads settings from a path where no file
        // exists.
        WFESRIGisService.getWFESRIGisService().stopWFESRIGisService();
        System.setProperty("IBI_GIS_ESRIPROXY_CONFIG", conf + ".missing");
        try {
            assertEquals(500, get(arcgis + "/arcgis/rest/services/public/MapServer").getResponseCode());
            assertEquals(500, post(arcgis + "/arcgis/rest/services/public/FeatureServer/0/query", "f=json").getResponseCode());
        } finally {
            System.setProperty("IBI_GIS_ESRIPROXY_CONFIG", conf);
        }
    }
}
