/*
 * Reads an uploaded procedure file into a bean and forwards it to the fex-import-results mapping.
 * The language is resolved first so that an error message can be localized. Every failure,
 * including a missing upload, is caught and stored in the bean as an action error instead of being
 * thrown, so the forward always happens. The upload and the CSS URL are read from the multipart
 * items that the base class holds.
 */
package ibi.client.web.action.upload;

import com.cydetia.common.ApplicationValues;
import com.cydetia.webutil.IBILanguageHelper;

import ibi.client.web.action.forward.IBIForwardAction;
import ibi.client.web.beans.datasource.IBIDatasourceInfo;
import ibi.client.web.beans.datasource.IBI_InFileValuesParserBean;
import ibi.client.web.common.datasource.IBIFlatFileFormatInFileParser;
import ibi.client.web.common.util.IBIActionError;
import ibi.client.web.common.util.IBIMultipartRequestHandler;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * Imports a procedure (fex) from an uploaded file: its lines are handed to
 * the view, which puts them in the procedure editor.
 */
public class IBI_FexImport extends IBI_FileUpload {

	private static final String RESOURCE_BUNDLE_NAME = "ibi.intl.ibi-common-bundle";

	public void actionPerformed(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String language = IBILanguageHelper.getLanguage(request, ApplicationValues.getIBIInitParameter("default_language"));
		IBI_InFileValuesParserBean fexBean = new IBI_InFileValuesParserBean();
		fexBean.setLanguage(language);
		fexBean.setCssUrl(IBIMultipartRequestHandler.getParameter(getMultipartRequestItems(),
				IBI_DatasourceImport.IBI_CSS_URL_PARAMETER_NAME));
		try {
			FileItem item = getUploadSource();
			// A zero-byte file counts as no upload here, while IBI_InFileValuesImport accepts it.
			if (item == null || item.getSize() == 0) {
				throw new Exception("No procedure uploaded");
			}
			IBIDatasourceInfo info = new IBIDatasourceInfo();
			info.setInputFileName(item.getName());
			info.setInputFileSize(item.getSize());
			fexBean.setInputInfo(info);
			// The plain-text parser reads the stream without any format choice or encoding.
			fexBean.setInFileValues(new IBIFlatFileFormatInFileParser(item.getInputStream()).parseDatasource());
		} catch (Exception e) {
			// The original exception is kept with the localized message; for a missing file its
			// message is "No procedure uploaded".
			fexBean.setActionError(new IBIActionError(
					getLocalizedString(language, RESOURCE_BUNDLE_NAME, "common-import-page.unableToOpenFile", null), e));
		}
		// Uses the same attribute name as IBI_InFileValuesImport, and the bean is set whether
		// parsing succeeded or not.
		request.setAttribute("inFileValuesParserBean", fexBean);
		IBIForwardAction forwardAction = new IBIForwardAction();
		forwardAction.setForwardMapping("fex-import-results");
		forwardAction.actionPerformed(request, response);
	}
}
