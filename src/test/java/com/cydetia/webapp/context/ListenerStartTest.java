/*
 * Checks what the context listener sets up when the webapp starts from its web.xml. That covers
 * init parameters read through ApplicationValues, the license, seats and security strategies, the
 * validation controller, the report handler, a renamed HttpOnly session cookie and the SOAP
 * servlet mappings. A second test starts another webapp from the same files with SaaS licensing
 * switched on, sees the licence manager fail and the SaaS strategies installed, and then puts the
 * main webapp's static settings back.
 */
package com.cydetia.webapp.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

import com.cydetia.caster.ibfsprocessor.LibraryCompoundReportPresentation;
import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.IBFSSeats;
import com.cydetia.ibfs.services.IBFSHTTPService;
import com.cydetia.ibt.IBFSSeatsIBFS;
import com.cydetia.ibt.IBFSSeatsSaaS;
import com.cydetia.ibt.WFLicense;
import com.cydetia.ibt.WFLicenseIBFS;
import com.cydetia.ibt.WFLicenseSaaS;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.testsupport.WebappServer;
import com.cydetia.valuevalidation.util.IBFSHTTPServiceValidationControllerImpl;
import com.cydetia.webapp.security.util.WFManagedSecurityUtilsStrategy;

/**
 * The context listener's work, in the webapp started from its web.xml.
 */
class ListenerStartTest {

    /** answers with the repository session id and user that the security strategy sees */
    public static class WhoServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Creates the HTTP session first, so the response sets the session cookie and the
            // repository session id printed next can be compared with it.
            req.getSession(true);
            // Printed as sessionId|userId. Nobody signs in, so the user part is expected to be
            // null.
            resp.getWriter().print(WFNeutralSecurityUtils.getIBFSSessionId() + "|" + WFNeutralSecurityUtils.getUserId());
        }
    }

    @Test
    void listenerSetsStrategiesCookieAndSoapServlet() throws Exception {
        WebAppContext webapp = WebappServer.start();
        ServletContext context = webapp.getServletContext();

        // settings of web.xml, read through ApplicationValues; licensing off: the IBFS strategies
        assertEquals("IBIWF_JSESSIONID", ApplicationValues.getIBIInitParameter("IBI_JSESSIONID_NAME"));
        // assertSame requires the installed strategies to be the singleton instances themselves,
        // not copies.
        assertSame(WFLicenseIBFS.getInstance(), WFLicense.getLicenseStrategy());
        assertSame(IBFSSeatsIBFS.getInstance(), IBFSSeats.getSeatsStrategy());
        // If this attribute is absent, setting up the licence manager did not fail.
        assertNull(context.getAttribute(WFServletContextListener.WF_LICENSEMANAGER_INIT_FAILURE));
        assertTrue(WFNeutralSecurityUtils.getStrategy() instanceof WFManagedSecurityUtilsStrategy);
        assertTrue(IBFSHTTPService.getValidationController() instanceof IBFSHTTPServiceValidationControllerImpl);
        assertNotNull(LibraryCompoundReportPresentation.getHandler());

        // the session cookie is renamed and HttpOnly; the repository session is the HTTP session
        webapp.getServletHandler().addServletWithMapping(new ServletHolder(new WhoServlet()), "/listener-who");
        HttpURLConnection c = WebappServer.open("/listener-who");
        String body = WebappServer.body(c);
        String cookie = c.getHeaderField("Set-Cookie");
        assertTrue(cookie.startsWith("IBIWF_JSESSIONID="), cookie);
        assertTrue(cookie.contains("HttpOnly"), cookie);
        // The text before the bar is the id the security strategy reported, and the cookie value
        // must begin with it.
        String sessionId = body.substring(0, body.indexOf('|'));
        assertTrue(cookie.startsWith("IBIWF_JSESSIONID=" + sessionId), cookie + " / " + body);
        assertTrue(body.endsWith("|null"), body);

        // a SOAP stack is on the test class path: the SOAP servlet answers at /services/*
        assertTrue(context.getServletRegistration("AxisServlet").getMappings().containsAll(List.of("/services/*", "*.jws")));
        // No service is deployed under this name. The 404 carries the SOAP servlet's own message,
        // which shows the request reached that servlet.
        c = WebappServer.open("/services/ReportCaster");
        assertEquals(404, c.getResponseCode());
        assertTrue(WebappServer.body(c).contains("No SOAP service deployed at /ReportCaster"));
    }

    @Test
    void saasLicensingAsksTheLicenceServerWhichRefuses() throws Exception {
        ServletContext main = WebappServer.start().getServletContext();
        // Port 0 takes any free port. This separate server leaves the main webapp running.
        Server server = new Server(0);
        WebAppContext saas = new WebAppContext();
        saas.setContextPath("/ibi_apps");
        saas.setResourceBase(new File("src/main/webapp").getAbsolutePath());
        // Parent loader priority makes this webapp load classes from the test class path, so it
        // shares static state such as the license strategy with the main webapp. That is why the
        // finally block restores those statics.
        saas.setParentLoaderPriority(true);
        server.setHandler(saas);
        // Set before start so that the listener sees it while the context initializes.
        System.setProperty("IBI_SAAS_LICENSING", "true");
        try {
            server.start();
            // The licence failure is stored as a context attribute of the second webapp, and
            // server.start still returns normally.
            assertEquals("Failed to initialize the LicenseManager to LicenseSpring server",
                    saas.getServletContext().getAttribute(WFServletContextListener.WF_LICENSEMANAGER_INIT_FAILURE));
            assertSame(WFLicenseSaaS.getInstance(), WFLicense.getLicenseStrategy());
            assertSame(IBFSSeatsSaaS.getInstance(), IBFSSeats.getSeatsStrategy());
        } finally {
            System.clearProperty("IBI_SAAS_LICENSING");
            // stopping runs contextDestroyed
            server.stop();
            // the main webapp's settings and strategies again
            ApplicationValues.init(new WFServletContextValuesProvider(main));
            WFLicense.setLicenseStrategy(WFLicenseIBFS.getInstance());
            IBFSSeats.setSeatsStrategy(IBFSSeatsIBFS.getInstance());
        }
        // Checked after the finally block, to show that stop ran to completion.
        assertTrue(saas.isStopped());
    }
}
