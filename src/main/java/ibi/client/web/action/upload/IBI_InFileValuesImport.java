/*
 * Builds a list of values from an uploaded file and hands it to the view in a bean, then forwards
 * to infile-values-import-results. The format form field selects the parser: pipe, tab or comma
 * separated text read in the language's upload encoding, an Excel workbook read from a chosen
 * column, or the plain-text parser for any other value. Any exception, from a missing upload to a
 * bad column index, is caught and stored as a localized action error, so the forward always
 * happens.
 */
package ibi.client.web.action.upload;

import com.cydetia.common.ApplicationValues;
import com.cydetia.webutil.IBIEncodingHelper;
import com.cydetia.webutil.IBILanguageHelper;

import ibi.client.web.action.forward.IBIForwardAction;
import ibi.client.web.beans.datasource.IBIDatasourceInfo;
import ibi.client.web.beans.datasource.IBI_InFileValuesParserBean;
import ibi.client.web.common.datasource.IBICSVDatasourceParser;
import ibi.client.web.common.datasource.IBIExcelSpreadsheetInFileParser;
import ibi.client.web.common.datasource.IBIFlatFileFormatInFileParser;
import ibi.client.web.common.util.IBIActionError;
import ibi.client.web.common.util.IBIMultipartRequestHandler;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * Imports the values of a list (for example the values of a filter) from an
 * uploaded file: the first column of a comma, tab or pipe separated file, one
 * column of an Excel worksheet, or the lines of a plain text file.
 */
public class IBI_InFileValuesImport extends IBI_FileUpload {

	/** Index (from 0) of the worksheet column that holds the values of an Excel workbook. */
	public static final String WORKSHEET_COLUMN_INDEX_PARAMETER_NAME = "IBI_WORKSHEET_COLUMN_INDEX";

	private static final String RESOURCE_BUNDLE_NAME = "ibi.intl.ibi-common-bundle";

	public void actionPerformed(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String language = IBILanguageHelper.getLanguage(request, ApplicationValues.getIBIInitParameter("default_language"));
		IBI_InFileValuesParserBean inFileValuesParserBean = new IBI_InFileValuesParserBean();
		inFileValuesParserBean.setLanguage(language);
		inFileValuesParserBean.setCssUrl(IBIMultipartRequestHandler.getParameter(getMultipartRequestItems(),
				IBI_DatasourceImport.IBI_CSS_URL_PARAMETER_NAME));
		try {
			FileItem item = getUploadSource();
			// Only a missing item is rejected; a zero-byte file passes on to the parser.
			if (item == null) {
				throw new Exception("No file uploaded");
			}
			// Name and size are stored before parsing so the view has them even when parsing
			// fails.
			IBIDatasourceInfo info = new IBIDatasourceInfo();
			info.setInputFileName(item.getName());
			info.setInputFileSize(item.getSize());
			inFileValuesParserBean.setInputInfo(info);

			// A missing or unknown format falls through to the plain-text parser in the last
			// branch.
			String format = IBIMultipartRequestHandler.getParameter(getMultipartRequestItems(),
					IBI_DatasourceImport.UPLOAD_SOURCE_FORMAT_PARAMETER_NAME);
			// Only the separated-value parsers use this encoding; the Excel and plain-text parsers
			// take just the stream.
			String uploadEncoding = IBIEncodingHelper.getUploadEncoding(language);
			Collection values;
			if (IBI_DatasourceImport.PIPE_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT.equals(format)) {
				values = new IBICSVDatasourceParser(item.getInputStream(), IBI_DatasourceImport.PIPE_DELIMITER, uploadEncoding).parseDatasource2();
			} else if (IBI_DatasourceImport.TAB_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT.equals(format)) {
				values = new IBICSVDatasourceParser(item.getInputStream(), IBI_DatasourceImport.TAB_DELIMITER, uploadEncoding).parseDatasource2();
			} else if (IBI_DatasourceImport.COMMA_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT.equals(format)) {
				values = new IBICSVDatasourceParser(item.getInputStream(), IBI_DatasourceImport.COMMA_DELIMITER, uploadEncoding).parseDatasource2();
			} else if (IBI_DatasourceImport.EXCEL_SPREADSHEET_UPLOAD_SOURCE_FORMAT.equals(format)) {
				IBIExcelSpreadsheetInFileParser parser = new IBIExcelSpreadsheetInFileParser(item.getInputStream());
				// The workbook type comes from the file name extension, compared
				// case-insensitively, so "Data.XLSX" selects xlsx.
				parser.setXlsx(item.getName().toLowerCase().endsWith(".xlsx"));
				String column = IBIMultipartRequestHandler.getParameter(getMultipartRequestItems(), WORKSHEET_COLUMN_INDEX_PARAMETER_NAME);
				// A blank or absent column keeps the parser's default column. A value such as
				// "abc", or one outside the short range such as "40000", makes parseShort throw,
				// and the catch below records it.
				if (column != null && column.trim().length() > 0) {
					parser.setCurrentWorksheetColumnIndex(Short.parseShort(column.trim()));
				}
				// Each parsed cell becomes its toString text, so numeric cells end up as strings
				// in the value list.
				values = new ArrayList();
				for (Object value : parser.parseDatasource()) {
					values.add(value.toString());
				}
				// The text and double lists are set only for Excel uploads; the other formats
				// leave them unset.
				inFileValuesParserBean.setTextList(parser.getTextList());
				inFileValuesParserBean.setDoubleList(parser.getDoubleList());
			} else {
				values = new IBIFlatFileFormatInFileParser(item.getInputStream()).parseDatasource();
			}
			// Reached only if parsing succeeded; after a failure the bean holds input info and an
			// error but no values.
			inFileValuesParserBean.setInFileValues(values);
		} catch (Exception e) {
			inFileValuesParserBean.setActionError(new IBIActionError(
					getLocalizedString(language, RESOURCE_BUNDLE_NAME, "common-import-page.unableToOpenFile", null), e));
		}
		request.setAttribute("inFileValuesParserBean", inFileValuesParserBean);
		IBIForwardAction forwardAction = new IBIForwardAction();
		forwardAction.setForwardMapping("infile-values-import-results");
		forwardAction.actionPerformed(request, response);
	}
}
