/*
 * Gives the running webapp a TLS connector that requires client certificates, then checks
 * PKIFilter, which is switched on by the system property PKIFilter.enabled. With the filter on,
 * the remote user comes from the client certificate's CN, its full subject or its UPN, as
 * PKI_userid_source says. A plain-HTTP request without a certificate gets 403 unless PKI_allow_ip
 * lists the client address. tls runs once: it makes the server key, copies the client keystore
 * from a test resource and adds a servlet that prints the remote user, which withCertificate then
 * fetches over HTTPS. A separate test checks the sign rule of IBRequestWrapper.compareTo.
 */
package com.cydetia.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydetia.testsupport.WebappServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PKIFilter: the user id comes from the client certificate; without one, 403 unless the address is allowed. The
 * running webapp gets a TLS connector that asks for client certificates.
 */
class FiltersPKITest {

    /**
     * The password of both PKCS12 stores; the same text is given to keytool and to Jetty.
     */
    private static final char[] Pass = "secret".toCharArray();
    private static Path dir;
    private static int port;

    /**
     * Runs the keytool of the running JDK from java.home, so nothing depends on PATH; the key is
     * valid for 2 days, enough for one run.
     */
    private static void keytool(String alias, String dname, String store) throws Exception {
        // the server's key
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname,
                "-storetype", "PKCS12", "-keystore", dir.resolve(store).toString(), "-storepass", "secret")
                .inheritIO().start();
        // A nonzero exit code means the keystore was not made.
        assertEquals(0, p.waitFor());
    }

    @BeforeAll
    static void tls() throws Exception {
        // A new temporary folder on each run keeps the generated stores apart.
        dir = Files.createTempDirectory("filterstest-pki");
        keytool("server", "CN=localhost", "server.p12");
        // made with openssl: CN=alice, OU=Sales, O=Cydetia and the UPN alice@cydetia.com (an otherName)
        try (InputStream in = FiltersPKITest.class.getResourceAsStream("pki-client-alice.p12")) {
            // Jetty takes store paths, so the resource is copied to a file.
            Files.copy(in, dir.resolve("client.p12"));
        }
        Server server = WebappServer.start().getServer();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(dir.resolve("server.p12").toString());
        ssl.setKeyStorePassword("secret");
        // The client's own store serves as the trust store, so its certificate passes, and
        // setNeedClientAuth makes a handshake without a certificate fail.
        ssl.setTrustStorePath(dir.resolve("client.p12").toString());
        ssl.setTrustStorePassword("secret");
        ssl.setNeedClientAuth(true);
        HttpConfiguration config = new HttpConfiguration();
        config.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(config));
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // The server is already running, so the new connector has to be started on its own.
        connector.start();
        // The connector was given no port, so the port it bound is read back after the start.
        port = connector.getLocalPort();
        FiltersHttp.serve("/filterstest/user", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // String.valueOf prints "null" when no user is set.
                res.getWriter().write(String.valueOf(req.getRemoteUser()));
            }
        });
    }

    private static String withCertificate() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("client.p12").toFile())) {
            ks.load(in, Pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, Pass);
        // Accepts any server chain without checks, so the self-generated server certificate is
        // accepted; the hostname verifier below does the same for the host name.
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] {trustAll}, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + WebappServer.CONTEXT
                + "/filterstest/user").openConnection();
        c.setSSLSocketFactory(context.getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
        // Gives the status and the body joined by a space, e.g. "200 null" when no user is set.
        return c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void twoWrappersOrderOppositeWays() {
        // Both wrappers wrap proxies whose every method returns null.
        IBRequestWrapper a = new IBRequestWrapper(FiltersHttp.stub(HttpServletRequest.class));
        IBRequestWrapper b = new IBRequestWrapper(FiltersHttp.stub(HttpServletRequest.class));
        // Swapping the operands must flip the sign, and a wrapper compares equal to itself.
        assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));
        assertEquals(0, a.compareTo(a));
    }

    @Test
    void theUserIdComesFromTheClientCertificate() throws Exception {
        // The certificate is accepted but the filter is off, so no user is set.
        assertEquals("200 null", withCertificate());
        // The property is set while the webapp runs, so the filter reads its switch on each
        // request.
        System.setProperty("PKIFilter.enabled", "true");
        try {
            assertEquals("200 alice", withCertificate());
            System.setProperty("PKI_userid_source", "subject");
            // "subject" gives the whole subject name, in the order O, OU, CN.
            assertEquals("200 O=Cydetia, OU=Sales, CN=alice", withCertificate());
            System.setProperty("PKI_userid_source", "UPN");
            assertEquals("200 alice@cydetia.com", withCertificate());
            // WebappServer.open uses plain HTTP, so no certificate is sent.
            assertEquals(403, WebappServer.open("/filterstest/user").getResponseCode());
            System.setProperty("PKI_allow_ip", "10.0.0.1, 127.0.0.1");
            assertEquals("null", WebappServer.body(WebappServer.open("/filterstest/user")));
        } finally {
            System.clearProperty("PKIFilter.enabled");
            System.clearProperty("PKI_userid_source");
            System.clearProperty("PKI_allow_ip");
        }
        // With the switch cleared, a plain request passes again.
        assertEquals(200, WebappServer.open("/filterstest/user").getResponseCode());
    }
}
