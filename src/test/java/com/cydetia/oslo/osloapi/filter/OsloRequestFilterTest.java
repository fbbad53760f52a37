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

    @Test
    void aNodeWithASlashIsABadRequest() throws Exception {
        assertEquals(400, WebappServer.open("/oslo/1.0/models?IBIC_Server=a/b").getResponseCode());
        assertEquals(400, WebappServer.open("/oslo/1.0/models?IBIC_Server=a%5Cb").getResponseCode());
    }
}
