/*
 * Posts XML layouts to RemoteValues in the IBIF_xml field and reads back the procedure it builds,
 * which is returned as the response body. Each layout kind maps to its own procedure: a
 * default_request becomes a TABLE request, a fex becomes an -INCLUDE, an embedded_request is
 * copied as is, and ActiveReportRun and ActiveReportJS get their own opening lines. Layouts with
 * unknown nodes, unsafe names or a wrong root fail with 500. post is static and is shared with
 * RemoteCallParmSaveTest.
 */
package com.cydetia.remotecall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** RemoteValues: an XML layout becomes the procedure that runs (the stand-in server sends it back). */
class RemoteCallRemoteValuesTest {

    /**
     * Names and values alternate and must come in pairs; an odd count makes the read of
     * namesAndValues[i + 1] fail. Each part is encoded as UTF-8 and the pairs are joined with "&".
     * The status is left for the caller to check.
     */
    static HttpURLConnection post(String path, String... namesAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = WebappServer.open(path);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String run(String xml) throws IOException {
        HttpURLConnection c = post("/RemoteValues", "IBIF_xml", xml, "COUNTRY", "ENGLAND");
        assertEquals(200, c.getResponseCode(), xml);
        return WebappServer.body(c);
    }

    /**
     * Wraps a request in the layout, page, pane and graphic elements that the servlet walks down
     * to find it.
     */
    private static String graphic(String request) {
        return "<layout><page><pane><graphic>" + request + "</graphic></pane></page></layout>";
    }

    @Test
    void layoutsOfEachKindRunAsTheirProcedure() throws IOException {
        // post is called directly here so the X-Frame-Options header can be checked as well as the
        // body.
        HttpURLConnection c = post("/RemoteValues", "IBIF_xml", graphic("<default_request datasource='car.mas' sumfield='SALES'"
                + " recordlimit='10'><by fld='COUNTRY'/><print fld='CAR'/><where fld='COUNTRY' amp='COUNTRY' logrelation='EQ'"
                + " addquote='1'/></default_request>"));
        String body = WebappServer.body(c);
        assertEquals("SAMEORIGIN", c.getHeaderField("X-Frame-Options"));
        assertTrue(body.contains("SET HTMLFORMTYPE=XML\n"), body);
        assertTrue(body.contains("-HTMLFORM BEGIN\n        <pane>\n-HTMLFORM END\n"), body);
        // datasource car.mas gives TABLE FILE car without the suffix, and sumfield SALES takes the
        // default FST. prefix. The where element with amp and addquote gives '&COUNTRY', and
        // recordlimit 10 becomes its own WHERE line before the XML hold.
        assertTrue(body.contains("TABLE FILE car\nSUM FST.SALES\nBY COUNTRY\nPRINT CAR\nWHERE COUNTRY EQ '&COUNTRY'\n"
                + "WHERE RECORDLIMIT EQ 10\nON TABLE PCHOLD FORMAT XML\nEND\n"), body);

        body = run(graphic("<fex name='IBFS:/WFC/Repository/Public/sales.fex'/>"));
        // A fex element becomes a single -INCLUDE of its name.
        assertTrue(body.contains("-INCLUDE IBFS:/WFC/Repository/Public/sales.fex\n"), body);

        body = run(graphic("<embedded_request><![CDATA[TABLE FILE CAR\nPRINT CAR\nEND]]></embedded_request>"));
        // CDATA text is copied unchanged after the -HTMLFORM END line.
        assertTrue(body.contains("<graphic>\n-HTMLFORM END\nTABLE FILE CAR\nPRINT CAR\nEND\n"), body);

        assertTrue(run("<ActiveReportRun><fex name='app/report.fex'/></ActiveReportRun>")
                .startsWith("SET AROUTPUT=DATALOOK\n-INCLUDE app/report.fex\n"));
        // The children of ActiveReportJS are ignored; only the fixed object line is written.
        assertTrue(run("<ActiveReportJS><ignored/></ActiveReportJS>").contains("!IBI.OBJ.ACTIVEREPORTJS;\n"));
    }

    @Test
    void procEntryRunsTheTemplateWithTheLayoutsValues() throws IOException {
        // The userValues name a template through PROC and set AGG to AVE, so SUM FST.SALES becomes
        // SUM AVE.SALES. BYS "COUNTRY CAR" splits into two BY lines. The substring drops graphic's
        // own "<layout>" so that userValues and page sit in one layout element.
        String body = run("<layout><userValues><v name='PROC' value='tpl.fex'/><v name='AGG' value='AVE'/>"
                + "<v name='BYS' value='COUNTRY CAR'/></userValues>" + graphic("<default_request datasource='CAR' sumfield='SALES'/>")
                        .substring("<layout>".length()));
        assertTrue(body.contains("TABLE FILE CAR\nSUM AVE.SALES\nBY COUNTRY\nBY CAR\nEND\n"), body);
    }

    @Test
    void nodesNamesAndRootsOutsideTheRulesAreRefused() throws IOException {
        // Each case breaks a different rule: an unknown script node, a fex name with a decoded
        // newline and -RUN, a report root, a sumfield with two fields, and a by field that
        // contains a newline.
        assertEquals(500, post("/RemoteValues", "IBIF_xml", graphic("<script>x</script>")).getResponseCode());
        assertEquals(500, post("/RemoteValues", "IBIF_xml", graphic("<fex name=\"a.fex&#10;-RUN\"/>")).getResponseCode());
        assertEquals(500, post("/RemoteValues", "IBIF_xml", "<report/>").getResponseCode());
        assertEquals(500, post("/RemoteValues", "IBIF_xml", graphic("<default_request datasource='car'"
                + " sumfield='SALES RETAIL_COST'/>")).getResponseCode());
        assertEquals(500, post("/RemoteValues", "IBIF_xml", graphic("<default_request datasource='car'>"
                + "<by fld=\"COUNTRY&#10;PRINT CAR\"/></default_request>")).getResponseCode());

        // isValidVarName is called on a fresh instance without the server: underscores and letters
        // pass, while a space or a quote is refused.
        RemoteValues servlet = new RemoteValues();
        assertTrue(servlet.isValidVarName("IBIC_server"));
        assertFalse(servlet.isValidVarName("a b"));
        assertFalse(servlet.isValidVarName("x\"y"));
    }
}
