/*
 * Starts the webapp once per JVM and gives tests URLs and connections to it. start is lazy and
 * synchronized: the first call builds Jetty with one loopback connector on a port the OS picks,
 * creates the context and registers a shutdown hook. Later calls return the same WebAppContext.
 * Since url calls start, open, post and every test using them can reach the server without
 * starting it first. The static fields server and webapp are the state that all tests in the JVM
 * share.
 */
package com.cydetia.testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;

/**
 * The webapp of src/main/webapp with the compiled classes, started once for the test run
 * in an embedded Jetty on a free port, at the context path /ibi_apps.
 */
public final class WebappServer {

    /**
     * url puts this between the port and the path, so test paths begin after it, for example
     * "/approot/...".
     */
    public static final String CONTEXT = "/ibi_apps";

    private static Server server;
    private static WebAppContext webapp;

    private WebappServer() {
    }

    public static synchronized WebAppContext start() {
        if (server == null) {
            try {
                // The code source of this class is its classes folder; resolveSibling("classes")
                // picks the folder named classes beside it, where the main classes are.
                Path classes = Paths.get(WebappServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .resolveSibling("classes");
                server = new Server();
                ServerConnector connector = new ServerConnector(server);
                connector.setHost("127.0.0.1");
                // Port 0 lets the OS choose a free port; url reads the real port from the
                // connector after start.
                connector.setPort(0);
                server.addConnector(connector);
                webapp = new WebAppContext();
                webapp.setContextPath(CONTEXT);
                webapp.setResourceBase(new File("src/main/webapp").getAbsolutePath());
                // Parent-first loading takes classes from the test classpath, so tests and webapp
                // share singletons such as IbiHtmlMimeTypes, which StaticContentServerTest changes
                // from outside the server.
                webapp.setParentLoaderPriority(true);
                // Limits the container jars Jetty scans to those whose file names contain jstl,
                // taglibs, jsp or apache-jsp.
                webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                        ".*/[^/]*(jstl|taglibs|jsp|apache-jsp)[^/]*\\.jar$");
                // the compiled classes stand in for WEB-INF/classes: scanned for annotations
                webapp.getMetaData().setWebInfClassesResources(List.of(Resource.newResource(classes.toFile())));
                // Sets the classes resource again after the base preConfigure has run, so the
                // later scanning steps see this folder whatever preConfigure left in the metadata.
                webapp.addConfiguration(new WebInfConfiguration() {
                    @Override
                    public void preConfigure(WebAppContext context) throws Exception {
                        super.preConfigure(context);
                        context.getMetaData().setWebInfClassesResources(List.of(Resource.newResource(classes.toFile())));
                    }
                });
                server.setHandler(webapp);
                server.start();
                // No test calls stop; the hook stops the server when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(WebappServer::stop));
            } catch (Exception e) {
                // Wrapping the failure unchecked lets callers use start and url without declaring
                // a checked exception.
                throw new IllegalStateException("the webapp did not start", e);
            }
        }
        return webapp;
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                // stopping at the end of the run
            }
        }
    }

    public static String url(String path) {
        start();
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT + path;
    }

    public static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        // Redirects are not followed, so tests see any 3xx status themselves.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    public static HttpURLConnection post(String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = open(path);
        c.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream; the request goes out when the caller asks
        // for the status, not here.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    public static String body(HttpURLConnection c) throws IOException {
        // For a status of 400 or more, getInputStream throws, so the error stream is read; it is
        // null when there is no body, which gives "".
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
