/*
 * Requests wfconsolezip.jsp once without credentials, expecting 403, and once with Basic
 * credentials, expecting a zip download with a fixed attachment name. The stream is read to its
 * end, and only the text of systeminfo.xml under the zip's top folder is kept. Three entries of
 * that XML are then checked: the session cookie name, an unlicensed feature and the memory area.
 */
package com.cydetia.webapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.cydetia.testsupport.WebappServer;

/**
 * wfconsolezip.jsp: the log folder zipped with systeminfo.xml, for a user with the console authority.
 */
class WebappConsoleZipTest {

    @Test
    void signedInUserGetsTheLogZipOthersGet403() throws Exception {
        assertEquals(403, WebappServer.open("/wfconsolezip.jsp").getResponseCode());

        HttpURLConnection c = WebappServer.open("/wfconsolezip.jsp");
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, c.getResponseCode());
        assertEquals("application/zip", c.getContentType());
        assertEquals("attachment; filename=WebFOCUS_logs.zip", c.getHeaderField("Content-Disposition"));
        String info = null;
        try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
            // The loop runs to the end of the stream, so if systeminfo.xml appeared twice, info
            // would hold the last one. transferTo stops at the end of the current entry, not of
            // the whole zip.
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                if (e.getName().equals("WebFOCUS_logs/systeminfo.xml")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    info = out.toString(StandardCharsets.UTF_8);
                }
            }
        }
        assertNotNull(info, "systeminfo.xml in the zip");
        assertTrue(info.contains("<IBI_JSESSIONID_NAME>IBIWF_JSESSIONID</IBI_JSESSIONID_NAME>"), info);
        assertTrue(info.contains("<feature name=\"WFEXPRESS\" licensed=\"false\"/>"), info);
        assertTrue(info.contains("<area alt='' name=\"memory\">"), info);
    }
}
