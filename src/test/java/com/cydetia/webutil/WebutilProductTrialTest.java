package com.cydetia.webutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;

import com.cydetia.testsupport.WebappServer;

/**
 * The trial offer page and its "don't show again" switch, kept in trial.properties.
 */
class WebutilProductTrialTest {

    @Test
    void offerShownUntilDontShowAgainThenBackAfterUndo() throws Exception {
        // undo: N written back, the offer shown (whatever an earlier run left)
        HttpURLConnection c = WebappServer.open("/logon/trial.undo");
        assertEquals(200, c.getResponseCode());
        String page = WebappServer.body(c);
        assertTrue(page.contains("<span id=\"cloudProvider\">Example Cloud</span>"), page);
        // The offer links back to the webapp itself.
        assertTrue(page.contains("href=\"http://127.0.0.1:8080/ibi_apps/\""), page);

        c = WebappServer.open("/logon/trial");
        assertEquals(200, c.getResponseCode());
        assertTrue(WebappServer.body(c).contains("Example Cloud"));

        // don't show again: Y written back, redirect to the context root; the offer is no longer shown
        c = WebappServer.open("/logon/trial.do");
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location").endsWith("/ibi_apps"), c.getHeaderField("Location"));
        c = WebappServer.open("/logon/trial");
        // Once "don't show again" is set, the trial page redirects instead of showing the offer.
        assertEquals(302, c.getResponseCode());

        // Ending with undo leaves N in trial.properties, so the next run starts with the offer
        // shown.
        c = WebappServer.open("/logon/trial.undo");
        assertEquals(200, c.getResponseCode());
        c = WebappServer.open("/logon/trial");
        assertEquals(200, c.getResponseCode());
    }
}
