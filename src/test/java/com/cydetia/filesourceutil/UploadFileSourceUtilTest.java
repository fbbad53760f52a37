/*
 * Checks the upload parsers. The delimited-text parser answers an array of field metadata first
 * and then the data rows. Two worksheet parsers read workbooks built in memory with Apache POI.
 * They show that a missing cell becomes "", that a formula cell gives its cached result, and that
 * a number with text style keeps its plain digits.
 */
package com.cydetia.filesourceutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibi.client.web.common.datasource.IBI_DatasourceMFDFieldMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class UploadFileSourceUtilTest {

    @Test
    void delimitedFileGivesFieldMetadataThatTheWebRowsShare() throws Exception {
        IBICSVDataFileParser parser = new IBICSVDataFileParser(bytes("CITY|SALES\nRome|12.5\nOslo|7\n"), '|', "UTF-8");
        parser.setFieldNamesOnFirstRow(true);
        // The results are copied into a list so they can be read by index.
        List<Object[]> rows = new ArrayList<>(parser.parseDatasource());
        // Element 0 is the metadata array, cast from Object[]; the later elements are data rows.
        IBI_DatasourceMFDFieldMetadata[] fields = (IBI_DatasourceMFDFieldMetadata[]) rows.get(0);
        assertEquals("CITY", fields[0].getFieldName());
        // A text column such as CITY gets the format A50.
        assertEquals("A50", fields[0].getFieldFormat());
        // The values 12.5 and 7 make SALES numeric.
        assertTrue(fields[1].isNumeric());
        // 3 = the metadata plus two data rows; the header line is not returned as a row.
        assertEquals(3, rows.size());

        IBICSVDataFileParser bad = new IBICSVDataFileParser(bytes("A,B\n1,2\n3\n"), ',', "UTF-8");
        Exception e = assertThrows(Exception.class, bad::parseDatasource);
        assertTrue(e.getMessage().startsWith("Line# 3 has wrong number of columns"), e.getMessage());
    }

    @Test
    void worksheetColumnWithGapsGivesEmptyValues() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("north");
            // Row 1 has a cell only in column 1, which leaves a gap in column 0.
            XSSFRow row = sheet.createRow(1);
            row.createCell(1).setCellValue("other column");
            sheet.createRow(2).createCell(0).setCellValue(42);
            sheet.createRow(3).createCell(0).setCellFormula("6*7");
            // Setting a value on a formula cell stores the formula's cached result, 42, which the
            // parser reports.
            sheet.getRow(3).getCell(0).setCellValue(42);
            workbook.write(out);
        }
        IBIExcelSpreadsheetFileParser parser = new IBIExcelSpreadsheetFileParser(new ByteArrayInputStream(out.toByteArray()));
        // The workbook was written as XSSF (.xlsx), so the parser is told to read that format.
        parser.setXlsx(true);
        List<String> values = new ArrayList<>();
        for (Object value : parser.parseDatasource()) {
            values.add(value.toString());
        }
        assertEquals("north", values.get(0));
        assertEquals("", values.get(1));
        // One entry per row of column 0: the gap gives "", and both the number and the formula
        // give "42", not "42.0".
        assertEquals(List.of("north", "", "42", "42"), parser.getTextList());
    }

    @Test
    void worksheetGivesFormulaResultsAndTextNumbersInTheirDigits() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFCellStyle text = workbook.createCellStyle();
            // "@" is the text data format, given to the number cell below.
            text.setDataFormat(workbook.createDataFormat().getFormat("@"));
            XSSFRow row = workbook.createSheet().createRow(0);
            row.createCell(0).setCellFormula("2*10");
            row.getCell(0).setCellValue(20);
            row.createCell(1).setCellValue(1234567890);
            row.getCell(1).setCellStyle(text);
            workbook.write(out);
        }
        IBIExcelSpreadsheetParser parser = new IBIExcelSpreadsheetParser(new ByteArrayInputStream(out.toByteArray()));
        parser.setExtended(true);
        List<Object[]> rows = new ArrayList<>(parser.parseDatasource());
        // The formula gives its cached 20, and 1234567890 comes out in full digits, not in
        // exponent form.
        assertEquals(List.of("20", "1234567890"), List.of(rows.get(1)));
    }

    private static ByteArrayInputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
