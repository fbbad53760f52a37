/*
 * Handles a multipart upload of a data source file and prepares the import results page. Form
 * fields are copied into a parser bean. The first file item named IBI_UPLOAD_SOURCE is then parsed
 * by the chosen format into rows, an application folder list is gathered and sorted, and a master
 * file name is derived from the uploaded file's name. Any exception during this work becomes a
 * localized error on the bean rather than being thrown, and the bean is always stored in the
 * request under "datasourceParserBean" before forwarding to the "datasource-import-results"
 * mapping.
 */
package ibi.client.web.action.upload;

import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.IBICommonUtilities;

import ibi.client.web.action.forward.IBIForwardAction;
import ibi.client.web.beans.datasource.IBIDatasourceAccessFileData;
import ibi.client.web.beans.datasource.IBIDatasourceInfo;
import ibi.client.web.beans.datasource.IBIDatasourceSelectionCriteria;
import ibi.client.web.beans.datasource.IBI_DatasourceParserBean;
import ibi.client.web.beans.datasource.IBI_InvalidNumberOfColumnsException;
import ibi.client.web.common.datasource.IBICSVDatasourceParser;
import ibi.client.web.common.datasource.IBIExcelSpreadsheetParser;
import ibi.client.web.common.datasource.IBI_DatasourceConstants;
import ibi.client.web.common.util.IBIActionError;
import com.cydetia.webutil.IBIEncodingHelper;
import ibi.client.web.common.util.IBIMultipartRequestHandler;
import ibi.webfoc.WFCookie;
import ibi.webfoc.wfappsvc.WFAPPRepository;
import ibi.webfoc.wfappsvc.WFAPPSession;
import ibi.webfoc.wfrsactions.WFRSActions;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFFolderObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class IBI_DatasourceImport extends IBI_FileUpload {

	public static final String UPLOAD_SOURCE_FORMAT_PARAMETER_NAME
			= "IBI_UPLOAD_SOURCE_FORMAT";
	public static final String PIPE_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT
			= "PIPE_SEPARATED_VALUES";
	public static final char PIPE_DELIMITER = '|';
	public static final String TAB_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT 
			= "TAB_SEPARATED_VALUES";
	public static final char TAB_DELIMITER = '\t';
	public static final String COMMA_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT 
			= "COMMA_SEPARATED_VALUES";
	public static final char COMMA_DELIMITER = ',';
	public static final String EXCEL_COMMA_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT 
			= "EXCEL_COMMA_SEPARATED_VALUES";
	public static final String EXCEL_SPREADSHEET_UPLOAD_SOURCE_FORMAT 
			= "EXCEL_SPREADSHEET";
	public static final String XML_UPLOAD_SOURCE_FORMAT 
			= "XML";
	public static final String FIELD_NAMES_OPTION_PARAMETER_NAME
			= "IBI_FIELD_NAMES_OPTION";
	public static final String FIELD_NAMES_ON_FIRST_ROW_OPTION
			= "FIELD_NAMES_ON_FIRST_ROW";
	public static final String AUTO_GENERATE_FIELD_NAMES_OPTION
			= "AUTO_GENERATE_FIELD_NAMES";
	public static final String IBIMR_DOMAIN_PARAMETER_NAME
			= "IBIMR_domain";
	public static final String IBIMR_FOLDER_PARAMETER_NAME
			= "IBIMR_folder";
	public static final String IBI_CSS_URL_PARAMETER_NAME
			= "IBI_css_url";
	public static final String IBIC_SERVER_PARAMETER_NAME
			= "IBIC_server";
	public static final String IBI_APP_NAME_PARAMETER_NAME
			= "IBI_app_name";
	public static final char RETURN_CARRIAGE = '\r';
	
    /**
     * Must be set before actionPerformed, since it backs both the local repository session and the
     * cookie-to-variable copy used for the IBFS listing.
     */
    private WFContext context;
    
    /**
     * Chooses the upload text encoding and the locale of error messages.
     */
    private String language;
    
    /**
     * Bundle holding the localized import-page error messages.
     */
    private final String RESOURCE_BUNDLE_NAME = "ibi.intl.ibi-common-bundle";
    
    public String getLanguage(){
        return this.language;
    }
    
    public void setLanguage(String language){
        this.language = language;
    }
     
    public WFContext getWFContext() {
        return this.context;
    }
    
    public void setWFContext(WFContext context) {
        this.context = context;
    }
    
	public void actionPerformed(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException
	{
		IBI_DatasourceParserBean datasourceParserBean =
				new IBI_DatasourceParserBean();
		datasourceParserBean.setDomainHREF(
				IBIMultipartRequestHandler.getParameter(
						getMultipartRequestItems(), IBIMR_DOMAIN_PARAMETER_NAME));
		datasourceParserBean.setFolderHREF(
				IBIMultipartRequestHandler.getParameter(
						getMultipartRequestItems(), IBIMR_FOLDER_PARAMETER_NAME));
		datasourceParserBean.setEdaNode(
				IBIMultipartRequestHandler.getParameter(
						getMultipartRequestItems(), IBIC_SERVER_PARAMETER_NAME));
		datasourceParserBean.setAppName(
				IBIMultipartRequestHandler.getParameter(
						getMultipartRequestItems(), IBI_APP_NAME_PARAMETER_NAME));
		datasourceParserBean.setCssUrl(
				IBIMultipartRequestHandler.getParameter(
						getMultipartRequestItems(), IBI_CSS_URL_PARAMETER_NAME));
		
		// Only the exact value FIELD_NAMES_ON_FIRST_ROW turns this on; a missing parameter or
		// AUTO_GENERATE_FIELD_NAMES leaves it false.
		boolean fieldNamesOnFirstRow = false;
		String fieldNamesOpt = IBIMultipartRequestHandler.getParameter(
				getMultipartRequestItems(), FIELD_NAMES_OPTION_PARAMETER_NAME);
		if (FIELD_NAMES_ON_FIRST_ROW_OPTION.equals(fieldNamesOpt)) {
			fieldNamesOnFirstRow = true;
		}
		// The encoding is passed only to the delimited-text parsers; the spreadsheet parser reads
		// the raw stream.
		String uploadEncoding = IBIEncodingHelper.getUploadEncoding(getLanguage());
		
		IBIDatasourceAccessFileData datasourceAccessFileData =
			new IBIDatasourceAccessFileData();
				
			try {
				FileItem item;
				Iterator<FileItem> itr = getMultipartRequestItems().iterator();
				// The break at the end of the matching branch means only the first
				// IBI_UPLOAD_SOURCE file item is processed; with none, the bean has no rows or
				// input info but is still forwarded.
				while (itr.hasNext()) {
					item = itr.next();
					if (!item.isFormField() 
							&& item.getFieldName().equals(
							"IBI_UPLOAD_SOURCE")) {
						IBIDatasourceInfo info = new IBIDatasourceInfo();
						info.setInputFileName(item.getName());
						info.setInputFileSize(item.getSize());
						datasourceParserBean.setInputInfo(info);
						
						final String format = IBIMultipartRequestHandler.getParameter(
							getMultipartRequestItems(), UPLOAD_SOURCE_FORMAT_PARAMETER_NAME);
						
						IBIDatasourceSelectionCriteria selectionCriteria =
							new IBIDatasourceSelectionCriteria();
						selectionCriteria.setInputFileName(item.getName());
						selectionCriteria.setInputFileFormat(format);
						selectionCriteria.setFieldNamesOnFirstRow(fieldNamesOnFirstRow);
						datasourceParserBean.setSelectionCriteria(selectionCriteria);
						
						Collection<Object[]> rows = null;
						// Format names are compared exactly and case-sensitively; an unrecognised
						// format matches no branch and leaves rows null.
						if (format.equals(
								PIPE_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT)) {
							IBICSVDatasourceParser parser =
								new IBICSVDatasourceParser(item.getInputStream(), PIPE_DELIMITER, uploadEncoding);
							parser.setFieldNamesOnFirstRow(fieldNamesOnFirstRow);
							rows = parser.parseDatasource();
						} else if (format.equals(
								TAB_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT)) {
							IBICSVDatasourceParser parser =
								new IBICSVDatasourceParser(item.getInputStream(), TAB_DELIMITER, uploadEncoding);
							parser.setFieldNamesOnFirstRow(fieldNamesOnFirstRow);
							rows = parser.parseDatasource();
						} else if (format.equals(
								COMMA_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT)) {
							IBICSVDatasourceParser parser =
								new IBICSVDatasourceParser(item.getInputStream(),
								COMMA_DELIMITER, uploadEncoding);
							parser.setFieldNamesOnFirstRow(fieldNamesOnFirstRow);
							rows = parser.parseDatasource();
						} else if (format.equals(
								EXCEL_COMMA_SEPARATED_VALUES_UPLOAD_SOURCE_FORMAT)) {
							// not parsed; rows stay null
						} else if (format.equals(
								EXCEL_SPREADSHEET_UPLOAD_SOURCE_FORMAT)) {
							IBIExcelSpreadsheetParser parser =
								new IBIExcelSpreadsheetParser(item.getInputStream());
							// A name ending in ".xlsx" in any letter case selects the extended
							// workbook format, for example "Data.XLSX".
							parser.setExtended(item.getName().toLowerCase(
									).endsWith(".xlsx"));
							parser.setFieldNamesOnFirstRow(fieldNamesOnFirstRow);
							rows = parser.parseDatasource();
						} else if(XML_UPLOAD_SOURCE_FORMAT.equals(format)){
							// not parsed; rows stay null
						}
						datasourceParserBean.setDatasourceRows(rows);
						Collection appList = new ArrayList();
						// Without an EDA node, applications come from the local repository's
						// directory listing; otherwise they are listed from IBFS under
						// "IBFS:/EDA/" plus the node name.
						if(datasourceParserBean.getEdaNode() == null){
							WFAPPSession appSession = new WFAPPSession(getWFContext());
			    	    	WFAPPRepository appRepository = (WFAPPRepository) appSession.getRepository();
			    	    	appList = appRepository.doAppDir(null, null, "dirs", "no");
						}else{
							// The request cookies are copied into the context before the IBFS
							// calls are made.
							WFCookie.setWFVarsFromCookieArray(request.getCookies(), getWFContext());
							new WFRSActions(getWFContext());
							IBFSService ibfs = IBFSService.getIBFSService();
							String sesId = WFNeutralSecurityUtils.getIBFSSessionId();
							Collection<IBFSObject> apps = ibfs.list(sesId, "IBFS:/EDA/" + datasourceParserBean.getEdaNode(), null);
							// Each IBFS entry is wrapped in a folder object carrying only its
							// name, so both sources produce the same element type for sorting.
							for(IBFSObject app : apps){
								WFFolderObject fo = new WFFolderObject();
								fo.setFolderName(app.getName());
								appList.add(fo);
							}
						}
						// The app list is set on the bean only when non-empty; an empty result
						// leaves the bean's list untouched.
						if(!IBICommonUtilities.isEmpty(appList)){
    	    	    		 // Copies the list into an array to sort it case-insensitively by
    	    	    		 // folder name, then rebuilds an ArrayList in that order.
    	    	    		 WFFolderObject[] appListArray = (WFFolderObject[])appList.toArray(new WFFolderObject[appList.size()]);
    	    	    		 Arrays.sort(appListArray, new IBI_AppListComparator());
    	    	    		 appList = new ArrayList();
    	    	    		 for(int i=0; i < appListArray.length; i++){
    	    	    			 appList.add(appListArray[i]);
    	    	    		 }
							 datasourceParserBean.setAppList(appList);
						}
						// Derives the default master file name: drop any path before the last
						// backslash or slash, then drop the extension. For example "C:\data\my
						// report-q1.csv" becomes "my report-q1".
						String defaultMasterFileName = item.getName();
						int index = defaultMasterFileName.lastIndexOf('\\');
						if (index != -1) {
							defaultMasterFileName = defaultMasterFileName.substring(index+1);
						}
						index = defaultMasterFileName.lastIndexOf('/');
						if (index != -1) {
							defaultMasterFileName = defaultMasterFileName.substring(index+1);
						}
						// A name with no dot at all, such as "readme", is replaced by "Untitled".
						index = defaultMasterFileName.lastIndexOf('.');
						if (index != -1) {
							defaultMasterFileName = defaultMasterFileName.substring(0,index);
						} else {
							defaultMasterFileName = "Untitled";
						}
						int len = defaultMasterFileName.length();
						for (int i=0; i<len; i++) {
							char next = defaultMasterFileName.charAt(i);
							// Each ASCII character that is not a letter, digit or underscore is
							// replaced, and String.replace swaps every occurrence at once. The
							// length is unchanged, so the loop bound stays valid. Characters at or
							// above 128 are kept as they are. For example "my report-q1" becomes
							// "my_report_q1".
							if (!Character.isLetterOrDigit(next) && next!='_' && next<128) {
								defaultMasterFileName = defaultMasterFileName.replace(next,'_');
							}								
						}					
						// Truncation happens after the characters are cleaned, so the kept prefix
						// is already made safe.
						if (defaultMasterFileName.length() > IBI_DatasourceConstants.MDF_FILE_NAME_MAX_LENGTH) {
							defaultMasterFileName = defaultMasterFileName.substring(0,IBI_DatasourceConstants.MDF_FILE_NAME_MAX_LENGTH);
						}
						// The same upper-cased name, for example "MY_REPORT_Q1", serves as both
						// the master file name and the access file format.
						datasourceParserBean.setMasterFileName(defaultMasterFileName.toUpperCase());
						datasourceAccessFileData.setAcxFormat(defaultMasterFileName.toUpperCase());
						break;
					}
				}
			} catch (Exception e) {
				// For a column-count mismatch the message gets three arguments in order: the line
				// number, the columns found and the columns expected.
				if (e instanceof IBI_InvalidNumberOfColumnsException) {
					Object[] args = new Object[3];
					args[0] = new Integer(((IBI_InvalidNumberOfColumnsException)e).getLineNumber());
					args[1] = new Integer(((IBI_InvalidNumberOfColumnsException)e).getNumberOfColumnsFound());
					args[2] = new Integer(((IBI_InvalidNumberOfColumnsException)e).getNumberOfColumnsExpected());				
					String errMsg = getLocalizedString(
						getLanguage(),
						RESOURCE_BUNDLE_NAME,
						"common-import-page.wrongNumberOfColumns",
						args);
					datasourceParserBean.setActionError(new IBIActionError(
							errMsg));
				} else {
					String errMsg = getLocalizedString(
						getLanguage(),
						RESOURCE_BUNDLE_NAME,
						"common-import-page.unableToOpenFile",
						null);
					datasourceParserBean.setActionError(new IBIActionError(
						errMsg));
				}
			}
		// Set and forwarded whether or not parsing succeeded, so the results page sees either the
		// parsed data or the action error.
		datasourceParserBean.setAcxFileData(datasourceAccessFileData);
		request.setAttribute(
			"datasourceParserBean",
			datasourceParserBean);
		// A fresh forward action is used so that the fixed "datasource-import-results" key goes
		// through the same bundle lookup and "welcome" fallback.
		IBIForwardAction forwardAction = new IBIForwardAction();
		forwardAction.setForwardMapping("datasource-import-results");
		forwardAction.actionPerformed(request, response);
	}

}
