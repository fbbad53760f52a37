/*
 * Serves the session trace viewer: it reads IBIMON_ request parameters, finds the current
 * session's monitor and trace files, and writes one of several responses. Two special
 * IBIMON_fileId values return session performance JSON. Any other fileId streams one trace file,
 * and viewType ZIP streams a zip of the session's traces. Otherwise an HTML or plain-text page
 * lists trace groups by URL or by server request. The page path runs processViewerRequest from top
 * to bottom, calling buildTraceControls for the header table and makeViewFileAnchor to turn ids in
 * trace lines into links back to this viewer. Text output goes through nlsWrite, which needs
 * NLSout assigned from NlsSrv.jspinit first, and getPropString needs the bundle the constructor
 * loads.
 */
package com.cydetia.webapp.monitor;

import com.cydetia.common.ReqThreadLocal;
import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.json.util.JSONObjectOrdered;
import com.cydetia.monitor.WFMonitorManager;
import com.cydetia.monitor.WFPerformanceData;
import com.cydetia.monitor.WFSessionMonitor;
import com.cydetia.monitor.WFSessionPerformanceData;
import com.cydetia.monitor.WFSessionTrace;
import com.cydetia.monitor.WFSessionTraceLine;
import com.cydetia.monitor.WFSessionTraceTransaction;
import com.cydetia.monitor.WFTraceLevel;
import com.cydetia.resourceutil.IbiResourceBundle;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.util.ua.UserAgentBean;
import com.cydetia.util.ua.UserAgentFactory;
import com.cydetia.web.res.ResourceBundleBean;

import ibi.srv.nls.IBINlsJspWriter;
import ibi.srv.nls.NlsSrv;
import ibi.srv.util.ChangeableIBI_HTML;
import ibi.webfoc.wfapi.srvng.NGClientReqTypes;
import ibi.webfoc.wfutil.WFContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * One instance holds the request, response, servlet context, JSP writer and page context of a
 * single viewer request; those fields are final, so an instance belongs to that one request. res
 * and NLSout are the only mutable state the methods share.
 */
public class WFSessionViewer {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ServletContext application;
    private final JspWriter out;
    private final PageContext pageContext;
    /**
     * Monitor message bundle loaded by the constructor; it is null if loading threw, and
     * getPropString and the page title call it directly, so they depend on the load having
     * succeeded.
     */
    IbiResourceBundle res;
    /**
     * Writer for all text and HTML output; it stays null until a branch of processViewerRequest
     * assigns it from NlsSrv.jspinit with that branch's content type, and closeViewerRequest sets
     * it back to null.
     */
    IBINlsJspWriter NLSout = null;
    private static Logger logger = Logger.getLogger(WFSessionViewer.class);

