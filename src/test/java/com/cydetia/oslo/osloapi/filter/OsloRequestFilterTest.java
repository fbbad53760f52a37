package com.cydetia.oslo.osloapi.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydetia.testsupport.WebappServer;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;

/**
 * /oslo/1.0/... goes on to the reporting server's console of the node named by IBIC_Server, else
 * of IBI_DEFAULT_SERVER (EDASERVE).
 */
class OsloRequestFilterTest {

    /**
     * Requires 200 and returns the body, so two equal answers show that both requests reached the
     * same console.
     */
    static String answer(String path) throws Exception {
        HttpURLConnection c = WebappServer.open(path);
        assertEquals(200, c.getResponseCode(), path);
        return WebappServer.body(c);
    }

    @Test
    void forwardsToTheConsoleOfTheNode() throws Exception {
        // An explicit IBIC_Server node and the default EDASERVE node are each compared with a
        // direct request to that node's console path.
        assertEquals(answer("/webconsole/iwaynode_NODE2/oslo/1.0/models/list"),
                answer("/oslo/1.0/models/list?IBIC_Server=NODE2"));
        assertEquals(answer("/webconsole/iwaynode_EDASERVE/oslo/1.0/models/list"), answer("/oslo/1.0/models/list"));
    }

    @Test
    void aNodeWithASlashIsABadRequest() throws Exception {
        assertEquals(400, WebappServer.open("/oslo/1.0/models?IBIC_Server=a/b").getResponseCode());
        // %5C is an encoded backslash, and it is refused just like a slash.
        assertEquals(400, WebappServer.open("/oslo/1.0/models?IBIC_Server=a%5Cb").getResponseCode());
    }
}
