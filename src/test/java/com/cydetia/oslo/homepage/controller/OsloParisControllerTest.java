/*
 * Fetches the home page in both modes from the shared test server and checks that the mode in the
 * path reaches the page as its data-mode attribute, while an unknown mode answers 404.
 */
package com.cydetia.oslo.homepage.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;

/**
 * The home page at /oslo/fs and /oslo/rs opens /paris in that mode.
 */
class OsloParisControllerTest {

    @Test
    void opensTheHomePageInTheModeOfThePath() throws Exception {
        for (String mode : new String[] {"fs", "rs"}) {
            HttpURLConnection c = WebappServer.open("/oslo/" + mode);
            assertEquals(200, c.getResponseCode());
            String body = WebappServer.body(c);
            // The body is passed as the message, so a failure shows the page that came back.
            assertTrue(body.contains("data-mode=\"" + mode + "\""), body);
        }
        assertEquals(404, WebappServer.open("/oslo/xs").getResponseCode());
    }
}
