/*
 * Round-trips a one-sheet workbook through two servlets of the running webapp. It builds an xlsx
 * in memory with POI and posts its bytes to /ExcelUnzipServlet, then checks the MIME text that
 * comes back. It posts that same text, as the form field MIME, to /ExcelZipServlet and reads the
 * zip answer back into a workbook. The second request's body is the first response unchanged, so
 * the cell values checked at the end have passed through both conversions.
 */
package com.cydetia.srv.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** ExcelUnzipServlet and ExcelZipServlet: an xlsx file becomes the MIME text document and back again. */
class ExcelZipUnzipTest {

    @Test
    void anXlsxBecomesTheMimeDocumentAndBackAgain() throws IOException {
        // The workbook goes to a byte array, not a file, because the servlet receives it as the
        // raw request body.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Row row = wb.createSheet("Sales").createRow(0);
            // The three cells hold a non-ASCII Latin string, a number, and a character outside the
            // Basic Multilingual Plane, which Java writes as a surrogate pair.
            row.createCell(0).setCellValue("Gr\u00f6\u00dfe");
            row.createCell(1).setCellValue(42);
            row.createCell(2).setCellValue("smile \uD83D\uDE00");
            wb.write(xlsx);
        }

        HttpURLConnection c = WebappServer.post("/ExcelUnzipServlet", "application/octet-stream", xlsx.toByteArray());
        assertEquals(200, c.getResponseCode());
        String mime = WebappServer.body(c);
        // The header lines must open the text in exactly this order, with LF line ends and this
        // boundary, or startsWith fails.
        assertTrue(mime.startsWith("MIME-Version: 1.0\nX-Document-Type: Worksheet\n"
                + "Content-Type: multipart/related; boundary=\"====Boundary====\"\n"), mime);
        assertTrue(mime.contains("Content-Location: xl/worksheets/sheet1.xml\n"), mime);
        // Non-ASCII characters come back as hexadecimal character references with four upper-case
        // digits.
        assertTrue(mime.contains("Gr&#x00F6;&#x00DF;e"), mime);
        // The surrogate pair becomes one reference to its code point, U+1F600, not two references
        // to its halves.
        assertTrue(mime.contains("smile &#x1F600;"), mime);
        assertTrue(mime.endsWith("--====Boundary====--\n"), mime);

        // The text is URL-encoded as UTF-8 so that its newlines, quotes and the ampersands of its
        // character references arrive as one form value.
        c = WebappServer.post("/ExcelZipServlet", "application/x-www-form-urlencoded",
                ("MIME=" + URLEncoder.encode(mime, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        assertEquals("application/zip", c.getContentType());
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(c.getInputStream().readAllBytes()))) {
            Sheet sheet = wb.getSheet("Sales");
            assertEquals("Gr\u00f6\u00dfe", sheet.getRow(0).getCell(0).getStringCellValue());
            // Numeric cells always read back as double, so the int 42 is widened to 42.0 for the
            // comparison.
            assertEquals(42, sheet.getRow(0).getCell(1).getNumericCellValue());
            assertEquals("smile \uD83D\uDE00", sheet.getRow(0).getCell(2).getStringCellValue());
        }
    }
}
