/*
 * Checks that the web console names its server from application values. By default the page names
 * EDASERVE, and SRV9 once the IBI_REPORT_SERVER system property is set. A node in the path takes
 * precedence, and the rest of the path is echoed. The property is global to the JVM, so finally
 * clears it.
 */
package com.cydetia.webapp.servlet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import org.junit.jupiter.api.Test;

class MonitorWebConsoleTest {

    @Test
    void theConsoleTakesItsSettingsFromApplicationValues() throws Exception {
        assertTrue(WebappServer.body(WebappServer.open("/webconsole/")).contains("Web Console of EDASERVE"));
        System.setProperty("IBI_REPORT_SERVER", "SRV9");
        try {
            String page = WebappServer.body(WebappServer.open("/webconsole/"));
            assertTrue(page.contains("Web Console of SRV9"), page);
            page = WebappServer.body(WebappServer.open("/webconsole/NODE2/ws/index.jsp"));
            assertTrue(page.contains("Web Console of NODE2</h1><p>GET ws/index.jsp"), page);
        } finally {
            System.clearProperty("IBI_REPORT_SERVER");
        }
    }
}