    /**
     * Only stores the servlet objects and loads the monitor message bundle through
     * ResourceBundleBean with this request and context; nothing is written here, so each branch
     * can still choose its own content type later.
     */
    public WFSessionViewer(HttpServletRequest request, HttpServletResponse response, ServletContext application, JspWriter out, PageContext pageContext) {
        this.request = request;
        this.response = response;
        this.application = application;
        this.out = out;
        this.pageContext = pageContext;
        try {
            res = ResourceBundleBean.GetResourceBundle(application, request, "com.cydetia.intl.monitor.WFSession");
        } catch(Throwable e) {
            logger.error("Error:" + StringEscapeUtils.replaceCRLF(e.getMessage()), e);
            res = null;
        }
    }
    /**
     * Pushes any buffered JSP output to the client; a flush failure is only logged, and NLSout is
     * cleared in either case so nothing more is written through it for this response.
     */
    public void closeViewerRequest() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch(IOException e) { 
            logger.error("Error:" + StringEscapeUtils.replaceCRLF(e.getMessage()), e);
        }
        NLSout = null;
    } 

    /**
     * Gap of four non-breaking spaces placed between neighbouring controls of the toolbar.
     */
    private static String intraSpace = "&nbsp;&nbsp;&nbsp;&nbsp;"; 
    /**
     * Chooses and writes the whole response for one request. Order matters: the JSON file ids
     * return first, then the view mode and link parameters are derived, the session trace is
     * opened and checked, a trace or cache level change is applied, and only then is a single
     * file, a zip or the page produced. Each branch assigns NLSout before writing text, or writes
     * bytes straight to the response output stream.
     */
    public void processViewerRequest() {
        // Icons, and the spacer image stretched to draw every timeline bar, are taken from below
        // the HTML root returned for this servlet context.
        String ibiHtmlRootDir = ChangeableIBI_HTML.getIBIHTML_JAVAASSIST(application);
        String IconsDir  = ibiHtmlRootDir + "/icons";
        String SpaceImageGif = IconsDir+"/spacer.gif";
        String msgStringUntran = "";
        // Largest total group time, in milliseconds, among the groups drawn; it is emitted as
        // getMaximum() so the browser scales every bar against the slowest group. It stays 0 when
        // no group is drawn.
        long maxTime = 0;
        // Ids of the first and last group shown; the generated paging functions send them back as
        // the starting point. They are seeded from IBIMON_reqId or IBIMON_urlId and then
        // overwritten by the groups actually rendered.
        String firstGroupId = null;
        String lastGroupId = null;
        String contextPath = request.getContextPath();
        String urlIDMarker = "UrlID= ";
        String urlMarker = "URL= ";
        
        //process parms
        String monId = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_monId"));
        String sessionPath = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_sessionPath"));
        String viewType = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_viewType"));
        String setTrace = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_setTrace"));
        String fexOptions = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_fexOptions"));
        String urlId = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_urlId"));
        String idFilter = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_filter"));
        String groupCount = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_count"));
        String requestId = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_reqId"));
        String fileId = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_fileId"));
        String outputType = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_outputType"));
        String highLightString = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_highlight"));
        request.getParameter("IBIMON_jsTrace");
        String cacheLevel = StringEscapeUtils.escapeHtml(request.getParameter("IBFS_cacheLevel"));
        String fileNum = StringEscapeUtils.escapeHtml(request.getParameter("IBIMON_fileNum"));
        // Session id of the caller; it selects the session monitor here and the trace folders
        // listed at the end of the page.
        String sessid = WFNeutralSecurityUtils.getIBFSSessionId();
        String sessionLang = WFNeutralSecurityUtils.getSessionLanguage();

        // The monitor is read only by the two JSON branches that follow.
        WFSessionMonitor sesMon = WFMonitorManager.getInstance().getSessionMonitor(sessid) ;
        String outputString = null;
        String contentType = null;
        // LASTJSPERF returns the last client JSON data, indented by two spaces; a missing object
        // and a JSONException while serializing both fall through to the fixed error text.
        if ("LASTJSPERF".equalsIgnoreCase(fileId)) {
            JSONObject obj = sesMon.getLastClientJsonData();
            try {
                if (obj != null) {
                    outputString = obj.toString(2);
                }
            } catch (JSONException e) {
            }
            if (outputString == null) {
                outputString = "{ 'error':'No Client JSON data'}";
            }
            contentType = "application/json";
        } else
        if ("SESPERF".equalsIgnoreCase(fileId)) {  //output session perf
            try {
                JSONObject mainObj = new JSONObjectOrdered();
                mainObj.put("sessionPerf", sesMon.getPerfData().getPerfDataAsJson());
                JSONObject lastjsperf = sesMon.getLastClientJsonData();
                if (lastjsperf == null) {
                    mainObj.put("lastJSPerf", JSONObject.NULL);
                } else {
                    mainObj.put("lastJSPerf", lastjsperf);
                }
                outputString = mainObj.toString(4);
            } catch (JSONException e) {
            }
            if (outputString == null) {
                outputString = "{ 'error':'Unable to generate JSON'}";
            }
            contentType = "application/json";
        }
        // Only the two JSON file ids set outputString, so reaching this point ends the request
        // before any trace file is opened.
        if (outputString != null) {
            NLSout = NlsSrv.jspinit(pageContext, response, out, contentType);
            nlsWrite(outputString);
            return;
        }
        // URL-encoded session folder path, used in links when no monitor id is given so they still
        // reach the same session; it stays empty when IBIMON_sessionPath is absent.
        String sessionEncodedPath = "";
        if (sessionPath != null)
            try {
                sessionEncodedPath = URLEncoder.encode(sessionPath, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                ;//UTF-8 is always supported
            }
        // An empty string keeps the highlight input's value attribute empty instead of printing
        // null.
        if (highLightString == null) {
            highLightString = "";
        }
        // TEXT output writes plain lines and leaves out the toolbar, timeline bars, folder list
        // and scripts.
        boolean textOutput = "TEXT".equalsIgnoreCase(outputType) ;
        String titleString = null;
        WFSessionTrace sessionTrace = null;
        // Defaults describe the URL view: groups are keyed by IBIMON_urlId and rows can be
        // expanded. The server-request branch below switches every one of these values.
        String traceType = "SESSION";
        boolean traceUrls = true;
        boolean allUrls = false;
        boolean onlyUrlsWithSrvRequests =false;
        boolean traceRequests = false;
        String idName = "IBIMON_urlId";
        String pluralType = "URLs";
        boolean expandable = true;
        
        String firstUrlId = null;
        String firstRequestId= null; 

        // A ZIP request skips this setup because it returns before any of these settings are read.
        if (!"ZIP".equalsIgnoreCase(viewType)) {
            // A non-empty IBIMON_reqId forces the procedure view even if viewType names a URL
            // view. For example, IBIMON_reqId=R7 with no count gives viewType SrvReq, first and
            // last group R7, and the default of 5 groups.
            if (((requestId != null) && (requestId.length() > 0)) || "SrvReq".equals(viewType)) {
                traceType = "PROCEDURE";
                viewType = "SrvReq";
                traceUrls = false;
                traceRequests = true;
                idName = "IBIMON_reqId";
                pluralType = "Requests";
                if (requestId != null) {
                    firstGroupId = requestId;
                    lastGroupId = requestId;
                }
                if (groupCount == null) {
                    groupCount = "5";
                } else if (groupCount.equals("1")) {
                    expandable = false;
                }
            } else {
                // SrvUrls keeps only URLs that made server requests and AllUrls keeps every URL
                // type. Any other or missing value becomes Urls, so on the page path viewType
                // always holds one of the four known values. URL views default to 25 groups.
                if ("SrvUrls".equals(viewType)) {
                    onlyUrlsWithSrvRequests = true;
                } else
                if ("AllUrls".equals(viewType)) {
                    allUrls = true;
                }
                else {
                    viewType = "Urls";
                }
                if (urlId != null) {
                    firstGroupId = urlId;
                    lastGroupId = urlId;
                }
                if (groupCount == null) {
                    groupCount = "25";
                }
            }
        }
        
        // Each generated link carries a fresh random number from WFContext.nextRandomInt. The
        // monitor id goes in front of it when one was given and is not the text NULL; otherwise
        // the encoded session path does. For monId 42 this gives &IBIMON_monId=42&IBIMON_random=
        // followed by the number.
        String monIdParm = "&IBIMON_random=" + String.valueOf(WFContext.nextRandomInt());
        if ((monId != null) && (monId.length() > 0) && (!"NULL".equals(monId))) {
            monIdParm = "&IBIMON_monId=" + monId + monIdParm;
        } else {
            if (sessionPath != null) {
                monIdParm = "&IBIMON_sessionPath=" + sessionEncodedPath + monIdParm;
            }
        }
        // allParms is monIdParm plus count and view type, and later the file number. getAllParms
        // in the generated script returns it, so every navigation keeps the same session, page
        // size, view and file.
        String allParms = monIdParm;
        if ((groupCount != null) && (groupCount.length() > 0)) {
            allParms += "&IBIMON_count="+groupCount;
        }
        if ((viewType != null) && (viewType.length() > 0)) {
            allParms += "&IBIMON_viewType="+viewType;
        }

        // Document start shared by the error page and the main page; the language attribute falls
        // back to en_US when the session has none.
        String htmlStart = "<!DOCTYPE html>\n<html lang='"+(sessionLang==null ? "en_US" : sessionLang)+"'>\n";
        // The trace is located by session id, monitor id or session path; getErrorMessage answers
        // OK when it is usable, and any other value, including an empty one, ends the request with
        // an error page.
        sessionTrace = new WFSessionTrace(sessid, monId, sessionPath);
        msgStringUntran = sessionTrace.getErrorMessage();
        if (!("OK".equalsIgnoreCase(msgStringUntran))) {
            StringBuilder errBuf  = new StringBuilder(5000);
            NLSout = NlsSrv.jspinit(pageContext, response, out, textOutput ? "text/text" : "text/html");
            // The identifier shown as missing is the monitor id if given, else the session path,
            // else (); an empty error message falls back to a bundle text chosen the same way.
            String misSess =  (monId != null) ? monId : (sessionPath != null) ? sessionPath : "()" ;
            String propStringName = (monId != null) ? "No_session_for_MonitorID" : "Session_Folder_does_not_exist" ;
            // HTML mode wraps the message in a small page with a heading; text mode writes the
            // bare message.
            if (!textOutput) {
                errBuf.append(htmlStart);
                errBuf.append("<head><title>")
                    .append(getPropString("Session_Viewer"))
                    .append("</title></head>");
                errBuf.append("<body BGCOLOR='white'>");
                if (msgStringUntran.length()>0)
                    errBuf.append("<h2>") .append(htmlEncode(msgStringUntran)).append(' ')
                        .append(htmlEncode(misSess)).append("</h2></body></html>");
                else
                    errBuf.append("<h2>")
                        .append(getPropString(propStringName)) 
                        .append(' ').append(htmlEncode(misSess)).append("</h2>");
            } else {
                if (msgStringUntran.length()>0)
                    errBuf.append(msgStringUntran);
                else 
                    errBuf.append(getPropString(propStringName)) 
                    .append(' ').append(htmlEncode(misSess)).append('\n');
            }
            nlsWriteAndEmpty(errBuf);
            return;
        }

        // Only one change is applied per request: a trace level change takes precedence over a
        // cache level change. Both need a live session; otherwise msgStringUntran gets the
        // Session_no_longer_live text.
        msgStringUntran = "";
        if ((setTrace != null) && (setTrace.length() > 0)) {
            if (sessionTrace.isLiveSession()) {
                // An unrecognized level name yields null and only produces an Unknown_trace_level
                // message. RESET clears fileNum, so the file marked with an asterisk is chosen
                // below instead of the one last viewed. The message key is TSMessage_ followed by
                // the level's display name.
                WFTraceLevel newLevel = WFTraceLevel.getWFTraceLevel(setTrace);
                if (newLevel != null) {
                    sessionTrace.setTraceLevel(setTrace, fexOptions);
                    if (newLevel == WFTraceLevel.RESET) {
                        fileNum = null;
                    }
                    msgStringUntran = getPropString("TSMessage_"+newLevel.getDispName());
                } else {
                    msgStringUntran = getPropString("Unknown_trace_level") + ":" + setTrace;
                }
            } else {
                msgStringUntran= getPropString("Session_no_longer_live");
            }
        } else        
        if ((cacheLevel != null) && (cacheLevel.trim().length()>0)) {
            if (sessionTrace.isLiveSession()) {
                // setCacheLevel answers OK on success; the message key is CLMessage_ plus the
                // requested level, for example CLMessage_Session.
                String cacheLevelResponse = sessionTrace.setCacheLevel(cacheLevel);
                if ("OK".equalsIgnoreCase(cacheLevelResponse)) {
                    msgStringUntran = getPropString("CLMessage_"+cacheLevel);
                } else {
                    msgStringUntran = getPropString("CLMessage_Unknown_CacheLevel")+":"+cacheLevel;
                }
            } else {
                msgStringUntran= getPropString("Session_no_longer_live");
            }
        }
        // Keeping fileNum in allParms makes paging, refresh and view changes stay on the same
        // trace file.
        if ((fileNum != null) && (fileNum.length() > 0)) {
            allParms += ("&IBIMON_fileNum="+fileNum);
        }
        // IBIMON_fileId names one file of the session; openTraceFile returns its MIME type, and
        // any error ends the request with a plain-text Error: line.
        if ((fileId != null) && (fileId.length() > 0)) {
            String mime = sessionTrace.openTraceFile(fileId);
            msgStringUntran = sessionTrace.getErrorMessage() ;
            if (!msgStringUntran.equals("OK")) {
                NLSout = NlsSrv.jspinit(pageContext, response, out, "text/text");
                nlsWrite("Error:" + msgStringUntran);
                return;
            } else {
                // Images, XML and files whose header marks them as gzipped are copied as bytes to
                // the response output stream, and images are never treated as gzipped. A gzipped
                // file gets a Content-Encoding: gzip header so the browser unpacks it, and XML is
                // declared as ISO-8859-1.
                boolean gzipFlag = mime.startsWith("image") ? false : sessionTrace.doesHeaderSayGZIPed(fileId) ;
                if (mime.startsWith("image") || mime.contains("/xml") || gzipFlag) {
                    try {
                        OutputStream outStream = response.getOutputStream();
                        response.setContentType(mime);
                        if (gzipFlag) {
                            response.addHeader("Content-Encoding", "gzip");
                        }
                        if (mime.contains("/xml")) {
                            response.setCharacterEncoding(StandardCharsets.ISO_8859_1.name());
                        }
                        sessionTrace.streamFileOut(outStream);
                        outStream.flush();
                    } catch (IOException e) {
                    }
                } else {
                    //pick up IBI content encodings
                    NLSout = NlsSrv.jspinit(pageContext, response, out, mime);
                    sessionTrace.streamFileOut(NLSout);
                }
                return;
            }
        } else if ("ZIP".equalsIgnoreCase(viewType)) {
            try {
                response.addHeader("Content-Disposition","attachment; filename=" + sessionTrace.getSessionZipName() + ".zip");
                response.setContentType("application/zip");
                sessionTrace.processZipRequest(response.getOutputStream(), true);
                response.flushBuffer();
            } catch (Throwable e) {
                logger.error("Error:" + StringEscapeUtils.replaceCRLF(e.getMessage()), e);
            }
            return;
        }

        // From here on the response is the page itself, as HTML or as plain text.
        NLSout = NlsSrv.jspinit(pageContext, response, out, textOutput ? "text/text" : "text/html");
        String userAgent = ReqThreadLocal.getUrlReqDataValue(ReqThreadLocal.Names.userAgent);
        // Browsers reporting MSIE get click handlers on the bar images instead of an enclosing
        // anchor, and no per-line detail bars.
        boolean isIE = userAgent.contains("MSIE");
        // When no file number is given, or it is * or empty, the last list entry ending in * is
        // picked; for entries a, b* and c this gives fileNum 1. If no entry is marked, fileNum is
        // passed on unchanged.
        sessionTrace.buildListOfTraces();
        ArrayList<String> listOfTraces = sessionTrace.getListOfTraces() ;
        if ((fileNum == null || ("*".equals(fileNum) || "".equals(fileNum))) && listOfTraces!=null) {
            for (int i=0;i<listOfTraces.size(); i++) {
                if (listOfTraces.get(i).endsWith("*")) {
                    fileNum = String.valueOf(i); 
                }
            }
        }
        String openMsg ;
        String browserPerf = null ;
        // showGroups counts the groups written and is incremented before it is used, so element
        // ids such as Mark1, barCell1 and Detail1 start at 1; the generated scripts loop up to
        // this count.
        int showGroups = 0 ;
        if (!textOutput) {
            // The page head loads the shared scripts and stylesheet, then sets traceLevel,
            // fexOptions and monitorId as global script variables. setTrace, setFexOptions and
            // setPopUp read these variables when they build the next request.
            StringBuilder top = new StringBuilder(5000);
            top.append(htmlStart).append("<head>\n");
            top.append("<script type='text/javascript'>var ibiOptions = new Array('ibilangtrans');</script>");
            top.append("<script type='text/javascript' src='").append(ibiHtmlRootDir).append("/nls.js'></script>");
            top.append("<script type='text/javascript' src='").append(ibiHtmlRootDir).append("/ibi/html/js/ibigbl.js'></script>");
            top.append("<script type='text/javascript'>ibigblloadCss(null);</script>\n");
            top.append("<script type='text/javascript'>\n");
            top.append("var traceLevel = '").append(sessionTrace.getTraceLevel()).append("';\n");
            top.append("var fexOptions = '").append(sessionTrace.getWFFexTraceOptions().name()).append("';\n");
            top.append("var monitorId = '").append(sessionTrace.getMonitorId()).append("';\n");
            top.append("</script>");
            top.append("<style type='text/css'>\n");
            top.append(".perf_table td {text-align:center;padding-left:8px;padding-right:8px;padding-top:2px;padding-bottom:1px;white-space:nowrap;border-left:blue solid 1px;}");
            top.append(".top_td {border-top:blue solid 1px;} .bot_td {border-bottom:blue solid 1px;}");
            top.append(".console-header     {background-color: #EEF1F4;border-left: #c2cbd7 1px solid;border-right: #c2cbd7 1px solid;border-top: #c2cbd7 1px solid;border-bottom: #c2cbd7 1px solid;box-sizing: border-box;color: #191919;cursor: default;font: 12px Tahoma, Verdana, Arial, Sans-Serif;padding:1px 3px 1px 3px; text-align:center;vertical-align: middle;white-space: nowrap;}");
            top.append(".console-header-leftcell{background-color: #EEF1F4;border-left: #c2cbd7 1px solid;border-right: #c2cbd7 1px solid;border-top: #c2cbd7 1px solid;border-bottom: #c2cbd7 1px solid;box-sizing: border-box;color: #191919;cursor: default;font: 12px Tahoma, Verdana, Arial, Sans-Serif;padding:1px 3px 1px 3px; text-align:center;vertical-align: middle;white-space: nowrap;}");
            top.append(".console-header-leftcell2{background-color: #EEF1F4;border-left: #c2cbd7 1px solid;border-right: #c2cbd7 1px solid;border-bottom: #c2cbd7 1px solid;box-sizing: border-box;color: #191919;cursor: default;font: 12px Tahoma, Verdana, Arial, Sans-Serif;padding:1px 3px 1px 3px; text-align:center;vertical-align: middle;white-space: nowrap;}");
            top.append(".console-header-cell    {background-color: #EEF1F4;border-right: #c2cbd7 1px solid;border-top: #c2cbd7 1px solid;border-bottom: #c2cbd7 1px solid;box-sizing: border-box;color: #191919;cursor: default;font: 12px Tahoma, Verdana, Arial, Sans-Serif;padding:1px 3px 1px 3px; text-align:center;vertical-align: middle;white-space: nowrap;}");
            top.append(".console-header-cell2   {background-color: #EEF1F4;border-right: #c2cbd7 1px solid;border-bottom: #c2cbd7 1px solid;box-sizing: border-box;color: #191919;cursor: default;font: 12px Tahoma, Verdana, Arial, Sans-Serif;padding:1px 3px 1px 3px; text-align:center;vertical-align: middle;white-space: nowrap;}");
            top.append(".console-header-col {background-color: #EEF1F4;border-left: #c2cbd7 1px solid;border-top: #c2cbd7 1px solid;border-bottom: #c2cbd7 1px solid;box-sizing: border-box;color: #191919;cursor: default;font: 12px Tahoma, Verdana, Arial, Sans-Serif;padding:1px 3px 1px 3px; text-align:center;vertical-align: middle;white-space: nowrap;}");
            top.append(".console-header-row {background-color: #EEF1F4;border-left: #c2cbd7 1px solid;border-right: #c2cbd7 1px solid;border-bottom: #c2cbd7 1px solid;box-sizing: border-box;color: #191919;cursor: default;font: 12px Tahoma, Verdana, Arial, Sans-Serif;padding:1px 3px 1px 3px; text-align:center;vertical-align: middle;white-space: nowrap;}");
            top.append(".h6 { font-family: Arial, sans-serif; font-weight: bold; font-size: 14pt;}");
            top.append("#table1, #table1 tr td{ \n");
            top.append("   border-collapse: collapse \n");
            top.append("   border: 0 \n");
            top.append("} \n");
            top.append("#barTable").append(showGroups).append(", #table2 tr td{ \n");
            top.append("   padding: 0 \n");
            top.append("   border-collapse: collapse \n");
            top.append("   border: 0 \n");
            top.append("} \n");
            top.append("</style> \n");

            // The title is the session folder display name when there is one, otherwise the client
            // user id; the same string is compared with folder names at the end to mark the folder
            // being viewed.
            String clientUserid = sessionTrace.getClientUserid() ;
            titleString = clientUserid;
            String sessionTraceFolder = sessionTrace.getSessionLogFolderDisplay(); 
            if (sessionTraceFolder != null) {
                titleString = sessionTraceFolder;
            }
            
            top.append("<title>").append(titleString).append(' ').append(res.getStringHtml("Session_Viewer")).append("</title></head>");
            top.append("<body BGCOLOR='white' onLoad='javascript:initDisplay();'>\n");
            top.append("<TABLE id='table1' BORDER='0' CELLSPACING='8'>");
            top.append("<tr>") ;
            top.append("<TD class='h6' style='width: 600px;white-space:nowrap;'>")
                .append(sessionTrace.getClientUserid()).append(' ').append(res.getStringHtml("Session_Viewer"))
                .append(' ').append(sessionTrace.getSessionLogFolderDisplay()) .append("</td>\n");
            top.append("</tr>") ;
            top.append("</table>\n");
            // The session performance data feeds both the summary cells built by
            // buildTraceControls and the browser performance row of the footer.
            WFSessionPerformanceData pData = sessionTrace.getPerfData() ;
            browserPerf = WFPerformanceDisplay.browserPerfDataLines(pData);
            //look for session trace files
            String traceControls = buildTraceControls(sessionTrace, listOfTraces, fileNum, pData) ;
            top.append("<TABLE id='table2' BORDER='0' CELLSPACING='0' cellpadding='0'>");
            top.append("<tr><td>").append(traceControls).append("</td>");
            top.append("</tr></table>\n");
            nlsWriteAndEmpty(top);
        } else {
            // Plain-text mode gets a single identifying line instead of the HTML header.
            nlsWrite(getPropString("Session_Viewer")+' '+getPropString("User_Name")+':'+sessionTrace.getClientUserid()+' '+getPropString("Monitor_ID")+":"+sessionTrace.getMonitorId());
        }
        // openTrace answers OK when the chosen file is ready; the page then shows a no-file
        // message, the open error, or the groups.
        openMsg = sessionTrace.openTrace(traceType, fileNum);
        StringBuilder sb = new StringBuilder(5000);
        StringBuilder headTailSb = null;
        if ((listOfTraces == null) || (listOfTraces.isEmpty()) ) {
            if (!textOutput) {
                sb.append("<h4>") ;
            }
            sb.append(getPropString("Session_File_does_not_exist")) ;
            if (!textOutput) {
                sb.append("</h4>\n") ;
            }
            nlsWriteAndEmpty(sb);
        } else if (!("OK".equals(openMsg))) {
            if (!textOutput) {
                sb.append("<h4>") ;
            }
            sb.append(getPropString("Trace_file_processing")).append(' ').append(htmlEncode(openMsg)) ;
            if (!textOutput) {
                sb.append("</h4>") ;
            }
            nlsWriteAndEmpty(sb);
        } else {
            // URL views group lines by URL and the procedure view groups them by server request
            // id. idFilter (START, START1 or STOP from the paging links) together with the id and
            // count selects which window of groups comes back.
            Collection<WFSessionTraceTransaction> transactions = null ;
            if (traceUrls) {
                transactions = sessionTrace.getSessionTraceGroupsByUrl(idFilter, urlId, groupCount, contextPath, allUrls) ;
            } else if (traceRequests) {
                transactions = sessionTrace.getProcedureTraceLinesByReqId(idFilter, requestId, groupCount, contextPath);
            }
            if (!textOutput) {
                // Toolbar with refresh, paging, view, group size, highlight and zip controls. The
                // count list preselects the option equal to groupCount; a count missing from the
                // list preselects nothing.
                sb.append("<span style='font-size:-1px;font-family:Arial'>");
                sb.append("<a href='javascript:RefreshNow()'><img border=0 src='").append(IconsDir)
                .append("/wfrefresh.gif' ALT='").append(getPropString("Refresh")).append("'>&nbsp;") 
                    .append(getPropString("Refresh")).append("</a>").append(intraSpace)
                .append("<a href='javascript:previousTrans();'><img border=0 src='").append(IconsDir)
                .append("/HAuparrow.gif' ALT='").append(getPropString("Previous")).append("'>&nbsp;")
                    .append(getPropString("Previous")).append("</a>") .append(intraSpace) 
                .append("<a href='javascript:nextTrans();'><img border=0 src='").append(IconsDir)
                .append("/HAdarrow.gif' ALT='").append(getPropString("Next")).append("'>&nbsp;")
                    .append(getPropString("Next")).append("</a>").append(intraSpace)
                .append("<a href='javascript:lastTrans();'><img border=0 src='").append(IconsDir)
                .append("/icon_bottom.gif' ALT='").append(getPropString("Last")).append("'>&nbsp;")
                    .append(getPropString("Last")).append("</a>").append(intraSpace)
                    .append(getPropString("View")).append(":<select onChange=\"javascript:setView(this.value)\">")
                    .append("<option value='Urls'")   .append((!"Urls".equals(viewType)     && viewType!=null)  ? ">" : " selected>").append(getPropString("URLs"))   .append("</option>")
                    .append("<option value='SrvReq'") .append(("SrvReq".equals(viewType))? " selected>"  : ">") .append(getPropString("Server_Requests")).append("</option>")
                    .append("<option value='AllUrls'").append(("AllUrls".equals(viewType))? " selected>" : ">").append(getPropString("All_URLs"))   .append("</option>")
                .append("</select>").append(intraSpace)
                    .append(getPropString("In_groups_of")).append(":<select onChange=\"javascript:setCount(this.value)\">")
                    .append("<option value='1'")  .append(("1".equals(groupCount))  ? " selected " : " ").append(">1")  .append("</option>")
                    .append("<option value='5'")  .append(("5".equals(groupCount))  ? " selected " : " ").append(">5")  .append("</option>")
                    .append("<option value='10'") .append(("10".equals(groupCount)) ? " selected " : " ").append(">10") .append("</option>")
                    .append("<option value='20'") .append(("20".equals(groupCount)) ? " selected " : " ").append(">20") .append("</option>")
                    .append("<option value='25'") .append(("25".equals(groupCount)) ? " selected " : " ").append(">25") .append("</option>")
                    .append("<option value='50'") .append(("50".equals(groupCount)) ? " selected " : " ").append(">50") .append("</option>")
                    .append("<option value='100'").append(("100".equals(groupCount))? " selected " : " ").append(">100").append("</option>")
                    .append("<option value='200'").append(("200".equals(groupCount))? " selected " : " ").append(">200").append("</option>")
                    .append("<option value='500'").append(("500".equals(groupCount))? " selected " : " ").append(">500").append("</option>")
                    .append("</select>").append(intraSpace)
                    .append(getPropString("HighLight")).append(":<input type='text' name='lookfor' id='lookfor' value='").append(htmlEncode(highLightString)).append("' size='20' onkeypress='return checkEnter(event, this)'>").append(intraSpace)
                .append("<a target='_blank' title='").append(getPropString("ZIP_hover")).append("' href='")
                .append("wfsessionviewer.jsp?IBIMON_viewType=ZIP")
                .append(monIdParm)
                .append("' style='white-space:nowrap;text-decoration:underline;color:#0000A0;'>").append(getPropString("ZIP_Session_Traces")).append("</a>")
                .append("</span><br>");
                // A copy of the toolbar is kept so that it can be repeated under the table once
                // the groups are written.
                headTailSb = new StringBuilder(sb.toString()); 
                nlsWriteAndEmpty(sb);
            }
            // When nothing matched, the message names the current view.
            if (null == transactions || transactions.isEmpty()) {
                if (!textOutput) {
                    sb.append("<h3>");
                }
                sb.append(getPropString("No_trace_lines_for")).append(':') ;
                if (("Urls".equals(viewType) || viewType==null)) {
                    sb.append(getPropString("URLs"));
                } else if ("AllUrls".equals(viewType)) {
                    sb.append(getPropString("All_URLs")) ;
                } else if ("SrvReq".equals(viewType)) {
                    sb.append(getPropString("Server_Requests"));
                } else {
                    sb.append("(unknown type)");
                }
                if (!textOutput) {
                    sb.append("</h3>");
                }
                nlsWriteAndEmpty(sb);
            } else {
                // showLines counts the groups and lines written, starting from 10000.
                int showLines = 10000 ;
                // nestNumber runs across the whole page, so every collapsible traceback span gets
                // a distinct id, Nest1, Nest2 and so on, even across groups.
                int nestNumber = 0; 
                for (WFSessionTraceTransaction tt : transactions) {
                    // In URL views a group is skipped when SrvUrls is active and it has no server
                    // requests (srvReqs null or 0), or when AllUrls is off and its type is
                    // anything but URL-STD or URL-SIGNON. Skipped groups neither count toward
                    // showGroups nor move the first or last id.
                    if (traceUrls && ((onlyUrlsWithSrvRequests && ( (tt.srvReqs == null) || ("0".equals(tt.srvReqs)))) || ( (!allUrls) && !(tt.type.equals("URL-STD") || tt.type.equals("URL-SIGNON"))  )))
                        continue;
                    if (showGroups==0) {
                        firstGroupId = tt.showId;
                    }
                    lastGroupId = tt.showId;
                    // Text mode writes the raw trace lines, each prefixed with the group id in URL
                    // views.
                    if (textOutput) {
                        showGroups ++ ;
                        for (WFSessionTraceLine tl : tt.lines) {
                            if (traceUrls) {
                                nlsWrite(tt.showId + " " + tl.rawLine);
                            } else {
                                nlsWrite(tl.rawLine);
                            }
                        }
                    } else {    
                        //open table once
                        if (showGroups==0) {
                            // The header row is written only before the first group and only for
                            // the expandable layout; adjustSimpleBars later fills its MaxTime
                            // cell.
                            if (expandable) {
                                sb.append("<table id='table1' style='height: 25px; width: 1100px;' cellSpacing='0'>");
                                sb.append("<tbody>");
                                sb.append("<tr>");
                                sb.append("<td style='width: 2px;'></td>") ;
                                sb.append("<td class='console-header' style='width: 65px;white-space:nowrap;'>")  .append(getPropString("Start"  )).append("</td>") ;
                                sb.append("<td class='console-header' style='width: 65px;white-space:nowrap;'>")  .append(getPropString("End"  )).append("</td>") ;
                                sb.append("<td id='maxTimeId' class='console-header' style='width: 125px;white-space:nowrap;'>(MaxTime)</td>");
                                sb.append("<td class='console-header' style='width: 910px;white-space:nowrap;'>") .append(getPropString("Details")).append("</td>");
                                sb.append("</tr>");
                            }
                            nlsWriteAndEmpty(sb);
                        }
                        showGroups ++ ;

                        // Times arrive as strings of milliseconds, and absent ones count as 0. The
                        // bar splits the total into web CPU, web wait, server only and DBMS. Total
                        // 1200, server 800, DBMS 300 and client CPU 100 give web 400, wait 300 and
                        // server only 500, so the four segments again sum to 1200. Wait is clipped
                        // at 0 when client CPU exceeds the web time.
                        long groupTime = tt.totTime != null ? Long.parseLong(tt.totTime) : 0;
                        long clientCPU = tt.clientCPU != null ? Long.parseLong(tt.clientCPU) : 0;
                        long srvTime = tt.srvTime != null ? Long.parseLong(tt.srvTime) : 0;
                        long srvDbmsTime = tt.srvDbmsTime != null ? Long.parseLong(tt.srvDbmsTime) : 0;
                        long justWebTime = groupTime - srvTime;
                        long clientWait = justWebTime - clientCPU;
                        if (clientWait < 0) 
                            clientWait = 0;
                        long justSrvTime = srvTime - srvDbmsTime;
                        if (groupTime>maxTime)
                            maxTime = groupTime;
                        showLines ++ ;
                        int groupLine = showLines;
                        if (expandable) {
                            // Hover titles give each segment in seconds with three decimals, so
                            // 1500 ms reads 1.500.
                            String clientCPUTitle = String.format("%.3f", clientCPU/1000.0)+" "+getPropString("web_CPU_seconds");
                            
                            String clientWaitTitle = String.format("%.3f", clientWait/1000.0)+" "+getPropString("web_wait_seconds");
                            String srvTitle = String.format("%.3f", justSrvTime/1000.0)+" "+getPropString("server_seconds");
                            String dbmsTitle = String.format("%.3f", srvDbmsTime/1000.0)+" "+getPropString("DBMS_seconds");
                           
                            sb.append("<tr><td style='width: 2px;'></td>") ;
                            // The cell shows characters 6 to 13 of the start time, with the full
                            // value as the hover title; this needs firstTime and lastTime to be at
                            // least 14 characters long.
                            sb.append("<td class='console-header-row' ID='Mark" + showGroups+"' style='text-align:center; text-decoration:none;'>");
                            sb.append("<a href='#' TITLE='Started:"+tt.firstTime+"' style='text-decoration:none;color:black;'>");
                            sb.append(htmlEncode(tt.firstTime.substring(6,14))).append("</a>&nbsp;");
                            sb.append("</td>\n") ;
                            // A group still in progress shows ? as its end, on a green background,
                            // and gets no timeline bar.
                            if (tt.active) {
                                sb.append("<td class='console-header-row' style='text-align:center; background-color: LightGreen;'>?") ;
                            } else {
                                sb.append("<td class='console-header-row' style='text-align:center; text-decoration:none;'>");
                                sb.append("<a href='#' TITLE='Ended:"+tt.lastTime+"' style='text-decoration:none;color:black;'>");
                                sb.append(htmlEncode(tt.lastTime.substring(6,14))).append("</a>&nbsp;");
                            }
                            sb.append("</td>\n") ;
                            if (tt.active) {
                                sb.append("<td class='console-header-row' style='text-align:left; background-color: #FFFFFF;'>&nbsp;") ;
                            } else {
                                // The bar cell stores groupTime as an attribute. The bar is a
                                // one-row table: a StartedAt spacer with the start milliseconds,
                                // four coloured segments with their time in a time attribute, and
                                // an EndedAt spacer with the end milliseconds. setTimeBars sizes
                                // the segments and stretches EndedAt; only showTimeToStartBars
                                // resizes StartedAt.
                                sb.append("<td class='console-header-row' ID='barCell" + showGroups+"' style='text-align:left; background-color: #FFFFFF;' groupTime='").append(groupTime).append("'>");
                                String imgTrailer = "'>";
                                // Under MSIE each image gets its own onclick calling timeSelect;
                                // other browsers wrap the whole bar table in one anchor.
                                if (isIE)
                                    imgTrailer = "' onclick='javascript:timeSelect("+showGroups+")'>";
                                else
                                    sb.append("<a href='javascript:timeSelect(").append(showGroups).append(");'>");
                                
                                sb.append("<table ID='barTable").append(showGroups).append("'>"); 
                                sb.append("<tr><td style='visibility:hidden; white-space:nowrap;'>");
                                sb.append("<img width='1' height='10' ID='StartedAt").append(showGroups).append("' style='background-color:White;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("' startedAtMilli='").append(String.valueOf(tt.startMilli)).append("' startedAt='").append(tt.firstTime.substring(6)).append(imgTrailer);  
                                sb.append("<img width='0' height='14' title='").append(clientCPUTitle) .append("' style='background-color:#0099CC;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("' time='").append(clientCPU).append(imgTrailer);  
                                sb.append("<img width='0' height='10' title='").append(clientWaitTitle).append("' style='background-color:#0099A8;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("' time='").append(clientWait).append(imgTrailer);  
                                sb.append("<img width='0' height='14' title='").append(srvTitle)      .append("' style='background-color:#CC9900;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("' time='").append(justSrvTime) .append(imgTrailer);  
                                sb.append("<img width='0' height='14' title='").append(dbmsTitle)     .append("' style='background-color:#000000;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("' time='").append(srvDbmsTime).append(imgTrailer);  
                                String endedAt = tt.lastTime.substring(6);
                                sb.append("<img width='0' height='10' ID='EndedAt").append(showGroups).append("' title='")  .append(getPropString("End"))  .append(' ').append(endedAt)  .append("' style='background-color:White;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("' endedAtMilli='").append(String.valueOf(tt.endMilli)).append("' endedAt='").append(endedAt).append(imgTrailer);  
                                sb.append("</td></tr></table>");
                                if (!isIE)
                                    sb.append("</a>");
                            }
                            sb.append("</td>\n") ;
                            sb.append("<td class='console-header-row' style='text-align:left; background-color: #FFFFFF;color:black;'>") ;
                            // The plus icon shows or hides this group's Detail span through
                            // toggleDetail.
                            sb.append("<a href='javascript:toggleDetail(" + showGroups + ");'><img border=0 id='Gif" + showGroups + "' src='"+IconsDir+"/plus.gif' ALT='"+getPropString("Toggle")+"'></A>"+"&nbsp;&nbsp;") ;
                        } else
                            sb.append("<br>&nbsp;<br>");
                        // A group flag other than n highlights the id in orange.
                        if (tt.flag.equalsIgnoreCase("n")) {
                            sb.append("Id:").append(htmlEncode(tt.showId)) ;
                        } else {
                            sb.append("Id:<span style='background-color:orange;'>").append(htmlEncode(tt.showId)).append("</span>") ;
                        }
                        if (tt.areaAnnotation!=null) {
                            sb.append(" <i>").append(htmlEncode(tt.areaAnnotation)).append("</i>");
                        }
                        sb.append(' ').append(htmlEncode(tt.showLiteral));
                        lastGroupId = tt.showId;
                        // In the procedure view, the first UrlID found in a group literal becomes
                        // the URL to start from when the user switches back to a URL view.
                        if (traceRequests && firstUrlId == null) {
                            String reqUrlId = WFSessionTrace.getStrValue(tt.showLiteral, "UrlID");
                            if (reqUrlId != null) {
                                firstUrlId = reqUrlId;
                            }
                        }
                        // Detail lines go in a preformatted block, which is wrapped in a hidden
                        // span when rows are expandable.
                        if (expandable)
                            sb.append("<span ID='Detail" + showGroups + "' style='display:none;color:black;'>") ;
                        sb.append("<pre>") ;
                        // contentLine and linesToMark number echoed procedure lines: contentLine
                        // is the next number to print (-1 outside a block) and linesToMark is the
                        // last number to print.
                        int iLine = 0;
                        int contentLine = -1;
                        int linesToMark= -1;
                        boolean insideNest = false; 
                        for (WFSessionTraceLine tl : tt.lines) {
                            //filter lines as necessary
                            if (traceUrls && onlyUrlsWithSrvRequests && !("UrlStart".equals(tl.lineType) || "UrlEnd".equals(tl.lineType) || "SrvStart".equals(tl.lineType) || "SrvEnd".equals(tl.lineType)))
                                continue;
                            showLines ++ ;
                            iLine++;
                            // A traceback opened by a Main line stays open over the following Nest
                            // lines and is closed at the first line that is not one.
                            if (insideNest && !"Nest".equals(tl.nesting)) {
                                sb.append("</span>");
                                insideNest = false;
                            }
                            // The offset into the transaction is right-aligned to the digit count
                            // of the group total: total 1234 and offset 56 give two padding spaces
                            // before 56. HttpClient lines show a blank instead of the offset.
                            if ((tl.timeStamp != null) && traceUrls) {
                                int ichar = String.valueOf(groupTime).length() - String.valueOf(tl.milliIntoTrans).length(); 
                                for (int i=0;i<ichar;i++) {
                                    sb.append("&nbsp;");
                                }
                                if ("HttpClient".equals(tl.lineType))
                                    sb.append("&nbsp;");
                                else
                                    sb.append(String.valueOf(tl.milliIntoTrans));
                                if (!isIE) {
                                    sb.append("<a href='javascript:toggleDetailBars(" + showGroups + ");' TITLE='@").append(tl.timeStamp).append("'>") ;
                                    // The detail bar puts a marker at the line's share of the
                                    // group time. An offset of 300 in a 1200 ms group gives
                                    // leading 25 and trailing 104 - 25 = 79 pixels. Only the left
                                    // arrow starts visible; toggleDetailBars flips the hidden
                                    // state of every image with this group's DetailBar class.
                                    int leading = 0 ;
                                    if (groupTime>0) {
                                        leading = (100*tl.milliIntoTrans)/(int)groupTime;
                                    }
                                    int trailing = 104-leading ;
                                    if (trailing<0)
                                        trailing=0;
                                    sb.append("<img width='5' height='8' title='@").append(tl.timeStamp).append("' class='DetailBar").append(showGroups).append("' style='background-color:#FFFFC0;vertical-align:middle;' noibitranslate SRC='").append(ibiHtmlRootDir).append("/ibi/html/describe/arrowlt.gif'>");  
                                    sb.append("<img width='5' height='8' title='@").append(tl.timeStamp).append("' class='DetailBar").append(showGroups).append("' hidden='true' style='background-color:#FFFFC0;vertical-align:middle;' noibitranslate SRC='").append(ibiHtmlRootDir).append("/ibi/html/describe/arrowrt.gif'>"); 
                                    sb.append("<img width='2' height='8' title='@").append(tl.timeStamp).append("' class='DetailBar").append(showGroups).append("' hidden='true' style='background-color:#FFFFFF;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("'>");
                                    sb.append("<img width='").append(leading).append("' height='4' title='@").append(tl.timeStamp).append("' class='DetailBar").append(showGroups).append("' hidden='true' style='background-color:#FFFFC0;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("'>");
                                    sb.append("<img width='3' height='8' title='@").append(tl.timeStamp).append("' class='DetailBar").append(showGroups).append("' hidden='true' style='background-color:#0000C0;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("'>");
                                    sb.append("<img width='").append(trailing).append("' height='4' title='@").append(tl.timeStamp).append("' class='DetailBar").append(showGroups).append("' hidden='true' style='background-color:#FFFFC0;vertical-align:middle;' noibitranslate SRC='").append(SpaceImageGif).append("'>");
                                    sb.append("</a>"); 
                                }
                                sb.append("&nbsp;");
                            } else if (traceRequests) {
                                if (tl.lineType != null) {
                                    if ("---Focexec-Start---".equals(tl.lineType)) {
                                        // The request id starts one character after RequestID and
                                        // ends at the next space; the link reopens that request
                                        // alone as plain text.
                                        int iReqID = tl.showLine.indexOf("RequestID") ;
                                        int reqIdAt = iReqID + "RequestID".length() + 1;
                                        int reqIdEnd = tl.showLine.indexOf(' ', reqIdAt);
                                        String fexReqId = tl.showLine.substring(reqIdAt, reqIdEnd);
                                        sb.append("<A target='_blank' title='").append(getPropString("Return_FEX_in_plain_text"))
                                            .append("' href='")
                                            .append("wfsessionviewer.jsp?IBIMON_count=1&IBIMON_outputType=TEXT&IBIMON_reqId=")
                                            .append(fexReqId)
                                            .append(monIdParm).append("' style='text-decoration:underline;color:#0000CC;'>");
                                        sb.append(getPropString("Plain_text")).append("</A>:");
                                    } else {
                                        sb.append("     ");
                                    }
                                } else {
                                    // EX -LINES n ... EDAPUT starts a block of n numbered lines,
                                    // the EX line itself being 0001; for n = 3 the next two read
                                    // 0002 and 0003 and later ones read ....:. EX * starts an
                                    // open-ended block (50000 stands for no limit) whose first
                                    // line reads ****: and whose numbering stops at END*. An
                                    // unparsable n sets linesToMark to -1, so the block shows only
                                    // dots.
                                    if (tl.showLine.startsWith("EX -LINES ") && tl.showLine.indexOf(" EDAPUT ")>0) {
                                        int i = tl.showLine.indexOf(" EDAPUT ");
                                        try {
                                            linesToMark = Integer.parseInt(tl.showLine.substring("EX -LINES ".length(),i));
                                        } catch(NumberFormatException e) {
                                            linesToMark = -1;
                                        }
                                        contentLine = 1;
                                    } else if (tl.showLine.startsWith("EX * ")) {
                                        contentLine = 0;
                                        linesToMark = 50000;
                                    } else if (linesToMark == 50000 && tl.showLine.startsWith("END*")) {
                                        contentLine = -1;
                                        linesToMark = -1;
                                    }
                                    if (contentLine >= 0 && contentLine<=linesToMark) {
                                        if (contentLine > 0) {
                                            sb.append(String.format("%04d",contentLine)).append(':');
                                        } else {
                                            sb.append("****:");
                                        }
                                        contentLine ++;
                                    } else {
                                        sb.append("....:");
                                    }
                                }
                            }
                            // Lines flagged Y or W are highlighted in orange unless they sit
                            // inside an open traceback span.
                            boolean lineIsOrange = false;
                            if (!insideNest && ("Y".equalsIgnoreCase(tl.flag) || "W".equalsIgnoreCase(tl.flag))) {
                                sb.append("<span style='background-color:orange;'>") ;
                                lineIsOrange = true;
                            }
                            if (tl.level != null) {
                                sb.append(tl.level).append(' ');
                            }
                            String restOfLine = null;
                            boolean needsAppend = true;
                            String lineSuffix = null;
                            // For server start and end lines, the request type follows ReqType
                            // plus two characters. Only types whose proceureLog flag is set get
                            // their request id turned into a link that opens that request in the
                            // procedure view; the first such id is kept for setView. Other server
                            // lines are written unchanged through needsAppend.
                            if ("SrvStart".equals(tl.lineType) || "SrvEnd".equals(tl.lineType)) {
                                
                                int iReqID = tl.showLine.indexOf("RequestID");
                                int iReqType = tl.showLine.indexOf("ReqType");
                                NGClientReqTypes ngReqType = null;
                                boolean fexCall = false;
                                if (iReqType > 0) {
                                    String reqTypeStr = tl.showLine.substring(iReqType + "ReqType".length() + 2);
                                    if (reqTypeStr.contains(" ")) {
                                        reqTypeStr = reqTypeStr.substring(0, reqTypeStr.indexOf(' '));
                                    }
                                    ngReqType = NGClientReqTypes.getReqTypeFor(reqTypeStr);
                                    fexCall = ngReqType.proceureLog;
                                }
                                if (iReqID > 0 && fexCall) {
                                    int reqIdAt = iReqID + "RequestID".length() + 2;
                                    String startLine = tl.showLine.substring(0,reqIdAt);
                                    String lineReqId = tl.showLine.substring(reqIdAt);
                                    int i = lineReqId.indexOf(' ');
                                    String endLine = lineReqId.substring(i);
                                    lineReqId = lineReqId.substring(0, i); 
                                    if (firstRequestId==null)
                                        firstRequestId = lineReqId;
                                    sb.append(htmlEncode(startLine));
                                    sb.append("<A target='_blank' title='") .append(getPropString("Examine_FEX_execution"))
                                        .append("' href='")
                                        .append("wfsessionviewer.jsp?IBIMON_count=1&IBIMON_reqId=")
                                        .append(lineReqId).append(monIdParm).append("' style='text-decoration:underline;color:#0000CC;'>");
                                    sb.append(htmlEncode(lineReqId)).append("</A>");
                                    int iMsg = endLine.indexOf("numFocMsgs");
                                    // On a SrvEnd line flagged W, the word numFocMsgs is
                                    // highlighted in orange within the rest of the line.
                                    if ("SrvEnd".equals(tl.lineType) && (tl.flag.equals("W")) && (iMsg>=0)) {
                                        sb.append(htmlEncode(endLine.substring(0, iMsg)));
                                        sb.append("<span style='background-color:orange;'>") .append("numFocMsgs").append("</span>");
                                        endLine = endLine.substring(iMsg+"numFocMsgs".length());
                                    }
                                    sb.append(htmlEncode(endLine));
                                    needsAppend = false;
                                }
                            } else if ("RepEnd".equals(tl.lineType) || "UrlEnd".equals(tl.lineType) || "SesEnd".equals(tl.lineType) || "---Server-Report---".equals(tl.lineType)) {
                                // End lines may carry File=, UrlID=, Trace=, UrlStatus= and
                                // UrlError= fields. Each value starts two characters after its
                                // keyword and ends at the next space, so File= abc.htm Size= 5
                                // yields abc.htm. Each step below writes the part of restOfLine it
                                // has handled and leaves the remainder for the next step.
                                String fileIdParm = null;
                                int iFileId = tl.showLine.indexOf("File=");
                                if (iFileId > 0) {
                                    int idAt = iFileId + "File".length() + 2;
                                    fileIdParm = tl.showLine.substring(idAt);
                                    int i = fileIdParm.indexOf(' ');
                                    if (i>0)
                                        fileIdParm = fileIdParm.substring(0,i);
                                }
                                String urlIdParm = null;
                                int iUrlId = tl.showLine.indexOf("UrlID");
                                if (iUrlId > 0) {
                                    int idAt = iUrlId + "UrlID".length() + 2;
                                    urlIdParm = tl.showLine.substring(idAt);
                                    int i = urlIdParm.indexOf(' ');
                                    if (i>0)
                                        urlIdParm = urlIdParm.substring(0,i);
                                }
                                restOfLine = tl.showLine;
                                // The File value is linked through the ReportID text, or through
                                // the UrlID text on UrlEnd lines. A UrlEnd line also gets a
                                // Headers link to the URL's .headers file; its return value is not
                                // needed because the anchor text is fixed.
                                if (fileIdParm != null) {
                                    String keyWord = "ReportID" ;
                                    if ("UrlEnd".equals(tl.lineType)) 
                                        keyWord="UrlID";
    
                                    restOfLine = makeViewFileAnchor(sb, monIdParm, restOfLine, keyWord, "Examine_Output", fileIdParm);
                                    if ("UrlEnd".equals(tl.lineType) && urlIdParm !=null) {
                                        makeViewFileAnchor(sb, monIdParm, " Headers ", null, "Examine_Output", urlIdParm+".headers"); 
                                    }
                                }
                                // The Trace value becomes a link to the URL's .trace file, which
                                // requires a UrlID on the line.
                                int iTraceID = restOfLine.indexOf(" Trace= ");
                                if (("UrlEnd".equals(tl.lineType) || "SesEnd".equals(tl.lineType)) && iTraceID >= 0 && urlIdParm != null) {
                                    String startLine = restOfLine.substring(0,iTraceID+1);
                                    String anchorId = restOfLine.substring(iTraceID+1);
                                    int i = anchorId.indexOf(' ', "Trace".length()+2);
                                    restOfLine = anchorId.substring(i);
                                    anchorId = anchorId.substring(0, i); 
                                    sb.append(htmlEncode(startLine));
                                    sb.append("<A target='_blank' title='").append(getPropString("Examine_Trace"))
                                        .append("' href='")
                                        .append("wfsessionviewer.jsp?IBIMON_fileId=")
                                        .append(urlIdParm).append(".trace")
                                        .append(monIdParm).append("' style='text-decoration:underline;color:#0000CC;'>");
                                    sb.append(htmlEncode(anchorId)).append("</A>");
                                }
                                // The status code is shown through getDisplayForHTTPStatus and
                                // highlighted in orange when isAok is false.
                                int iUrlStatus = restOfLine.indexOf(" UrlStatus= ");
                                if ("UrlEnd".equals(tl.lineType) && iUrlStatus > 0) {
                                    iUrlStatus += "UrlStatus".length() + 2;
                                    String startLine = restOfLine.substring(0, iUrlStatus + 1);
                                    String urlStatus = restOfLine.substring(iUrlStatus + 1);
                                    int i = urlStatus.indexOf(' ');
                                    restOfLine = urlStatus.substring(i);
                                    urlStatus = urlStatus.substring(0, i);

                                    sb.append(htmlEncode(startLine));
                                    HTTPStatus httpStatus = HTTPStatus.getHTTPStatus(urlStatus);
                                    if (!httpStatus.isAok())  {
                                        sb.append("<span style='background-color:orange;'>").append(
                                            htmlEncode(HTTPStatus.getDisplayForHTTPStatus(urlStatus))).append("</span>");
                                    } else {
                                        sb.append(htmlEncode(HTTPStatus.getDisplayForHTTPStatus(urlStatus)));
                                    }
                                }
                                // Any UrlError value on a UrlEnd line is shown in orange.
                                int iUrlError = restOfLine.indexOf("UrlError= ");
                                if ("UrlEnd".equals(tl.lineType) && iUrlError >= 0) {
                                    iUrlError += "UrlError".length() + 2;
                                    String startLine = restOfLine.substring(0,iUrlError);
                                    String urlError = restOfLine.substring(iUrlError);
                                    int i = urlError.indexOf(' ');
                                    restOfLine = urlError.substring(i);
                                    urlError = urlError.substring(0, i);
                                    
                                    sb.append(htmlEncode(startLine));
                                    sb.append("<span style='background-color:orange;'>") .append(htmlEncode(urlError)).append("</span>");
                                }
                                sb.append(htmlEncode(restOfLine));
                                needsAppend = false;
                            } else {
                                // On any other line, a Main line starts a traceback whose first
                                // word becomes a link that toggles span Nest n; when the first
                                // space is at position 0 or 1, *** is used as the link text
                                // instead. The span opens after this line through lineSuffix, so
                                // the Main line itself stays visible.
                                restOfLine = tl.showLine;
                                if (tl.nesting != null && "Main".equals(tl.nesting)) {
                                    nestNumber ++;
                                    sb.append("<a href='javascript:toggleSpan(Nest").append(nestNumber).append(");' title='").append(getPropString("Show_Traceback")).append("'>");
                                    int aftLineType = restOfLine.indexOf(' ');
                                    if (aftLineType < 2) {
                                        sb.append("***</a>"); 
                                    } else {
                                        sb.append(htmlEncode(restOfLine.substring(0, aftLineType))).append("</a>"); 
                                        restOfLine = restOfLine.substring(aftLineType);
                                    }
                                    needsAppend = false;
                                    insideNest = true;
                                    lineSuffix = "<span ID='Nest"+nestNumber+"' style='display:none;color:black;'>";
                                }
                                // A File= field on any other line becomes a link to that file,
                                // with the file id taken from the link text.
                                if (restOfLine.indexOf(" File=")>=0)
                                    restOfLine = makeViewFileAnchor(sb, monIdParm, tl.showLine, "File", "Examine_Trace", null);
                                sb.append(htmlEncode(restOfLine));
                                needsAppend = false;
                            }
                            // needsAppend is still true only for server lines that did not get a
                            // request link; they are written escaped and otherwise unchanged.
                            if (needsAppend)
                                sb.append(htmlEncode(tl.showLine));
                            if (lineIsOrange) {
                                sb.append("</span>");
                                lineIsOrange = false;
                            }
                            // Lines are separated by newlines inside the pre block, with none
                            // after the last line of the group.
                            if (iLine<tt.lines.size())
                                sb.append('\n');
                            if (lineSuffix != null) {
                                sb.append(lineSuffix);
                                lineSuffix = null;
                            }
                        }
                        if (expandable) {
                            sb.append("</pre></span>");
                            sb.append("</td></tr>\n");
                        } else {
                            sb.append("</pre>\n");
                        }
                        // Each group is written and the builder emptied before the next one, so
                        // output is sent group by group.
                        nlsWriteAndEmpty(sb);
                    }
                }
                //end of transactions collection
                if (!textOutput && showGroups>0) {
                    if (expandable) {
                        nlsWrite("</tbody>");
                        nlsWrite("</table>");
                    }
                    nlsWriteAndEmpty(headTailSb);
                    //bottom stuff
                    StringBuilder foot = new StringBuilder();
                    foot.append("<br><span style='font-size:-1px;font-family:Arial'>") .append(getPropString("help_Timeline")).append("</span><br>");
                    foot.append("<br><table id='table1' style='height: 25px;' cellSpacing='0'><tbody>");
                    // browser performance data
                    if (browserPerf!=null) {
                        foot.append("<tr><td style='width: 2px;'></td>");
                        foot.append("<td class='console-header' style='white-space:nowrap;'>");
                        foot.append("Browser<br>Performance").append("</td>") ;
                        foot.append("<td class='console-header' style='text-align:left; background-color: #FFFFFF;'>") ;
                        foot.append(browserPerf) ;
                        foot.append("&nbsp;&nbsp;</td></tr>") ;
                    }
                    UserAgentBean uab = UserAgentFactory.getInstance().getUserAgentBean(sessionTrace.getUserAgent());
                    foot.append("<tr><td style='width: 2px;'></td>");
                    foot.append("<td class='console-header' style='white-space:nowrap;'>");
                    foot.append(getPropString("foot_Browser")).append("</td>");
                    foot.append("<td class='console-header' style='text-align:left; background-color: #FFFFFF;'>&nbsp;&nbsp;") ;
                    foot.append(getPropString("foot_Name")).append("&nbsp;:&nbsp;").append(htmlEncode(uab.getBrowserName())).append("&nbsp");
                    foot.append('(').append(uab.getBrowserVersion()).append(")&nbsp;&nbsp;") ;
                    foot.append(getPropString("foot_OS")).append("&nbsp;:&nbsp;").append(htmlEncode(uab.getBrowserOS())).append("&nbsp;<br>&nbsp;&nbsp;") ;
                    foot.append(getPropString("foot_User_Agent")).append("&nbsp;:&nbsp;").append(htmlEncode(sessionTrace.getUserAgent())).append("&nbsp;&nbsp;</td></tr>") ;
                    foot.append("<tr><td style='width: 2px;'></td>");
                    foot.append("<td class='console-header' style='white-space:nowrap;'>");
                    foot.append(getPropString("foot_Build")).append("</td>") ;
                    foot.append("<td class='console-header' style='text-align:left; background-color: #FFFFFF;'>&nbsp;&nbsp;") ;
                    foot.append(htmlEncode(sessionTrace.getBuild())) .append("&nbsp;&nbsp;</td></tr>") ;
                    foot.append("</tbody></table>") ;
                    nlsWriteAndEmpty(foot);
                }
            }
            sessionTrace = null;
        }
        // HTML pages end with a table of this session's existing trace folders, one row group per
        // day with at most ten folders per row. Continuation rows get a blank date cell and the
        // cell2 styles.
        if (!textOutput) {
            //list existing session trace folders
            Collection<String> dayFolders = WFSessionTrace.listTraceFolders(sessid, null);
            if (dayFolders != null && dayFolders.size()>0) {
                StringBuilder folderTable = new StringBuilder();
                boolean didHeader = false; 
                for (String dayFolder : dayFolders) { 
                    Collection<String> folders = WFSessionTrace.listTraceFolders(sessid, dayFolder);
                    int icnt = 0 ;
                    String cellType = "cell" ;
                    for (String foldername : folders) {
                        if (!didHeader) {
                            folderTable.append("<br><table id='tablex' style='height: 25px;' cellSpacing='0'>") .append("<tbody>");
                            folderTable.append("<tr>");
                            folderTable.append("<td class='console-header' style='white-space:nowrap;'>&nbsp;Date&nbsp;</td>");
                            folderTable.append("<td colspan='10' class='console-header' style='white-space:nowrap;text-align:left;'>&nbsp;&nbsp;&nbsp;Existing session traces ") .append("&nbsp;</td>");
                            folderTable.append("<tr>");
                            didHeader = true;
                        }
                        if (icnt % 10 == 0) {
                            if (icnt == 0) {
                                folderTable.append("<tr>");
                                folderTable.append("<td class='console-header-leftcell' style='white-space:nowrap;'>&nbsp;").append(dayFolder).append("&nbsp;</td>");
                            } else {
                                folderTable.append("</tr>");
                                folderTable.append("<tr>");
                                folderTable.append("<td class='console-header-leftcell2' style='white-space:nowrap;'>&nbsp;</td>");
                                cellType = "cell2" ;
                            }
                        }
                        //immediately after the date - have the folder content shortened. 
                        String showFolder = foldername.substring(dayFolder.length()+1);
                        if (foldername.equals(titleString)) {
                            folderTable.append("<td class='console-header-").append(cellType).append("' style='text-align:left; background-color:#8080ff;color:#ffffff'>&nbsp;&nbsp;");
                            folderTable.append(showFolder).append("&nbsp;&nbsp;</td>");
                        } else {
                            folderTable.append("<td class='console-header-").append(cellType).append("' style='text-align:left; background-color: #FFFFFF;'>&nbsp;&nbsp;") ;
                            folderTable.append("<A target='").append(foldername).append("' href='")
                                .append("wfsessionviewer.jsp?IBIMON_sessionPath=").append(java.net.URLEncoder.encode(foldername))
                                .append("' style='text-decoration:underline;color:#0000CC;'>");
                            folderTable.append(showFolder).append("</a>&nbsp;&nbsp;</td>");
                        }
                        icnt ++ ;
                    }
                }
                if (didHeader) {
                    folderTable.append("</tr></tbody></table>");
                    nlsWriteAndEmpty(folderTable);
                }
            }
            // Generated script: every navigation function reloads this viewer with IBIMON_
            // parameters plus getAllParms, which adds the monitor or session path, count, view,
            // file number and the current highlight text. Server values go through jsEncode before
            // they are placed inside the quoted strings.
            StringBuilder js = new StringBuilder(5000);
            js.append("<script type='text/javascript'>\n");
            js.append("function setTrace(how) {\n");
            js.append("   traceLevel = how ; \n");
            js.append("   changeTrace() ; \n");
            js.append("}\n");
            js.append("function setPopUp(setting) {\n");
            js.append("   var jstrace = (setting=='ON') ? 'POPUP' : 'ON' ; \n");
            js.append("   if (IbiJSTrace.setJsTrace) { \n");
            js.append("       IbiJSTrace.setJsTrace(jstrace, monitorId); \n");
            js.append("   }\n");
            js.append("}\n");
            js.append("function setFexOptions() {\n");
            js.append("   var echoParm='Off'; \n");
            js.append("   var echoSelect = document.querySelector('input[name=\"ECHO\"]:checked'); \n");
            js.append("   if (echoSelect) echoParm=echoSelect.value; \n");
            js.append("   var sqlParm='Off'; \n");
            js.append("   var sqlSelect = document.querySelector('input[name=\"SQL\"]:checked'); \n");
            js.append("   if (sqlSelect) sqlParm=sqlSelect.value; \n");
            js.append("   fexOptions = 'Echo'+echoParm + 'Sql'+sqlParm ; \n");
            js.append("   changeTrace() ; \n");
            js.append("}\n");
            js.append("function changeTrace() {\n");
            js.append("    window.location = 'wfsessionviewer.jsp?IBIMON_setTrace='+traceLevel +'&IBIMON_fexOptions='+fexOptions + getAllParms(); \n");
            js.append("}\n");
            js.append("function setCount(count) {\n");
            // Changing the count or the level restarts from the first group shown, using filter
            // START.
            js.append("\t   window.location = 'wfsessionviewer.jsp?IBIMON_filter=START&").append(jsEncode(idName)).append('=').append(jsEncode(firstGroupId)).append("&IBIMON_count='+count + getAllParms(); \n");
            js.append("}\n");
            js.append("function setLevel(level) {\n");
            //sets view level for the trace lines
            js.append("\t   window.location = 'wfsessionviewer.jsp?IBIMON_filter=START&").append(jsEncode(idName)).append('=').append(jsEncode(firstGroupId)).append("&IBIMON_level='+level + getAllParms(); \n");
            js.append("}\n");
            // When rendering found no id, the view switch starts from ALL.
            if (firstRequestId == null) {
                firstRequestId="ALL";
            }
            if (firstUrlId == null) {
                firstUrlId="ALL";
            }
            js.append("function getAllParms() { \n");
            js.append("    var allParms = '").append(jsEncode(allParms)).append("'; \n");
            js.append("\t   var lookCtl = document.getElementById('lookfor'); \n");
            js.append("    if (lookCtl != null && lookCtl.value != '')    \n");
            js.append("        allParms += '&IBIMON_highlight='+lookCtl.value; \n");
            js.append("    return allParms; \n");
            js.append("}\n");
            js.append("function initDisplay() {\n");
            js.append("    if (window.ibiLog) window.ibiLog.postPerf='OFF'; \n");
            js.append("    adjustSimpleBars(getMaximum());\n");
            js.append("\t   var lookCtl = document.getElementById('lookfor'); \n");
            js.append("    if (lookCtl != null && lookCtl.value != '')    \n");
            js.append("        highLight(lookCtl.value);   \n");
            js.append("}\n");
            // Switching the view starts from the request id or URL id remembered during rendering.
            js.append("function setView(view) {\n");
            js.append("    var idKey = '';\n");
            js.append("    if (view == 'SrvReq') {\n");
            js.append("         idKey= 'IBIMON_reqId=").append(jsEncode(firstRequestId)).append("';\n");
            js.append("    } else {\n");
            js.append("\t        idKey= 'IBIMON_urlId=").append(jsEncode(firstUrlId)).append("';\n");
            js.append("    }\n");
            js.append("\t   window.location = 'wfsessionviewer.jsp?IBIMON_filter=START&'+idKey+'&IBIMON_viewType='+view + getAllParms(); \n");
            js.append("}\n");
            // Choosing a file, refreshing, and changing the cache level all jump to the LAST group
            // of the current id type.
            js.append("function setFileNum(newFileNum) {\n");
            js.append("\t   window.location = 'wfsessionviewer.jsp?").append(jsEncode(idName)).append("=LAST").append("&IBIMON_fileNum='+newFileNum + getAllParms(); \n");
            js.append("}\n");
            // Previous pages backwards from the first group shown (filter STOP); next pages
            // forwards from the last one (filter START1).
            js.append("function previousTrans() {\n");
            js.append("\t   window.location = 'wfsessionviewer.jsp?IBIMON_filter=STOP&").append(jsEncode(idName)).append('=').append(jsEncode(firstGroupId)).append("' + getAllParms(); \n");
            js.append("}\n");
            js.append("function nextTrans() {\n");
            //when going forward - look UP from the last group shown
            js.append("\t   window.location = 'wfsessionviewer.jsp?IBIMON_filter=START1&").append(jsEncode(idName)).append('=').append(jsEncode(lastGroupId)).append("' + getAllParms(); \n");
            js.append("}\n");
            js.append("function lastTrans() {\n");
            js.append("\t   window.location = 'wfsessionviewer.jsp?").append(jsEncode(idName)).append("=LAST").append("' + getAllParms(); \n");
            js.append("}\n");
            js.append("function TextOutput() {\n");
            js.append("\t   window.location = 'wfsessionviewer.jsp?IBIMON_filter=START&").append(jsEncode(idName)).append('=').append(jsEncode(firstGroupId)).append("&IBIMON_outputType=TEXT' + '").append(jsEncode(allParms)).append("';");
            js.append("}\n");
            js.append("function ZipOutput() {\n");
            js.append("\t   window.location = 'wfsessionviewer.jsp?IBIMON_viewType=ZIP").append(jsEncode(monIdParm)).append("';");
            js.append("}\n");
            js.append("function RefreshNow0() {\n");
            js.append("\t   window.location.reload(true);");
            js.append("}\n");
            js.append("function setcacheLevel(level) {\n");
            js.append("\t   window.location = 'wfsessionviewer.jsp?").append(jsEncode(idName)).append("=LAST").append("&IBFS_cacheLevel='+level + getAllParms(); \n");
            js.append("}\n");
            js.append("function RefreshNow() {\n");
            js.append("\t   window.location = 'wfsessionviewer.jsp?").append(jsEncode(idName)).append("=LAST").append("' + getAllParms(); \n");
            js.append("}\n");
            // Returns the maxTime computed while the groups were rendered, in milliseconds.
            js.append("function getMaximum() { \n");
            js.append("\t\treturn ").append(Long.toString(maxTime)).append("; ");
            js.append("}\n");
            // toggleDetail shows or hides a group's lines, switches between the plus and minus
            // icons, and scrolls the group's start cell into view when its bottom lies below the
            // visible height.
            js.append("function toggleDetail(lineNum) {\n");
            js.append("\tvar markCell =  document.getElementById('Mark'+lineNum); \n");
            js.append("\tvar detailTab =  document.getElementById('Detail'+lineNum); \n");
            js.append("\tvar plusMinusImg =  document.getElementById('Gif'+lineNum); \n");
            js.append("\tif (detailTab.style.display == 'block') { \n");
            js.append("\t\tdetailTab.style.display = 'none'; \n");
            js.append("\t\tplusMinusImg.src='").append(jsEncode(IconsDir)).append("'+'/plus.gif'; \n");
            js.append("\t} else { \n");
            js.append("\t\tdetailTab.style.display = 'block';");
            js.append("\t\tplusMinusImg.src='").append(jsEncode(IconsDir)).append("'+'/minus.gif'; \n");
            js.append("     var viewPort = (document.compatMode === 'CSS1Compat') ? document.documentElement : document.body;\n");
            js.append("     if (markCell.getBoundingClientRect().bottom> viewPort.clientHeight) \n");
            js.append("\t         markCell.scrollIntoView(false); \n");
            js.append("\t} \n");
            js.append("} \n");
            // toggleSpan receives the span element itself, reached through its Nest id used as a
            // global name in the link.
            js.append("function toggleSpan(span) {\n");
            js.append("\tif (span.style.display == 'block') { \n");
            js.append("\t\tspan.style.display = 'none'; \n");
            js.append("\t} else { \n");
            js.append("\t\tspan.style.display = 'block';");
            js.append("\t} \n");
            js.append("} \n");
            js.append("function toggleDetailBars(lineNum) {\n");
            js.append("    var detailBars = document.querySelectorAll('.DetailBar'+lineNum); \n");

            js.append("    for (i = 0; i < detailBars.length; i++) {  \n");
            js.append("    \t   var abar = detailBars[i];  \n");
            js.append("    \t   if (abar.hidden)  \n");
            js.append("    \t\t\tabar.hidden = false; \n");
            js.append("    \t   else \n");
            js.append("    \t\t\tabar.hidden = true; \n");
            js.append("    } \n");
            js.append("} \n");
            js.append("function checkEnter(event, textBox) {\n");
            js.append("\t\tif (event.keyCode == 13) { \n");
            js.append("\t\t    highLight(textBox.value); \n");
            js.append("     } \n");
            js.append("\t\treturn true; \n");
            js.append("} \n");
            // highLight colours the start cell yellow for each group whose detail text contains
            // the search string, compared in upper case, and clears it for the others; an empty
            // string clears them all.
            js.append("function highLight(someString) {\n");
            js.append("\t\tvar upperString=someString.toUpperCase(); \n");
            js.append("\t\tvar iGrp=0; \n");
            js.append("\t\twhile (iGrp<= ").append(showGroups).append(") \n");
            js.append("\t\t{ \n");
            js.append("\t\t\t++iGrp; \n");
            js.append("\t\t\tvar markCell = document.getElementById('Mark'+iGrp); \n");
            js.append("\t\t\tif (markCell == null) \n");
            js.append("\t\t\t\t   continue; \n");
            js.append("\t\t\tvar detailSpan = document.getElementById('Detail'+iGrp); \n");
            js.append("\t\t\tif (detailSpan == null) \n");
            js.append("\t\t\t\t   continue; \n");
            js.append("         var newHTML = ''; \n");
            js.append("         var detailHTML = detailSpan.innerHTML; \n");
            js.append("         var upperHTML = detailHTML.toUpperCase(); \n");
            js.append("         var iFnd = upperHTML.indexOf(upperString); \n");
            js.append("\t\t\tif (iFnd>=0 && upperString.length>0) { \n");
            js.append("\t\t\t    markCell.style.backgroundColor='yellow'; \n");
            js.append("             newHTML += detailHTML;  \n");
            js.append("\t\t     } else { \n");
            js.append("\t\t\t    markCell.style.backgroundColor=''; \n");
            js.append("\t\t     } \n");
            js.append("\t\t} \n");
            js.append("}\n");
            // On load every bar is scaled so that the slowest group fills 100 pixels, and the
            // header shows that time in seconds to three significant digits.
            js.append("function adjustSimpleBars(maxTime) { \n");
            js.append("\t\tvar headCell= document.getElementById('maxTimeId'); \n");
            js.append("\t\tvar barWidth = 100;\n"); // determines base for simple bar - could be made an option
            js.append("\t\tif (headCell)  \n");
            js.append("\t\t\theadCell.innerHTML=(new Number(maxTime/1000)).toPrecision(3)+' ").append(getPropString("Max")).append("'; \n");
            js.append("\t\tadjustTimeBars(barWidth, maxTime, -1, -1); \n");
            js.append("} \n");

            // adjustTimeBars walks barCell1, barCell2 and so on until one is missing. When a range
            // is selected, groups outside lineLow..lineHigh get width 0 and so show no segments.
            js.append("function adjustTimeBars(barWidth, maxTime, lineLow, lineHigh) { \n");
            js.append("\t\tvar iGrp=0; \n");
            js.append("\t\twhile (iGrp<= ").append(showGroups).append(") \n");
            js.append("\t\t{ \n");
            js.append("\t\t\t++iGrp; \n");
            js.append("\t\t    var barCell =  document.getElementById('barCell'+iGrp); \n");
            js.append("\t\t\tif (barCell == null) \n");
            js.append("\t\t\t\tbreak; \n");
            js.append("\t\t\tbarCell.style.backgroundColor=''; \n");
            js.append("\t\t\tvar barTable = document.getElementById('barTable'+iGrp); \n");
            js.append("\t\t\tif (barTable == null) \n");
            js.append("\t\t\t\tbreak; \n");
            js.append("\t\t\tvar tbody = barTable.childNodes[0]; \n");
            js.append("\t\t\tvar tr = tbody.childNodes[0]; \n");
            js.append("\t\t\tvar td = tr.childNodes[0]; \n");
            js.append("\t\t\tvar thisLineWidth = 0; \n");
            js.append("\t\t\tif (lineLow<0 || (iGrp >= lineLow && iGrp <= lineHigh )) \n");
            js.append("\t\t\t    thisLineWidth = barWidth; \n");
            js.append("\t\t\ttd.style.visibility='visible'; \n");
            js.append("\t\t\tsetTimeBars(thisLineWidth, maxTime, td.childNodes); \n");
            js.append("\t\t} \n");
            js.append("} \n");
            // setTimeBars gives each image with a time attribute the width time * barWidth /
            // maxTime and stretches the last image, EndedAt, over what is left. With barWidth 100,
            // maxTime 2000 and segments of 100, 300, 500 and 300 ms, the widths are 5, 15, 25 and
            // 15 pixels, leaving 40 for EndedAt.
            js.append("function setTimeBars(barWidth, maxTime, childNodes) { \n");
            js.append("\t\t\tvar img; \n");
            js.append("\t\t\tvar usedWidth=0; \n");
            js.append("\t\t\tfor (i=0;i<childNodes.length;i++) { \n");
            js.append("\t\t\t\timg=childNodes[i]; \n");
            js.append("\t\t\t    img.width = 0; \n");   //default
            js.append("\t\t\t\tvar time = img.getAttribute('time'); \n");
            js.append("\t\t\t\tif (time != null ) { \n");   
            js.append("\t\t\t        var newWidth = (time*barWidth)/maxTime ; \n");  
            js.append("\t\t\t        img.width = newWidth; \n");
            js.append("\t\t\t        usedWidth += newWidth; \n");
            js.append("\t\t\t    }  \n");
            js.append("\t\t\t} \n");
            js.append("\t\t\tif (img != null && img.getAttribute('endedAtMilli') != null) { \n"); //last image here has the ActionEnd time
            js.append("\t\t\t    if (usedWidth<barWidth)  \n");
            js.append("\t\t\t        img.width = barWidth - usedWidth;  \n"); //line the last bar up on the end of the timescale
            js.append("\t\t\t} \n");
            js.append("} \n");
            
            js.append("var lineLow =-1; \n");
            js.append("var lineHigh=-1; \n");

            // timeSelect keeps a range of groups in lineLow and lineHigh. The first click marks a
            // group, a second click on it unmarks it, a click on another group sets or extends the
            // range, and a click inside the range resets the plain view. With a range, bars span
            // 300 pixels over the time from the low group's start to the high group's end.
            js.append("function timeSelect(lineNum) { \n");
            js.append("\t\tvar barCell =  document.getElementById('barCell'+lineNum); \n");
            js.append("\t\tif (lineLow<0 && lineHigh<0) { \n");
            js.append("\t\t\tif (barCell != null) { \n");
            js.append("\t\t\t    barCell.style.backgroundColor='yellow'; \n");
            js.append("\t\t        lineLow  = lineNum; \n");
            js.append("\t\t    } \n");
            js.append("\t\t} else if (lineLow==lineNum && lineHigh<0) { \n");
            js.append("\t\t\tif (barCell != null) { \n");
            js.append("\t\t\t    barCell.style.backgroundColor=''; \n");
            js.append("\t\t        lineLow  = -1; \n");
            js.append("\t\t    } \n");
            js.append("\t\t} else { \n");
            js.append("\t\t    var reset = false; \n");
            js.append("         if (lineNum<lineLow) { \n");
            js.append("             lineHigh = lineLow; lineLow = lineNum;  \n");
            js.append("         } else if (lineNum>lineHigh) { \n");
            js.append("             lineHigh = lineNum; \n");
            js.append("\t\t    } else  { \n");
            js.append("\t\t        lineLow = -1; \n");
            js.append("\t\t        lineHigh = -1; \n");
            js.append("             adjustSimpleBars(getMaximum()); \n");
            js.append("             return; \n");
            js.append("\t\t    } \n");
            js.append("\t\t    var lowStartedMilli = 0; \n");   
            js.append("         var fromLabel='from'; \n");
            js.append("\t\t    var lowStartedCell =  document.getElementById('StartedAt'+lineLow); \n");
            js.append("\t\t\tif (lowStartedCell != null) { \n");
            js.append("              lowStartedMilli = lowStartedCell.getAttribute('startedAtMilli'); \n");
            js.append("              fromLabel = lowStartedCell.getAttribute('startedAt'); \n");
            js.append("         } \n");
            js.append("\t\t    var highEndedMilli = 0; \n");
            js.append("         var toLabel='from'; \n");
            js.append("\t\t    var highEndedCell =  document.getElementById('EndedAt'+lineHigh); \n");
            js.append("\t\t\tif (highEndedCell != null) { \n");
            js.append("              highEndedMilli = highEndedCell.getAttribute('endedAtMilli'); \n");
            js.append("              toLabel = highEndedCell.getAttribute('endedAt'); \n");
            js.append("         } \n");
            js.append("\t\t\tvar maxTime = highEndedMilli - lowStartedMilli; \n");
            js.append("\t\t\tif (maxTime < 0 ) \n");
            js.append("\t\t\t\t    alert('new maxTime is '+maxTime+' < 0 started:'+lowStartedMilli+' ended:'+highEndedMilli); \n");
            js.append("         adjustTimeBars(300, maxTime, lineLow, lineHigh); \n"); // determines base for timeselection bar - could be made an option
            js.append("\t\t    var headCell= document.getElementById('maxTimeId'); \n");
            js.append("         showTimeToStartBars(300, maxTime, lineLow, lineHigh, lowStartedMilli, highEndedMilli); \n");
            js.append("\t\t    if (headCell)  \n");
            js.append("\t\t\t    headCell.innerHTML=(new Number(maxTime/1000)).toPrecision(3)+' Seconds ('+fromLabel + ' - ' + toLabel+')'; \n");
            js.append("\t\t} \n");
            js.append("} \n");
            
            // showTimeToStartBars shifts each bar in the range by its delay: with lowStarted 1000,
            // maxTime 3000 and a group started at 2500, StartedAt becomes (1500 * 300) / 3000 =
            // 150 pixels. EndedAt likewise takes the time from the group's end to the end of the
            // range.
            js.append("function showTimeToStartBars(barWidth, maxTime, lineLow, lineHigh, lowStarted, highEnded) { \n");
            js.append("\t\tfor (iGrp=lineLow; iGrp<=lineHigh;iGrp++) { \n");
            js.append("\t\t    var endedBar =  document.getElementById('EndedAt'+iGrp); \n");
            js.append("\t\t\tif (endedBar != null) {\n");
            js.append("\t\t\t\tvar endedAt = endedBar.getAttribute('endedAtMilli'); \n");
            js.append("\t\t\t\tif (endedAt != null ) { \n");
            js.append("\t\t\t\t\tvar newWidth = ((highEnded-endedAt)*barWidth)/maxTime ; \n");
            js.append("\t\t\t\t\tendedBar.width = newWidth; \n");
            js.append("         \t} \n");
            js.append("\t\t\t} \n");
            js.append("\t\t    var startedBar =  document.getElementById('StartedAt'+iGrp); \n");
            js.append("\t\t\tif (startedBar != null) {\n");
            js.append("\t\t\t\tvar startedAt = startedBar.getAttribute('startedAtMilli'); \n");
            js.append("\t\t\t\tif (startedAt != null ) { \n");
            js.append("\t\t\t\t\tvar newWidth = ((startedAt-lowStarted)*barWidth)/maxTime ; \n");
            js.append("\t\t\t\t\tstartedBar.width = newWidth; \n");
            js.append("\t\t\t\t\tstartedBar.title = (new Number((startedAt-lowStarted)/1000)).toPrecision(3)+' seconds into TimeLine'; \n");
            js.append("         \t} \n");
            js.append("\t\t\t} \n");
            js.append("\t\t} \n");
            js.append("} \n");

            js.append("</script>\n");
            js.append("</body>\n</html>\n");
            nlsWriteAndEmpty(js);
        }
    } //processViewerRequest
    
    /**
     * Builds the header table. The user name and trace file selector are always shown; the
     * tracing, echo, SQL, cache and script error controls appear only for a live session, and the
     * performance summary only when perf data exists. Header and value rows test the same
     * conditions, so their columns line up.
     */
    private String buildTraceControls(  WFSessionTrace sessionTrace,
                                        ArrayList<String> listOfTraces, 
                                        String curFileNum,
                                        WFPerformanceData pData) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table id='table1' style='height: 25px;' cellSpacing='0'>") ;
        sb.append("<tbody>") ;
        sb.append("<tr><td style='width: 5px;'></td>\n") ;
        sb.append("<td class='console-header' style='width: 80px;white-space:nowrap;'>")  .append(getPropString("head_User_Name"    )).append("</td>\n");
        sb.append("<td class='console-header' style='width: 120px;white-space:nowrap;'>") .append(getPropString("head_Viewing_File"  )).append("</td>\n");
        if (sessionTrace.isLiveSession()) {
            sb.append("<td class='console-header' style='width: 100px;white-space:nowrap;'>") .append(getPropString("head_Tracing_Level" )).append("</td>\n");
            sb.append("<td class='console-header' style='width: 120px;white-space:nowrap;'>") .append(getPropString("head_Fex_Echo_Setting")).append("</td>\n");
            sb.append("<td class='console-header' style='width: 110px;white-space:nowrap;'>") .append(getPropString("head_SQL_Tracing"   )).append("</td>\n");
            sb.append("<td class='console-header' style='width: 160px;white-space:nowrap;'>") .append(getPropString("head_Cacheing"      )).append("</td>\n");
            sb.append("<td class='console-header' style='width: 110px;white-space:nowrap;'>") .append(getPropString("head_JS_error_popup")).append("</td>\n");
        }
        if (pData != null) {
            sb.append("<td class='console-header' style='width: 90px;white-space:nowrap;'>") .append(getPropString("head_Session_Started" )).append("</td>\n");
            sb.append("<td class='console-header' style='width: 90px;white-space:nowrap;'>") .append(getPropString("head_Last_Activity"   )).append("</td>\n");
            sb.append("<td class='console-header' style='width: 90px;white-space:nowrap;'>") .append(getPropString("head_URL_Count"       )).append("</td>\n");
            sb.append("<td class='console-header' style='width: 90px;white-space:nowrap;'>") .append(getPropString("head_Average_Response")).append("</td>\n");
            sb.append("<td class='console-header' style='width: 90px;white-space:nowrap;'>") .append(getPropString("head_Server_Requests" )).append("</td>\n");
            sb.append("<td class='console-header' style='width: 90px;white-space:nowrap;'>") .append(getPropString("head_AVG_Server_Time" )).append("</td>\n");
            sb.append("<td class='console-header' style='width: 90px;white-space:nowrap;'>") .append(getPropString("head_AVG_DBMS_Time"   )).append("</td>\n");
        }
        sb.append("</tr>");
        sb.append("<tr><td style='width: 5px;'></td>\n") ;
        sb.append("<td class='console-header-row' style='text-align:center; background-color: #FFFFFF;'>").append(htmlEncode(sessionTrace.getClientUserid())).append("</td>\n");
        sb.append("<td class='console-header-row' style='text-align:center;white-space:nowrap; background-color: #FFFFFF;'>") ;
        // A single trace file is shown as text; several become a select whose option values are
        // list indexes. When the first entry ends with *, it is listed last, so four entries
        // appear in the order 1, 2, 3, 0.
        if ((listOfTraces!=null) && (!listOfTraces.isEmpty() )) {
            if (listOfTraces.size()==1) {
                sb.append(listOfTraces.get(0));
            } else {
                sb.append("<select onChange=\"javascript:setFileNum(this.value)\">");
                //might be reverse order!
                boolean oldOrder = listOfTraces.get(0).endsWith("*");
                int index = oldOrder ? 1 : 0;
                while (index < listOfTraces.size()) {
                    String range = listOfTraces.get(index);
                    boolean selected = String.valueOf(index).equals(curFileNum);
                    sb.append("<option value='").append(String.valueOf(index)) .append(selected ? "' selected >" : "' >") .append(range).append("</option>\n");
                    if (oldOrder && index == 0) {
                        index = listOfTraces.size();
                        continue;
                    }
                    index ++ ;
                    if (oldOrder && index == listOfTraces.size()) {
                        index = 0;
                    }
                }
                sb.append("</select>");
            }
            // New_File calls setTrace with RESET, which on the server also clears the file number.
            if (sessionTrace.isLiveSession()) {
                sb.append("&nbsp;&nbsp;<a title='").append(getPropString("New_File_hover"))
                    .append("' href='javascript:setTrace(\"RESET\");'>")
                    .append(getPropString("New_File")).append("</a>&nbsp;&nbsp;\n");
            }
        } else {
            sb.append(getPropString("No_traces")) ;
        }
        sb.append("</td>\n");
        if (sessionTrace.isLiveSession()) {
            sb.append("<td class='console-header-row' style='text-align:center;white-space:nowrap; background-color: #FFFFFF;'>&nbsp;&nbsp;") ;
            sb.append("<select id='traceLevel' onChange=\"javascript:setTrace(this.value)\">");
            // Only WFTraceLevel values whose isLevel is true are offered, with the current level
            // preselected.
            for (WFTraceLevel alevel : WFTraceLevel.values()) {
                if (alevel.isLevel()) {
                    sb.append("<option value='").append(alevel.name())
                        .append(sessionTrace.getTraceLevel() == alevel ? "' selected >" : "'>")
                        .append("<span style='font-size:7pt'>").append(getPropString(alevel.getDispName()))
                        .append("</option>") ;
                }
            }
            sb.append("</select>&nbsp;&nbsp;</td>\n");

            sb.append("<td class='console-header-row' style='text-align:center;white-space:nowrap; background-color: #FFFFFF;'>") ;
            // setFexOptions combines the checked ECHO and SQL values into a string such as
            // EchoOnSqlOff.
            sb.append("<input type='radio' value='Off' name='ECHO'").append(sessionTrace.getWFFexTraceOptions().isEchoOff() ? " CHECKED" : "")
                .append(" onClick=\"javascript:setFexOptions()\">").append(getPropString("Off"));
            sb.append("<input type='radio' value='On' name='ECHO'").append(sessionTrace.getWFFexTraceOptions().isEchoOn() ? " CHECKED" : "")
                .append("  onClick=\"javascript:setFexOptions()\">").append(getPropString("On"));
            sb.append("<input type='radio' value='All' name='ECHO'").append(sessionTrace.getWFFexTraceOptions().isEchoAll() ? " CHECKED" : "")
                .append("  onClick=\"javascript:setFexOptions()\">").append(getPropString("All")).append("&nbsp;</td>\n");

            sb.append("<td class='console-header-row' style='text-align:center;white-space:nowrap; background-color: #FFFFFF;'>") ;
            sb.append("<input type='radio' value='Off' name='SQL'").append(sessionTrace.getWFFexTraceOptions().isSqlOff() ? " CHECKED" : "")
                .append(" onClick=\"javascript:setFexOptions()\">").append(getPropString("Off"));
            sb.append("<input type='radio' value='On' name='SQL'").append(sessionTrace.getWFFexTraceOptions().isSqlOn() ? " CHECKED" : "")
                .append(" onClick=\"javascript:setFexOptions()\">").append(getPropString("On")).append("&nbsp;</td>\n");
 
            sb.append("<td class='console-header-row' style='text-align:center;white-space:nowrap; background-color: #FFFFFF;'>&nbsp;&nbsp;") ;
            // The first option shows the current cache level and has an empty value, which
            // processViewerRequest ignores because a blank IBFS_cacheLevel fails its length check.
            // The other options leave out the level already in force, and no control appears when
            // the override string is null.
            String curCacheLevel = sessionTrace.getCacheLevelOverrideStr();
            if (curCacheLevel!=null) {
                sb.append("<select onChange=\"javascript:setcacheLevel(this.value)\">\n");
                sb.append("<option value='' style='background-color: lightgray;'>").append(getPropString(curCacheLevel+"_Level")).append("</option>\n");
                sb.append("<option value='REFRESH'><b>").append(getPropString("Refresh_Cache")).append("</b></option>\n");
                if (!curCacheLevel.equals("DEFAULT")) {
                    sb.append("<option value='DEFAULT'>").append(getPropString("Restore_Default_Scope")).append("</option>\n");
                }
                if (!curCacheLevel.equals("Session")) {
                    sb.append("<option value='Session'>").append(getPropString("Set_Session_Scope")).append("</option>\n");
                }
                if (!curCacheLevel.equals("None")) {
                    sb.append("<option value='None'>").append(getPropString("Set_No_Caching")).append("</option>\n");
                }
                sb.append("</select>&nbsp;&nbsp;</td>\n");
            } else {
                sb.append("&nbsp;</td>\n");
            }
            
            sb.append("<td class='console-header-row' style='text-align:center;white-space:nowrap; background-color: #FFFFFF;'>&nbsp;&nbsp;") ;
            // The script error popup counts as On only when the session setting is POPUP; setPopUp
            // sends POPUP for On and ON for Off.
            sb.append("<input type='radio' value='Off' name='JSTRACE'").append( ! sessionTrace.getSessionJsTraceSetting().equals("POPUP")   ? " CHECKED" : "")
                .append(" onClick=\"javascript:setPopUp('OFF')\">").append(getPropString("Off"));
            sb.append("<input type='radio' value='On' name='JSTRACE'").append( sessionTrace.getSessionJsTraceSetting().equals("POPUP")   ? " CHECKED" : "")
            .append(" onClick=\"javascript:setPopUp('ON')\">").append(getPropString("On")).append("&nbsp;</td>\n");
        }
        
        // Performance values are written as the perf data formats them, in the same order as the
        // header cells.
        if (pData != null) {
            sb.append("<td class='console-header-row' style='text-align:center; background-color: #FFFFFF;'>").append(pData.getStrFirstAction()) .append("</td>\n");
            sb.append("<td class='console-header-row' style='text-align:center; background-color: #FFFFFF;'>").append(pData.getStrLastAction() ).append("</td>\n");
            sb.append("<td class='console-header-row' style='text-align:center; background-color: #FFFFFF;'>").append(pData.getStrURLRequests()).append("</td>\n");
            sb.append("<td class='console-header-row' style='text-align:center; background-color: #FFFFFF;'>").append(pData.getStrAvgURLTime() ).append("</td>\n");
            sb.append("<td class='console-header-row' style='text-align:center; background-color: #FFFFFF;'>").append(pData.getStrSrvRequests()).append("</td>\n");
            sb.append("<td class='console-header-row' style='text-align:center; background-color: #FFFFFF;'>").append(pData.getStrAvgSrvTime()  ).append("</td>\n");
            sb.append("<td class='console-header-row' style='text-align:center; background-color: #FFFFFF;'>").append(pData.getStrAvgSrvDbmsTime()).append("</td>\n");
        }
        sb.append("</tr>") ;
        sb.append("</tbody>") ;
        sb.append("</table>\n") ;
        return sb.toString();
    }
        
    /**
     * Writes the text before an id, plus a link to the viewer for that id, into sb and returns the
     * rest of lineHunk for the caller to write. With a keyword the id starts two characters after
     * it: for x ReportID= R12 y it writes x ReportID= and R12, then returns " y". Without a
     * keyword, leading spaces are skipped. A missing keyword leaves sb untouched and returns
     * lineHunk whole.
     */
    private String makeViewFileAnchor(StringBuilder sb, String monIdParm, String lineHunk, String keyword, String anchorHoverName, String fileIdParm) {
        int idAt = 0;
        if (keyword != null) {
            int iKeyword = lineHunk.indexOf(keyword+"=");
            if (iKeyword < 0) {
                return lineHunk;
            }
            idAt = iKeyword + keyword.length()+2;
        } else {
            while (idAt<=lineHunk.length() && lineHunk.charAt(idAt)==' ')
                idAt++;
        }
        // An id position past the end of the text leaves nothing to link, so the text comes back
        // unchanged.
        if (idAt>lineHunk.length()) {
            return lineHunk;
        }
        String startLine = lineHunk.substring(0, idAt);
        String anchorId  = lineHunk.substring(idAt);
        int i = anchorId.indexOf(' ');
        // With no space after the id, the id runs to the end and the returned remainder is empty.
        if (i<0) i = anchorId.length();
        String endLine = anchorId.substring(i);
        anchorId = anchorId.substring(0, i); 
        // A null fileIdParm makes the link point to the file named by the anchor text itself.
        if (fileIdParm == null)
            fileIdParm = anchorId;
        sb.append(htmlEncode(startLine));
        sb.append("<A target='_blank' title='").append(getPropString(anchorHoverName))
            .append("' href='")
            .append("wfsessionviewer.jsp?IBIMON_fileId=")
            .append(fileIdParm).append(monIdParm).append("' style='text-decoration:underline;color:#0000CC;'>");
        sb.append(htmlEncode(anchorId)).append("</A>");
        return endLine;
    }
    
    /**
     * HTML-escapes trace and session text before it goes into the page.
     */
    private String htmlEncode(String in) {
        return StringEscapeUtils.escapeHtml(in);
    }

    /**
     * Escapes values for use inside the single-quoted strings of the generated script.
     */
    private String jsEncode(String in) {
        return StringEscapeUtils.escapeJavaScript(in);
    }

    /**
     * Looks up an HTML-escaped message, then restores escaped br tags so bundle texts can break
     * lines.
     */
    private String getPropString(String in) {
        String trans;
        trans = res.getStringHtml(in);
        trans = trans.replace("&lt;br&gt;", "<br>");
        return trans;
    }
    /**
     * Writes one line through NLSout, so NLSout must already be assigned; a failed write is logged
     * and output continues.
     */
    private void nlsWrite(String str) {
        try {
            NLSout.println(str);
        }catch(IOException e) {
            logger.error(e.getMessage(), e);
        }
    }
    /**
     * Writes the builder as one line and empties it, so the same builder can be reused for the
     * next part of the page.
     */
    private void nlsWriteAndEmpty(StringBuilder sb) {
        nlsWrite(sb.toString());
        sb.setLength(0);
    }
}
