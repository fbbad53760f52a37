package ibi.client.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;

class UploadLoginPagesTest {

    @Test
    void loginPageShowsTheManualSignOnOfTheRepository() throws Exception {
        HttpURLConnection c = WebappServer.open("/mr-login?IBIWF_language=fr");
        String body = WebappServer.body(c);
        assertEquals(200, c.getResponseCode(), body);
        assertTrue(body.contains("Sign in: mr-login"), body);
        assertTrue(body.contains("Language: fr"), body);
        assertTrue(body.contains("manualAuthentication=true"), body);
        assertTrue(body.contains("trustedAuthentication=false"), body);
        assertTrue(body.contains("name=\"WORP_NEW_PASS1\""), body);
    }

    @Test
    void i5RedirectFilterLetsRequestsPassWhileDb2WebQueryIsNotLicensed() throws Exception {
        HttpURLConnection c = WebappServer.open("/cm-login");
        String body = WebappServer.body(c);
        assertEquals(200, c.getResponseCode(), body);
        assertTrue(body.contains("Sign in: cm-login"), body);
    }
}
