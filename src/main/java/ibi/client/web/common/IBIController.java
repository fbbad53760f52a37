/*
 * Servlet front controller that sends GET and POST down one path and picks a handler from the
 * IBI_action parameter. Multipart requests are parsed into file items first, and the action name
 * is read from those items; plain requests read it from the ordinary request parameters. With no
 * action, the servlet path minus its leading slash becomes a forward mapping, and login mappings
 * first get an authentication option built from a repository session. The three import actions are
 * recognised only on multipart requests and the edit and save actions only on plain ones; unknown
 * names do nothing. Debug logging masks the values of six named fields.
 */
package ibi.client.web.common;

import com.cydetia.common.ApplicationValues;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.webutil.WFServletFileUpload;

import ibi.client.web.action.forward.IBIForwardAction;
import ibi.client.web.action.forward.IBILoginForwardAction;
import ibi.client.web.action.upload.IBI_DatasourceImport;
import ibi.client.web.action.upload.IBI_EditMFDDatasourceColumnMetadata;
import ibi.client.web.action.upload.IBI_FexImport;
import ibi.client.web.action.upload.IBI_InFileValuesImport;
import ibi.client.web.action.upload.IBI_SaveDatasourceToMFD;
import ibi.client.web.common.util.IBIAuthenticationOption;
import com.cydetia.webutil.IBILanguageHelper;
import ibi.client.web.common.util.IBIMultipartRequestHandler;
import ibi.util.IBIurl;
import ibi.webfoc.WFServletUtil;
import ibi.webfoc.wfmre.WFMRSession;
import ibi.webfoc.wfmre.mrobj.WFMRRepository;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFErrorException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.log4j.Logger;

/**
 * Holds no instance fields; every handler, context and session is created inside the request call.
 */
public final class IBIController extends HttpServlet
{
    private static final long serialVersionUID = 2049218362755669538L;
    /** The name of the request parameter where we expect to find the action to be executed */
    public final static String ACTION_PARAMETER_NAME = "IBI_action";
    /** Used to determine if the importation of a data source should be attempted */
    public final static String DATASOURCE_IMPORT_PARAMETER_NAME = "IBI_DATASOURCE_IMPORT";
    /** Used to determine if the importation of in file values should be attempted */
    public final static String INFILE_VALUE_PARAMETER_NAME = "IBI_INFILE_VALUE_IMPORT";
    /** Used to determine if the importation of an fex file should be attempted */
    public final static String INFILE_FEX_PARAMETER_NAME = "IBI_FEX_IMPORT";
    /** Used to determine if the editing of one or more of the MFD columns metadata should be attempted */
    public final static String EDIT_MDF_DATASOURCE_COLUMN_METADATA_PARAMETER_NAME = "IBI_EDIT_MDF_DATASOURCE_COLUMN_METADATA";
    /** Used to determine if the saving of the current data source contents to a master file should be attempted */
    public final static String SAVE_DATASOURCE_TO_MDF_PARAMETER_NAME = "IBI_SAVE_DATASOURCE_TO_MDF";
    /**
     * All request logging below goes to this one category at debug level, so nothing is written
     * unless debug is enabled for it.
     */
    private static Logger log = Logger.getLogger("ibi.client.web");

    public final void init(ServletConfig servletConfig) throws ServletException
    {
        super.init(servletConfig);
    }

