/*
 * Calls the licence seat endpoints on the shared test server, where the licence server refuses
 * every call, and checks how each endpoint reports that refusal. Adding a seat answers 403 with
 * the refusal in a JSON body, removing or listing seats answers 500, and a missing parameter
 * answers 400 before any licence call is made.
 */
package com.cydetia.oslo.osloapi.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;

/**
 * Seats of licensed features: the licence stand-in refuses every call, and the answers are the
 * refusals the controller gives.
 */
class OsloLicenseControllerTest {

    /**
     * Only the method is set here. The request is sent when the caller first reads the response
     * code.
     */
    static HttpURLConnection call(String method, String path) throws Exception {
        HttpURLConnection c = WebappServer.open(path);
        c.setRequestMethod(method);
        return c;
    }

    @Test
    void addingASeatIsRefusedWithTheLicenceServersStatus() throws Exception {
        HttpURLConnection c = call("POST", "/oslo/license/addUser?user=jsmith&feature=WFDESIGNER");
        assertEquals(403, c.getResponseCode());
        String body = WebappServer.body(c);
        // The body carries both the status text and a message naming the feature and the user.
        assertTrue(body.contains("\"status\":\"403 FORBIDDEN\"") && body.contains("refused"), body);
        assertTrue(body.contains("WFDESIGNER for jsmith"), body);
    }

    @Test
    void removingAndListingSeatsFailWithTheRefusal() throws Exception {
        assertEquals(500, call("POST", "/oslo/license/deleteUser?user=jsmith&feature=WFDESIGNER").getResponseCode());
        assertEquals(500, call("GET", "/oslo/license/users?feature=WFDESIGNER").getResponseCode());
        // a missing parameter is not a licence call
        assertEquals(400, call("POST", "/oslo/license/addUser?user=jsmith").getResponseCode());
    }
}
