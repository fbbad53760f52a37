/*
 * Posts forms to the saved-parameters servlets through RemoteCallRemoteValuesTest.post and checks
 * what they produce. Version 1 of RemoteParmSave and SaveParmFile return a page to the browser,
 * while versions 2 and 3 write the page and a properties file under IBFSService's repository root
 * and answer "true". The version 2 test first writes parmsave_v2.htm and then posts again with
 * replace false to get the already-exists message, so those two steps must stay in that order.
 */
package com.cydetia.remotecall;

import static com.cydetia.remotecall.RemoteCallRemoteValuesTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.ibfs.IBFSService;
import com.cydetia.testsupport.WebappServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** RemoteParmSave (versions 1, 2, 3) and SaveParmFile: the saved-parameters pages. */
class RemoteCallParmSaveTest {

    /**
     * Error answers such as the already-exists message also come with 200, so callers check the
     * body text.
     */
    private static String ok(HttpURLConnection c) throws IOException {
        assertEquals(200, c.getResponseCode());
        return WebappServer.body(c);
    }

    @Test
    void version1PageRunsThroughTheServer() throws IOException {
        // Version 1 takes the IBICF_ prefix off: IBICF_COUNTRY becomes the pushed value
        // COUNTRY=GREAT%20BRITAIN, URL-encoded. IBIMR names become form fields instead of saved
        // values, and an unprefixed name like OTHER is left out.
        HttpURLConnection c = post("/RemoteParmSave", "IBICF_COUNTRY", "GREAT BRITAIN", "IBICF_IBIMR_fex", "app/r.fex",
                "IBICF_IBIMR_folder", "F1", "IBICF_IBIMR_domain", "D1", "OTHER", "1");
        String page = ok(c);
        assertTrue(c.getContentType().startsWith("text/html"));
        assertTrue(page.contains("window.opener.savedValues.push(\"COUNTRY=GREAT%20BRITAIN\");"), page);
        assertFalse(page.contains("push(\"IBIMR_fex") || page.contains("OTHER"), page);
        // The form posts back to WFServlet under the application's context path.
        assertTrue(page.contains("action=\"/ibi_apps/WFServlet\""), page);
        assertTrue(page.contains("name=\"IBIMR_fex\"  value=\"app/r.fex\""), page);
    }

    @Test
    void versions2And3StoreThePageInTheRepository() throws IOException {
        String path = "IBFS:/WFC/Repository/Public/parmsave_v2.htm";
        // Version 2 takes the ibilp_ prefix off CAR and, unlike version 1, also pushes unprefixed
        // names such as COUNTRY and X. IBFS_path is written as a hidden field.
        assertEquals("true", ok(post("/RemoteParmSave", "IBIversion", "2", "IBIIBFS_path", path, "IBIIBFS_desc", "My values",
                "IBIIBFS_replace", "true", "ibilp_CAR", "JAGUAR", "COUNTRY", "ENGLAND", "X", "1", "IBFS_path", "IBFS:/r.fex")));
        File file = new File(IBFSService.getRepositoryRoot(), "WFC/Repository/Public/parmsave_v2.htm");
        String page = Files.readString(file.toPath());
        assertTrue(page.contains("window.parent.opener.savedValues.push(\"CAR=JAGUAR\");"), page);
        assertTrue(page.contains("savedValues.push(\"COUNTRY=ENGLAND\");") && page.contains("savedValues.push(\"X=1\");"), page);
        assertTrue(page.contains("name=\"IBFS_path\" value=\"IBFS:/r.fex\""), page);
        // The properties file sits beside the page, with PROPERTIES_SUFFIX added to its name, and
        // records the tool and the IBIIBFS_desc text.
        String props = Files.readString(new File(file.getPath() + IBFSService.PROPERTIES_SUFFIX).toPath());
        assertTrue(props.contains("tool=saveparam") && props.contains("description=My values"), props);

        // Replace false on a path that already exists gives an error naming the path, and the
        // earlier page stays in place.
        String error = ok(post("/RemoteParmSave", "IBIversion", "2", "IBIIBFS_path", path, "IBIIBFS_replace", "false"));
        assertTrue(error.contains("Item already exists: " + path), error);

        // "%u00E9" in the path is decoded to "é", so the file is read back under that name as
        // UTF-8.
        assertEquals("true", ok(post("/RemoteParmSave", "IBIversion", "3", "IBIIBFS_path",
                "IBFS:/WFC/Repository/Public/parmsave_v3_%u00E9.htm", "IBIIBFS_replace", "true", "ibilp_CAR", "JAGUAR")));
        page = Files.readString(new File(IBFSService.getRepositoryRoot(), "WFC/Repository/Public/parmsave_v3_\u00e9.htm")
                .toPath(), StandardCharsets.UTF_8);
        assertTrue(page.contains("savedValues.push(\"CAR=JAGUAR\");"), page);
        // The version 3 page also stores the values in sessionStorage under keys that begin with
        // composerSaveParameters.
        assertTrue(page.contains("window.sessionStorage.setItem(\"composerSaveParameters\" + key"), page);
    }

    @Test
    void saveParmFileWritesTheValuesIntoTheCookie() throws IOException {
        // SaveParmFile builds script that appends "&COUNTRY=ENGLAND" to values and stores the
        // escaped result in the ibirls cookie. IBIMR_fex becomes a form field.
        String page = ok(post("/SaveParmFile", "IBICF_COUNTRY", "ENGLAND", "IBICF_IBIMR_fex", "app/r.fex", "OTHER", "1"));
        assertTrue(page.contains("values +=\"&COUNTRY=ENGLAND\";\n"), page);
        assertTrue(page.contains("var sCookie = \"ibirls=\" + escape(values);"), page);
        assertTrue(page.contains("<FORM name=temp method=get action=\"/ibi_apps/WFServlet\">"), page);
        assertTrue(page.contains("name=IBIMR_fex  value=\"app/r.fex\""), page);
    }
}