    public final void destroy()
    {
        super.destroy();
    }

    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        // GET and POST share one path, so any action or forward can be reached by either method.
        doPost(request, response);
    }

    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        String action = null;
        
        // A multipart body has to be parsed before its fields can be read, because
        // request.getParameter does not return fields from a multipart/form-data body.
        if (IBIMultipartRequestHandler.isMultipartRequest(request))
        {
            try
            {
                // Create a factory for disk-based file items
                DiskFileItemFactory factory = new DiskFileItemFactory();
                // Create a new file upload handler
                WFServletFileUpload upload = new WFServletFileUpload( factory );
                // In Commons FileUpload, -1 means the total request size is not limited.
                upload.setSizeMax(-1);
                
                // Parse the request
                List<FileItem> multipartRequestItems = upload.parseRequest(request);
                // The parsed items are handed on to the handlers, because the request body stream
                // can only be read once and cannot be parsed again later.
                action = IBIMultipartRequestHandler.getParameter(multipartRequestItems, ACTION_PARAMETER_NAME);
                if (action == null) // Forward.
                    doForward(request, response, getForwardMapping(request));
                else
                    doMultipartRequestAction(request, response, action, multipartRequestItems);
            }
            catch (Exception e)
            {
                // Every failure in this branch, including an IOException from the forward or a
                // handler, reaches the container wrapped in ServletException.
                throw new ServletException(e);
            }
        }
        else
        {
            // Parameters are logged only on this branch; multipart fields are logged later in
            // doMultipartRequestAction, and only when an action was named.
            logRequestInfo(request);
            action = request.getParameter(ACTION_PARAMETER_NAME);

            // Only null means a forward; an empty action string goes to doAction, where it matches
            // no name and nothing happens.
            if (action == null) // Forward.
                doForward(request, response, getForwardMapping(request));
            else
            // Action.
                doAction(request, response, action);
        }
    }

    protected void doForward(HttpServletRequest request, HttpServletResponse response, String forwardMapping)
            throws ServletException, IOException
    {
        IBIForwardAction ibiAction = null;

        // Login mappings get an IBILoginForwardAction carrying repository-derived authentication
        // settings; every other mapping uses a plain IBIForwardAction.
        if (isLoginForwardMapping(forwardMapping))
        {
            ibiAction = new IBILoginForwardAction();

            // Each login-page request builds a new context and opens a repository session, and any
            // failure there becomes a ServletException before anything is forwarded.
            WFContext wfContext = getANewWFContext(getServletContext(), request);
            IBIAuthenticationOption authOption = getANewAuthenticationOption(wfContext);

            ((IBILoginForwardAction) ibiAction).setAuthenticationOption(authOption);

            // If something went wrong earlier and authentication is trusted, show the
            // mradmin error page instead of the mradmin login page.
            Exception ex = (Exception) request.getAttribute("exception");

            // Example: mapping "mradmin-login", an "exception" attribute present and
            // isLoginPageDisplayed false gives "mradmin-error"; the other login mappings are never
            // rewritten.
            if ((ex != null) && authOption.isTrustedAuthentication() && forwardMapping.equals("mradmin-login"))
                forwardMapping = "mradmin-error";
        }
        else
            ibiAction = new IBIForwardAction();

        // Set after the possible rewrite above, so the error mapping is the one that is forwarded.
        ibiAction.setForwardMapping(forwardMapping);
        ibiAction.actionPerformed(request, response);
    }

    /**
     * Handles only the three import action names; any other name, including the edit and save
     * names, returns without running a handler.
     */
    protected void doMultipartRequestAction(HttpServletRequest request, HttpServletResponse response, String action,
            List<FileItem> multipartRequestItems) throws ServletException, IOException
    {
        logMultipartRequestInfo(multipartRequestItems);

        if (action.equals(DATASOURCE_IMPORT_PARAMETER_NAME))
        {
            IBI_DatasourceImport actionHandler = new IBI_DatasourceImport();
            // Only the datasource import receives a context and a language, and the language
            // lookup is given the default_language init parameter.
            actionHandler.setWFContext(getANewWFContext(getServletContext(), request));
            actionHandler.setLanguage(IBILanguageHelper.getLanguage(request, ApplicationValues
                    .getIBIInitParameter("default_language")));
            actionHandler.setMultipartRequestItems(multipartRequestItems);
            actionHandler.actionPerformed(request, response);
            return;

        }

        if (action.equals(INFILE_VALUE_PARAMETER_NAME))
        {
            IBI_InFileValuesImport actionHandler = new IBI_InFileValuesImport();
            actionHandler.setMultipartRequestItems(multipartRequestItems);
            actionHandler.actionPerformed(request, response);
            return;
        }
        
        if (action.equals(INFILE_FEX_PARAMETER_NAME))
        {
            IBI_FexImport actionHandler = new IBI_FexImport();
            actionHandler.setMultipartRequestItems(multipartRequestItems);
            actionHandler.actionPerformed(request, response);
            return;
        }
    }

    /**
     * Handles the two plain-request actions; the edit handler gets only the request and response,
     * while saving also gets a new context. Unmatched names do nothing.
     */
    protected void doAction(HttpServletRequest request, HttpServletResponse response, String action)
            throws ServletException, IOException
    {
		if (action.equals(EDIT_MDF_DATASOURCE_COLUMN_METADATA_PARAMETER_NAME))
		{
			IBI_EditMFDDatasourceColumnMetadata actionHandler = new IBI_EditMFDDatasourceColumnMetadata();
			actionHandler.actionPerformed(request, response);
			return;
		}

        if (action.equals(SAVE_DATASOURCE_TO_MDF_PARAMETER_NAME))
        {
            IBI_SaveDatasourceToMFD actionHandler = new IBI_SaveDatasourceToMFD();
            actionHandler.setWFContext(getANewWFContext(getServletContext(), request));
            actionHandler.actionPerformed(request, response);
            return;
        }
    }

    protected String getWebFOCUSPath(HttpServletRequest request)
    {
        String webFocusPath = ApplicationValues.getIBIInitParameter("webfocus_path");

        if(!IBIurl.startsWithProtocol(webFocusPath))  // If NOT Absolute.
        {
            webFocusPath = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()  + webFocusPath; // Assume that webFocusPath is relative (to the current domain/server).
        }

        return webFocusPath;
    }

    private String getForwardMapping(HttpServletRequest request)
    {
        // Drops the leading slash, so "/mr-login" becomes "mr-login". substring(1) on an empty
        // servlet path throws StringIndexOutOfBoundsException.
        return ((request.getServletPath() == null) ? null : request.getServletPath().substring(1));
    }
	
    /**
     * Wraps the checked WFErrorException so callers only have to declare ServletException.
     */
    private static WFMRSession getANewWFMRSession(WFContext wfContext) throws ServletException
    {
        try
        {
            return new WFMRSession(wfContext);
        }
        catch (WFErrorException wfErrorException)
        {
            throw new ServletException(wfErrorException);
        }
    }

    public static WFContext getANewWFContext(ServletContext servletContext, HttpServletRequest request)
            throws ServletException
    {
        try
        { // Returns a WFContext initialized from the request and the servlet context.
            return WFServletUtil.returnInitializedServletContext(request, servletContext, null);
        }
        catch (Exception exception)
        {
            // Any exception from initialisation, checked or unchecked, is wrapped in
            // ServletException.
            throw new ServletException(exception);
        }
    }

    public static IBIAuthenticationOption getANewAuthenticationOption(WFContext wfContext) throws ServletException
    {
        try
        {
            // A new session is created and its repository opened on every call.
            WFMRSession mrSession = getANewWFMRSession(wfContext);
            WFMRRepository repository = mrSession.openRepository();
            IBIAuthenticationOption authenticationOption = new IBIAuthenticationOption();
            // One repository answer sets both flags as opposites: a displayed login page means
            // manual authentication, otherwise trusted. The password-change permission is read
            // separately.
            boolean isLoginPageDisplayed = repository.isLoginPageDisplayed();
            authenticationOption.setManualAuthentication(isLoginPageDisplayed);
            authenticationOption.setTrustedAuthentication(!isLoginPageDisplayed);
            authenticationOption.setUserAllowedToUpdateCredentials(repository.isChangePasswordAllowed());
            return authenticationOption;
        }
        catch (WFErrorException wfErrorException)
        {
            throw new ServletException(wfErrorException);
        }
    }

    private static boolean isLoginForwardMapping(String forwardMapping)
    {
        // Exact, case-sensitive match against seven fixed names, and null gives false; for example
        // "mr-login" matches but "MR-login" does not.
        return (((forwardMapping != null) && (forwardMapping.equals("i5-login")
                || forwardMapping.equals("cmload-login") || forwardMapping.equals("cm-login")
                || forwardMapping.equals("mradmin-login") || forwardMapping.equals("pmf-login")
                || forwardMapping.equals("bid-login") || forwardMapping.equals("mr-login"))));
    }

    /**
     * Logs form fields only; uploaded file items fail isFormField and are skipped, so their
     * contents never reach the log.
     */
    public static void logMultipartRequestInfo(List<FileItem> multipartRequestItems)
    {
        log.debug("************************************");
        log.debug("logMultipartRequestInfo - Request Parameters: ");

        Iterator<FileItem> itr = multipartRequestItems.iterator();

        while (itr.hasNext())
        {
            FileItem item = itr.next();

            if (item.isFormField())
            {
                // Get the name of the field.
                String name = item.getFieldName();

                // Values of these six names are replaced with asterisks. logRequestInfo repeats
                // the same list, and the two lists must be changed together.
                if(name.equals("SERVER_ID") ||
                   name.equals("SERVER_PASS") ||
                   name.equals("WORP_PASS") ||
                   name.equals("WF_PASS") ||
                   name.equals("WORP_NEW_PASS1") ||
                   name.equals("WORP_NEW_PASS2"))
                {
                   // Only the name needs replaceCRLF here, because the masked value is a fixed
                   // string.
                   log.debug(StringEscapeUtils.replaceCRLF(name) + "=" + "******");
                }
                else
                {
	                String value = item.getString();
	                // Name and value are joined before escaping, so CR or LF in either one is
	                // replaced.
	                log.debug(StringEscapeUtils.replaceCRLF(name + "=" + value));
                }
            }
        }

        log.debug("************************************");
    }

    public static void logRequestInfo(HttpServletRequest request)
    {
        log.debug("************************************");

        // Display the parameters specified in the request.
        Enumeration<String> e = request.getParameterNames();
        String name;

        log.debug("logRequestInfo - Request Parameters: ");

        // getParameter returns only the first value, so for a multi-valued parameter only that
        // value is logged.
        while (e.hasMoreElements())
        {
            name = e.nextElement();
            // CR/LF are stripped so request values cannot forge log lines.
            if(name.equals("SERVER_ID") ||
                name.equals("SERVER_PASS") ||
                name.equals("WORP_PASS") ||
                name.equals("WF_PASS") ||
                name.equals("WORP_NEW_PASS1") ||
                name.equals("WORP_NEW_PASS2"))
            {
                log.debug(StringEscapeUtils.replaceCRLF(name) + "=" + "******");
            }
            else
            {
                log.debug(StringEscapeUtils.replaceCRLF(name + "=" + request.getParameter(name)));
            }
        }

        log.debug("************************************");

        // Display the attributes specified in the request.
        Enumeration<String> attributeNames = request.getAttributeNames();

        log.debug("logRequestInfo - Request Attributes: ");

        while (attributeNames.hasMoreElements())
        {
            name = attributeNames.nextElement();
            // Attributes are logged through their toString with no masking, unlike parameters, so
            // an "exception" attribute that doForward later checks also appears here.
            log.debug(StringEscapeUtils.replaceCRLF(name + "=" + request.getAttribute(name)));
        }
        
        log.debug("************************************");
    }
}
