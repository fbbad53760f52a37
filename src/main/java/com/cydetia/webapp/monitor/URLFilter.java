/*
 * Servlet filter that wraps each HTTP request with monitoring. Before passing the request down the
 * chain, it resolves the monitored session, builds masked URL lines, classifies the URL, puts
 * identifying values in the log4j MDC and picks a response wrapper that can count output, capture
 * the status and inject scripts. After the chain returns or throws, it reads the status and byte
 * count back from the wrapper, updates global and per-session counters and writes UrlEnd lines to
 * the URL logger and the session log. It also reconciles the session ID seen at the end with the
 * one seen at the start. URLReqInfo holds the per-request identity and is re-initialised when that
 * ID changes; the normal path and the error path do the same bookkeeping, and the error path then
 * rethrows.
 */
package com.cydetia.webapp.monitor;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.IBFSServiceUtil;
import com.cydetia.ibfs.services.DummyHttpServletResponse;
import com.cydetia.logging.utils.WFParmMasking;
import com.cydetia.monitor.URLPerformanceData;
import com.cydetia.monitor.URLRequest;
import com.cydetia.monitor.WFMonitorManager;
import com.cydetia.monitor.WFMonitorThread;
import com.cydetia.monitor.WFSessionMonitor;
import com.cydetia.monitor.WFTraceLevel;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.PathTraversal;
import com.cydetia.util.PathTraversalException;
import com.cydetia.util.StringEscapeUtils;

import ibi.util.URLDecoder;
import ibi.webfoc.wfutil.WFMergedTrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class URLFilter implements Filter {

	/**
	 * Logger for the UrlEnd summary lines; its level decides whether they are written (TRACE logs
	 * every URL, INFO only session-selected, non-static ones).
	 */
	private static final Logger urlLogger = Logger.getLogger("com.cydetia.monitor.requests.url");
	/**
	 * Logger for caught exceptions, state errors, trace-file path failures and open server
	 * requests reported at URL end.
	 */
	protected static final Logger errorLogger = Logger.getLogger(com.cydetia.webapp.monitor.URLFilter.class);

	public void init(FilterConfig filterConfig) {}

	public void destroy() {}

	/**
	 * Shared monitor manager used for global counters, session-monitor lookup and posting per-URL
	 * performance data; URLReqInfo also reads it.
	 */
	private static WFMonitorManager monitor = WFMonitorManager.getInstance();
	
    /**
     * Brackets one request: set-up, chain.doFilter through a wrapper, then end-of-URL accounting
     * that runs on both success and failure. The MDC and the thread trace path are thread-bound,
     * so both are set here and cleared on each exit path.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) 
        	throws java.io.IOException, ServletException 
    {
        HttpServletRequest request = (HttpServletRequest) req;
        DummyHttpServletResponse dummyResp = new DummyHttpServletResponse();

        URLReqInfo reqInfo = new URLReqInfo(request, dummyResp);
        // Read before anything else so the CPU delta taken at the end covers the filter's own
        // set-up as well as the downstream chain.
        long startThreadCPUTime = WFMonitorThread.getThreadCPUTime();
        // Performance data is keyed by the urlID that URLReqInfo derived from the session's URL
        // count, for example URL7.
        URLPerformanceData urlPerfData = URLPerformanceData.initPerf(reqInfo.urlID);
        urlPerfData.setFirstAction(reqInfo.urlStarted);
        urlPerfData.setIBFSSessionId(reqInfo.sessionId);
        // The basic line is the request URL plus the raw query string, masked and then fully
        // URL-decoded.
        URLRequest urlRequest = new URLRequest(reqInfo.urlID, reqInfo.urlStarted, buildBasicUrlLine(request));
        boolean staticContent = isStaticContent(urlRequest.getBasicUrl());
        // TRACE level logs every URL; INFO level logs only when the session asked for URL logging
        // and the basic URL is not static. This value uses the static check on the basic URL and
        // is recomputed later inside the session branch.
        boolean urlLogging = ((urlLogger.isTraceEnabled()) 
        		|| (urlLogger.isInfoEnabled() && reqInfo.isUrlLogging && !staticContent));
        // follow url with the request id if present
        String userRequestId = request.getParameter("IBIWF_USER_REQUEST_ID");
        if (userRequestId != null && userRequestId.length() > 0) {
        	urlRequest.setUserRequestId(userRequestId);
        }
        String method = request.getMethod();
        String contentType = request.getContentType();
        boolean multiPart = false;
        // A multipart body turns the method label into, for example, POST-MultiPart and marks the
        // request as multipart.
        if (contentType != null && contentType.indexOf("multipart/form-data") != -1) {
        	method = method + "-MultiPart";
        	multiPart = true;
        }
        urlRequest.setUrlMethod(method);

        String requestRecordFilePath = null;
        if (!multiPart && reqInfo.sessionMon != null) {
        	requestRecordFilePath = WFMonitorManager.getTracePathForExtension(reqInfo.sessionMon, "URLREQ", "request");
        }
        
        // The trace line also carries request parameters, so the static check is redone on it, and
        // that result drives the URL type and the global counter chosen at the end.
        urlRequest.setReqLineWithPost(buildTraceUrlLineWithPostData(request, null));
        staticContent = isStaticContent(urlRequest.getReqLineWithPost());      
        String tracePath = WFMonitorManager.getTracePath(reqInfo.sessionMon, "URL");
        // Sets where merged trace output for this thread goes; it is closed by
        // WFMergedTrace.closeUpThreadTrace only when a session monitor exists.
        WFMergedTrace.setThreadTracePath(tracePath);
        // STATIC takes precedence over TRC; TRC marks the session viewer and console pages, and
        // URLs of that type are never given the output-tracing wrapper.
        String urlType = "STD";
        if (staticContent) {
        	urlType = "STATIC";
        } else if (urlRequest.getBasicUrl().contains("/WFSessionServ")) {
        	urlType = "TRC";
        } else if (urlRequest.getBasicUrl().contains("wfsessionviewer.jsp")) {
        	urlType = "TRC";
        } else if (urlRequest.getBasicUrl().contains("wfconsolezip.jsp")) {
        	urlType = "TRC";
        }
        urlRequest.setUrlType(urlType);
        
        boolean fullRequestLogging = 
                "FULL".equals(ApplicationValueNames.IBI_REQUEST_LOGGING.getIBIInitParameter());
        StringBuilder eventTraceLine = new StringBuilder(500);
        if (reqInfo.getSessionName() != null) {
        	eventTraceLine.append("SessionName").append("= ")
        				  .append(reqInfo.getSessionName()).append(' ');
        }
        eventTraceLine.append("ipAddr").append("= ").append(reqInfo.ipAddr).append(' ')
        			  .append("UrlID").append("= ").append(reqInfo.urlID).append(' ')
        			  .append("URL").append("= \"");
        // The event line shows the full line with parameter data only under an ibi license or FULL
        // request logging; otherwise it shows the masked, decoded basic URL.
        if (IBFSServiceUtil.isIBILicense() || fullRequestLogging) {	// ibi license or full request logging
        	eventTraceLine.append(WFSessionMonitor.removeCRLF(urlRequest.getReqLineWithPost()))
              .append('"');
        } else {
        	eventTraceLine.append(WFSessionMonitor.removeCRLF(urlRequest.getBasicUrl()))
              .append('"');
        }
      
        // Every log event raised during the chain on this thread carries this line; it is removed
        // at the end of both exit paths.
        MDC.put("UrlRequest", eventTraceLine); 
        if (reqInfo.sessionMon != null) {
            // Registers the URL as in progress for the session; removeUrlRequest at the end undoes
            // it on both paths.
            reqInfo.sessionMon.putUrlRequest(urlRequest.getUrlID(), urlRequest);
        }
        // sessionLoggerEnabled can only be true when a session monitor was found, so sessionMon is
        // not null inside this block.
        if (reqInfo.sessionLoggerEnabled) {
        	StringBuilder urlTraceLine = new StringBuilder(500);
        	urlTraceLine.append("UrlStart").append(' ')
        			    .append("UrlID").append("= ").append(reqInfo.urlID).append(' ')
        			    .append("UrlType").append("= ").append(urlRequest.getUrlType()).append(' ')
        			    .append("Method").append("= ").append(urlRequest.getUrlMethod()).append(' ')
        			    .append("URL").append("= \"-{").append(WFSessionMonitor.removeCRLF(urlRequest.getReqLineWithPost()))
        			    .append("}-\"").append(' ')
        			    .append("Started").append("= ").append(urlPerfData.getFirstAction()).append(' ')
        			    .append("Encoding").append("= ").append(request.getCharacterEncoding());
        	reqInfo.sessionMon.logToSessionInfo(urlTraceLine.toString());
        }
        boolean sysOutDebug = false;
        // Injection is off when the request parameter says OFF or the URL ends in blank.html;
        // either way both script inserts stay null.
        boolean injectionOff = "OFF".equalsIgnoreCase(request.getParameter("IBIMON_htmlinjection"))
        			   || request.getRequestURL().toString().endsWith("blank.html");
		String reqContext = request.getContextPath();
		String trackingScriptInsert = injectionOff ? null : WFHTMLInjection.getInsertAfterHeadTag(reqInfo.sessionMon, urlRequest);

		String jsTracingScriptInsert = (injectionOff || reqInfo.sessionMon == null) ? null
				: reqInfo.sessionMon.getHeadInsertScript(reqContext, urlPerfData.getBySlot());
        WFHttpResponseStatusWrapper wrapper;
        // There are three wrapper choices. A content wrapper with a trace folder is used when
        // session tracing is at OUTPUT level or above and the URL is not TRC. A content wrapper
        // without a trace folder is used when either script insert is non-empty. Otherwise a
        // status-only wrapper is used.
        if (reqInfo.sessionLoggerEnabled &&
	    	reqInfo.sessionMon.isTraceingAtOrAbove(WFTraceLevel.OUTPUT) &&
	    		!urlRequest.getUrlType().equals("TRC")) {
	    	String traceFolder = reqInfo.sessionMon.getSessionLogFolder();
           	wrapper = new WFHttpResponseContentWrapper((HttpServletResponse)res, sysOutDebug,traceFolder, 
        			urlPerfData.getBySlot(), trackingScriptInsert, jsTracingScriptInsert, reqInfo.urlID, reqContext);
    	} else if (((trackingScriptInsert != null) && (trackingScriptInsert.length() > 0)) ||
    			   ((jsTracingScriptInsert != null) && (jsTracingScriptInsert.length() > 0))) {
    		wrapper = new WFHttpResponseContentWrapper((HttpServletResponse)res, sysOutDebug, null, 
        			null, trackingScriptInsert, jsTracingScriptInsert, reqInfo.urlID, reqContext);
    	} else {
    		wrapper = new WFHttpResponseStatusWrapper((HttpServletResponse)res, sysOutDebug); 
    	}
        
        // Pass the URL id back to the client as a response header
        if (reqInfo.sessionMon != null) {
        	// The header carries the URL id, URL-encoded as UTF-8, and is added only for monitored
        	// sessions.
        	wrapper.addHeader("X-IBI-UrlID", URLEncoder.encode(reqInfo.urlID, StandardCharsets.UTF_8.name()));
        }
        
        long outputlength;
        String urlFile;
        int httpStatus;
        Exception whoSetStatus;
        String httpStatusMsg;
        boolean stateError;
        String validationError; 
        
        // The inner catch logs Exceptions by kind and rethrows. The outer catch takes any
        // Throwable, including those rethrown and Errors, runs the end-of-URL bookkeeping and
        // rethrows it. Only the normal return reaches the readout after this block.
        try {
        try {      	
            chain.doFilter(req, wrapper);
            
            // These defaults make the locals definitely assigned for the success path; the wrapper
            // readout after the try blocks overwrites them.
            outputlength = 0;
            urlFile = null;
            httpStatus = 0;
            whoSetStatus = null;
            httpStatusMsg = null;
            stateError = false;
            validationError = null; 
           
            
       } catch (Exception e) {
            // A missing file is recognised by its type or by the text FileNotFoundException in the
            // message, which also covers wrapped exceptions; only the generic case logs the stack
            // trace.
            if  ((e instanceof FileNotFoundException) ||
            	 ((e.getMessage() != null && 
            	   e.getMessage().contains("FileNotFoundException")))) {
        		errorLogger.warn("Monitor.URLFilter caught file not found :" 
                                 + e.getMessage() + " (" + e.getClass().getCanonicalName() + ')');
            } else if (e instanceof IOException) {
            	errorLogger.warn("Monitor.URLFilter caught IOException :" 
                        	     + e.getMessage() + " (" + e.getClass().getCanonicalName() + ')');
            } else {
        		errorLogger.warn("Monitor.URLFilter caught exception :" 
                                 + e.getClass().getCanonicalName() + " msg:" + e.getMessage(), e);
            }
            // The error is copied into the session log only while that session is tracing.
            if (reqInfo.sessionMon != null && reqInfo.sessionMon.isTracing()) {
            	reqInfo.sessionMon.logToSessionError("UrlError URLFilter caught exception :" + e.getMessage(), e);
            }
            // Rethrows so the outer handler records the URL end before the exception leaves the
            // filter.
            throw e;
        }
        } catch (Throwable e) {
            // The error path uses its own locals because the outer ones are not definitely
            // assigned when the chain throws.
            long outputLengthOnError = 0;
            String urlFileOnError = null;
            int httpStatusOnError = 0;
            Exception whoSetStatusOnError = null;
            String httpStatusMsgOnError = null;
            boolean stateErrorOnError = false;
            String validationErrorOnError = null; 
            try {
	            // Output tracing is closed before the headers are traced and before the data file
	            // name and byte count are read from the content wrapper; a status-only wrapper
	            // provides status details but no count or file.
	            if (wrapper instanceof WFHttpResponseContentWrapper) {
	            	WFHttpResponseContentWrapper countRespWrap = (WFHttpResponseContentWrapper)wrapper;
					countRespWrap.closeTrace();
		            countRespWrap.traceHeaders();
		            File dataFile = countRespWrap.getDataFile();
		            urlFileOnError = dataFile != null ? dataFile.getName() : null;
	            	outputLengthOnError = countRespWrap.getCount();
	            	httpStatusOnError = countRespWrap.getHttpStatus();
	            	whoSetStatusOnError = countRespWrap.getWhoSetStatus();
	            	httpStatusMsgOnError = countRespWrap.getHttpStatusMsg();
	            	stateErrorOnError = countRespWrap.getStateError();
	            	validationErrorOnError = countRespWrap.getValidationError();
				} else if (wrapper instanceof WFHttpResponseStatusWrapper) {
					WFHttpResponseStatusWrapper statusRespWrap = (WFHttpResponseStatusWrapper)wrapper;
	            	httpStatusOnError = statusRespWrap.getHttpStatus();
	            	whoSetStatusOnError = statusRespWrap.getWhoSetStatus();
	            	httpStatusMsgOnError = statusRespWrap.getHttpStatusMsg();
	            	stateErrorOnError = statusRespWrap.getStateError();
	            	validationErrorOnError = statusRespWrap.getValidationError();
				}
            } catch (Throwable et) {
            	// reading the wrapper state failed
            	httpStatusOnError = -1;
            }
            if (stateErrorOnError) { 
        		errorLogger.error("Url causing state exception:" + 
    					          WFSessionMonitor.removeCRLF(urlRequest.getBasicUrl()));
			}
			// Zero means the wrapper never saw a status being set, so the URL is reported as 200.
			if (httpStatusOnError == 0) httpStatusOnError = HttpServletResponse.SC_OK;
			
			// Rounds bytes up to whole kilobytes, for example 0 gives 0, 1 gives 1, 1024 gives 1
			// and 1025 gives 2.
			long outputSizeK = (outputLengthOnError + 1023) / 1024;
		    long urlEnded = System.currentTimeMillis(); 
		    long endThreadCPUTime = WFMonitorThread.getThreadCPUTime();
		    long timeUsed = urlEnded - reqInfo.urlStarted;
		    // The CPU delta is divided by 1,000,000, for example 25,000,000 becomes 25.
		    long threadCPUTime = (endThreadCPUTime - startThreadCPUTime) / 1000000;
		    if (staticContent) {
				monitor.bumpGlobalFunctionCounts("URL.staticContent", timeUsed);
		    } else {
		    	monitor.bumpGlobalFunctionCounts("URL.work", timeUsed);			}
		    
			if (reqInfo.sessionMon != null) {
				// whoSetStatus records where the status was set. Its traceback is logged at DEBUG
				// tracing, or otherwise only when HTTPStatus does not report the status as ok.
				if (whoSetStatusOnError != null) {
					boolean traceIt;
					traceIt = reqInfo.sessionMon.isTraceingAtOrAbove(WFTraceLevel.DEBUG);
					if (!traceIt) {
						traceIt = !HTTPStatus.getHTTPStatus(httpStatusOnError).isAok();
					}
					if (traceIt) {
						reqInfo.sessionMon.logTraceBack("URL", 
								"HttpStatus set " + Integer.toString(httpStatusOnError), whoSetStatusOnError);
					}
				}
		        reqInfo.sessionMon.removeUrlRequest(urlRequest.getUrlID());
		        reqInfo.sessionMon.setLastAction(urlEnded);
			}
	        // The session changed if the ID at the end differs from the start, including null to
	        // non-null or non-null to null; both null means no change.
	        boolean newSesID = false;
	        String outSessionId = WFNeutralSecurityUtils.getIBFSSessionId();
	        if (outSessionId != null) {
	        	if (!outSessionId.equals(reqInfo.sessionId)) newSesID = true;
	        } else if (reqInfo.sessionId != null) {
	        	newSesID = true;
	        }
	        // Notice new SessionID for this URL
	        if (newSesID) {
	        	if (urlLogging) {
	        		// Closes out the URL under the starting identity with zeroed server and output
	        		// fields, because the performance data is about to be relabelled for the new
	        		// session.
	        		urlLogger.info(new StringBuilder()
	        			.append("UrlEnd MonitorID= ").append(reqInfo.monitorID)
	        			.append(' ').append("UrlID").append("= ").append(reqInfo.urlID)
	        			.append(' ').append("Completed").append("= ").append(WFSessionMonitor.getFormattedTime(urlEnded))
	        			.append(' ').append("UrlStatus").append("= ").append(httpStatusOnError)
	        			.append(' ').append("ClientUser").append("= ").append(reqInfo.userid)
	        			.append(' ').append("UrlTime").append("= ").append(timeUsed)
	        			.append(' ').append("dummy").append("= ").append(0)
	        			.append(' ').append("dummy").append("= ").append(0)
	        			.append(' ').append("SrvReq").append("= ").append(0)
	        			.append(' ').append("SrvTime").append("= ").append(0)
	        			.append(' ').append("SrvDbmsReq").append("= ").append(0)
	        			.append(' ').append("SrvDbmsTime").append("= ").append(0)
	        			.append(' ').append("OutputSizeK").append("= ").append(0)
	        			.append(' ').append("ipAddr").append("= ").append(reqInfo.ipAddr)
	        			.append(' ').append("Method").append("= ").append(urlRequest.getUrlMethod())
	                    .append(' ').append("URL").append("= \"")
	                    .append(WFSessionMonitor.removeCRLF(urlRequest.getBasicUrl())).append('"')
	                                .toString());
	        		if (reqInfo.sessionMon != null) reqInfo.sessionMon.bumpNumURLLogs();
	        	}
	        	if (reqInfo.sessionLoggerEnabled) {
	        		reqInfo.sessionMon.logToSessionInfo(new StringBuilder()
	        		   .append("SesEnd UrlID= ").append(reqInfo.urlID)
	        		   .append(' ').append("UrlTime").append("= ").append(timeUsed)
	        		   .toString());
	        	}
	       	   
	        	// Re-resolves the session monitor, URL number, urlID and MDC values for the ending
	        	// session ID; urlStarted is kept, so timings still run from the original start.
	        	reqInfo.setNewSessionId(outSessionId);
	        	urlPerfData.setBySlot(reqInfo.urlID);
	        	if (reqInfo.sessionLoggerEnabled) {
	        		StringBuilder urlTraceLine = new StringBuilder(500);
	            	urlTraceLine.append("UrlStart").append(' ')
	            			    .append("UrlID").append("= ").append(reqInfo.urlID).append(' ')
	            			    .append("UrlType").append("= ").append(urlRequest.getUrlType()).append(' ')
	            			    .append("Method").append("= ").append(urlRequest.getUrlMethod()).append(' ')
	            			    .append("URL").append("= \"-{").append(WFSessionMonitor.removeCRLF(urlRequest.getReqLineWithPost()))
	            			    .append("}-\"");
	            	reqInfo.sessionMon.logToSessionInfo(urlTraceLine.toString());
	            }
	        }
	        // These defaults stand when no session monitor exists; for monitored sessions they are
	        // replaced from the current, possibly new, session.
	        String outMonitorId = "0000000000000000";
	        String outUid = ":unknown:"; 
	        if (reqInfo.sessionMon != null) {
	            reqInfo.sessionMon.setLastAction(System.currentTimeMillis());
	            
	        	// Performance data is fetched again through URLPerformanceData.getPerf(), and the
	        	// log blocks below check it for null before using it.
	        	urlPerfData = URLPerformanceData.getPerf();
	        	outMonitorId = WFSessionMonitor.getEncodedSessionId(outSessionId);
	        	outUid = reqInfo.sessionMon.getClientUserid();
	        	MDC.put("monitorID", outMonitorId);
	        	MDC.put("userId", outUid);

	       		reqInfo.sessionMon.bumpSessionUrlCount(timeUsed, threadCPUTime, outputSizeK);
	       	    monitor.postUrlPerfToSlots(reqInfo.sessionMon, urlPerfData);
	       	    reqInfo.sessionMon.reportAnyOpenEDARequests(
	       	    		errorLogger, urlPerfData.getBySlot(), urlRequest.getReqLineWithPost());
	       	    // Closes the thread trace opened at the start; a positive line count adds a Trace=
	       	    // field to the session log line.
	       	    long traceLines = WFMergedTrace.closeUpThreadTrace();
	        
	        	String traceFile = traceLines > 0 ? " Trace= " + traceLines : "";
	        	
		        // Recomputed because reqInfo may now describe a different session with different
		        // URL-logging settings.
		        urlLogging = ((urlLogger.isTraceEnabled()) 
		        		|| (urlLogger.isInfoEnabled() && reqInfo.isUrlLogging && !staticContent));
		        
		        if (urlLogging && urlPerfData != null) {  
		        	String urlString = fullRequestLogging ? 
		        			WFSessionMonitor.removeCRLF(urlRequest.getReqLineWithPost()) : 
		        				WFSessionMonitor.removeCRLF(urlRequest.getBasicUrl());
		        	StringBuilder urlLogLine = new StringBuilder(500);
		        	
		        	// A trailing asterisk on UrlID marks a URL whose session changed during the
		        	// request; times and counts come from the accumulated performance data, not
		        	// from the local timing.
		        	urlLogLine.append("UrlEnd").append(' ')
		                             .append("MonitorID").append("= ").append(outMonitorId)
		                             .append(' ').append("UrlID").append("= ").append(urlPerfData.getBySlot())
		                             .append(newSesID ? "*" : "")
		                             .append(' ').append("Completed").append("= ").append(WFSessionMonitor.getFormattedTime(urlEnded))
		                             .append(' ').append("UrlStatus").append("= ").append(httpStatusOnError)
		                             .append(' ').append("ClientUser").append("= ").append(outUid) 
		                             .append(' ').append("UrlTime").append("= ").append(urlPerfData.getTotalURLTime())
		                             .append(' ').append("ClientCPU").append("= ").append(urlPerfData.getTotalClientCPU())
		                             .append(' ').append("dummy").append("= ").append(0)
		                             .append(' ').append("dummy").append("= ").append(0)
		                             .append(' ').append("SrvReq").append("= ").append(urlPerfData.getTotalCompletedSrvCount())
		                             .append(' ').append("SrvTime").append("= ").append(urlPerfData.getTotalSrvTime())
		                             .append(' ').append("SrvDbmsReq").append("= ").append(urlPerfData.getTotalSrvDbmsCount())
		                             .append(' ').append("SrvDbmsTime").append("= ").append(urlPerfData.getTotalSrvDbmsTime())
		                             .append(' ').append("OutputSizeK").append("= ").append(urlPerfData.getTotalOutputSizeK())
		                             .append(' ').append("ipAddr").append("= ").append(reqInfo.ipAddr)
		                             .append(' ').append("Method").append("= ").append(urlRequest.getUrlMethod())
		                             .append(' ').append("URL").append("= \"")
		                             .append(WFSessionMonitor.removeCRLF(urlString)).append('"');
		        	urlLogger.info(urlLogLine.toString());     
		        	reqInfo.sessionMon.bumpNumURLLogs();
		        } 
		        if (reqInfo.sessionLoggerEnabled && urlPerfData != null) {
		        	StringBuilder endLog = new StringBuilder(500);
		        	endLog.append("UrlEnd").append(' ')
		        		  .append("UrlID").append("= ").append(urlPerfData.getBySlot()).append(' ')
		        		  .append("UrlTime").append("= ").append(urlPerfData.getTotalURLTime())
		        		  .append(traceFile).append(' ')
		        		  .append("UrlStatus").append("= ").append(httpStatusOnError); 
		        	// A validation error from the wrapper is added only to the session log line,
		        	// not to the URL logger line.
		        	if (validationErrorOnError != null) {
		        		endLog.append(' ').append("UrlError").append("= ").append("Validation:").append(validationErrorOnError);
		        	}
		        	endLog.append(' ').append("ClientCPU").append("= ").append(urlPerfData.getTotalClientCPU())
		        		  .append(' ').append("dummy").append("= ").append(0)
		        		  .append(' ').append("dummy").append("= ").append(0)
		        		  .append(' ').append("SrvReq").append("= ").append(urlPerfData.getTotalCompletedSrvCount())
		        		  .append(' ').append("SrvTime").append("= ").append(urlPerfData.getTotalSrvTime())
		        		  .append(' ').append("SrvDbmsReq").append("= ").append(urlPerfData.getTotalSrvDbmsCount())
		        		  .append(' ').append("SrvDbmsTime").append("= ").append(urlPerfData.getTotalSrvDbmsTime())
		        		  .append(' ').append("OutputSizeK").append("= ").append(urlPerfData.getTotalOutputSizeK());
		        	if (urlFileOnError != null) {
		        		endLog.append(' ').append("File").append("= ").append(urlFileOnError);
		        	}
		        	reqInfo.sessionMon.logToSessionInfo(endLog.toString());
		        }
	       }
	       // getSession(false) never creates a session. Without one, both the starting and ending
	       // IDs are signed off, and a failed sign-off only clears the local copy; with one, the
	       // ending ID is stored on it.
	       HttpSession outHTTPsession = request.getSession(false);
	       if (outHTTPsession == null) {
	    	   if (reqInfo.sessionId != null) {
	    		   try {
	    			   IBFSService.getIBFSService().signOff(reqInfo.sessionId);
	    		   } catch (Exception ex) {
	    			   reqInfo.sessionId = null;
	    		   }
	    	   }     
	    	   if (outSessionId != null) {
	    		   try {
	    			   IBFSService.getIBFSService().signOff(outSessionId);
	    		   } catch (Exception ex) {
	    			   outSessionId = null;
	    		   }
	    	   }
	       } else if (outSessionId != null) {
	    	   outHTTPsession.setAttribute("IBFSSessionID", outSessionId);
	       }
	       // MDC.clear after the removes drops every remaining MDC value for this thread,
	       // including the monitorID and userId set by URLReqInfo.
	       MDC.remove("UrlRequest");  
	       MDC.remove("monitorID");
	       MDC.remove("userId");
	       MDC.clear();
	        
            // Precise rethrow lets this Throwable leave a method that declares only IOException
            // and ServletException, keeping its original type.
            throw e;
        }
        
        // Normal-path readout, mirroring the error path: tracing is closed first, and a failure
        // while reading the wrapper leaves status -1.
        try {
	        if (wrapper instanceof WFHttpResponseContentWrapper) {
	            WFHttpResponseContentWrapper countRespWrap = (WFHttpResponseContentWrapper)wrapper;
				countRespWrap.closeTrace();
	            countRespWrap.traceHeaders();
	            File dataFile = countRespWrap.getDataFile();
	            urlFile = dataFile != null ? dataFile.getName() : null;
	            outputlength = countRespWrap.getCount();
	        	httpStatus = countRespWrap.getHttpStatus();
	        	whoSetStatus = countRespWrap.getWhoSetStatus();
	        	httpStatusMsg = countRespWrap.getHttpStatusMsg();
	            stateError = countRespWrap.getStateError();
	            validationError = countRespWrap.getValidationError();
			} else if (wrapper instanceof WFHttpResponseStatusWrapper) {
				WFHttpResponseStatusWrapper statusRespWrap = (WFHttpResponseStatusWrapper)wrapper;
	        	httpStatus = statusRespWrap.getHttpStatus();
	        	whoSetStatus = statusRespWrap.getWhoSetStatus();
	        	httpStatusMsg = statusRespWrap.getHttpStatusMsg();
	            stateError = statusRespWrap.getStateError();
	            validationError = statusRespWrap.getValidationError();
			} 
        } catch (Throwable et) {
        	// reading the wrapper state failed
        	httpStatus = -1;
        }
       
        
        if (stateError) { 
    		errorLogger.error("Url causing state exception:" + 
					          WFSessionMonitor.removeCRLF(urlRequest.getBasicUrl()));
		}
		// As on the error path, zero becomes 200 and -1 is kept.
		if (httpStatus == 0) httpStatus = HttpServletResponse.SC_OK;
		
		// Same round-up to kilobytes and CPU scaling as on the error path.
		long outputSizeK = (outputlength + 1023) / 1024;
	    long urlEnded = System.currentTimeMillis(); 
	    long endThreadCPUTime = WFMonitorThread.getThreadCPUTime();
	    long timeUsed = urlEnded - reqInfo.urlStarted;
	    long threadCPUTime = (endThreadCPUTime - startThreadCPUTime) / 1000000;
	    if (staticContent) {
			monitor.bumpGlobalFunctionCounts("URL.staticContent", timeUsed);
	    } else {
	    	monitor.bumpGlobalFunctionCounts("URL.work", timeUsed);			}
	    
		if (reqInfo.sessionMon != null) {
			if (whoSetStatus != null) {
				boolean traceIt;
				traceIt = reqInfo.sessionMon.isTraceingAtOrAbove(WFTraceLevel.DEBUG);
				if (!traceIt) {
					traceIt = !HTTPStatus.getHTTPStatus(httpStatus).isAok();
				}
				if (traceIt) {
					reqInfo.sessionMon.logTraceBack("URL", 
							"HttpStatus set " + Integer.toString(httpStatus), whoSetStatus);
				}
			}
	        reqInfo.sessionMon.removeUrlRequest(urlRequest.getUrlID());
	        reqInfo.sessionMon.setLastAction(urlEnded);
		}
        // Same session-change test as on the error path: any difference between the starting and
        // ending IDs, including to or from null, counts.
        boolean newSesID = false;
        String outSessionId = WFNeutralSecurityUtils.getIBFSSessionId();
        if (outSessionId != null) {
        	if (!outSessionId.equals(reqInfo.sessionId)) newSesID = true;
        } else if (reqInfo.sessionId != null) {
        	newSesID = true;
        }
        // Notice new SessionID for this URL
        if (newSesID) {
        	if (urlLogging) {
        		urlLogger.info(new StringBuilder()
        			.append("UrlEnd MonitorID= ").append(reqInfo.monitorID)
        			.append(' ').append("UrlID").append("= ").append(reqInfo.urlID)
        			.append(' ').append("Completed").append("= ").append(WFSessionMonitor.getFormattedTime(urlEnded))
        			.append(' ').append("UrlStatus").append("= ").append(httpStatus)
        			.append(' ').append("ClientUser").append("= ").append(reqInfo.userid)
        			.append(' ').append("UrlTime").append("= ").append(timeUsed)
        			.append(' ').append("dummy").append("= ").append(0)
        			.append(' ').append("dummy").append("= ").append(0)
        			.append(' ').append("SrvReq").append("= ").append(0)
        			.append(' ').append("SrvTime").append("= ").append(0)
        			.append(' ').append("SrvDbmsReq").append("= ").append(0)
        			.append(' ').append("SrvDbmsTime").append("= ").append(0)
        			.append(' ').append("OutputSizeK").append("= ").append(0)
        			.append(' ').append("ipAddr").append("= ").append(reqInfo.ipAddr)
        			.append(' ').append("Method").append("= ").append(urlRequest.getUrlMethod())
                    .append(' ').append("URL").append("= \"")
                    .append(WFSessionMonitor.removeCRLF(urlRequest.getBasicUrl())).append('"')
                                .toString());
        		if (reqInfo.sessionMon != null) reqInfo.sessionMon.bumpNumURLLogs();
        	}
        	if (reqInfo.sessionLoggerEnabled) {
        		reqInfo.sessionMon.logToSessionInfo(new StringBuilder()
        		   .append("SesEnd UrlID= ").append(reqInfo.urlID)
        		   .append(' ').append("UrlTime").append("= ").append(timeUsed)
        		   .toString());
        	}
       	   
        	// Re-initialises reqInfo for the new session and relabels the performance data with
        	// the new urlID before the UrlStart line for that session.
        	reqInfo.setNewSessionId(outSessionId);
        	urlPerfData.setBySlot(reqInfo.urlID);
        	if (reqInfo.sessionLoggerEnabled) {
        		StringBuilder urlTraceLine = new StringBuilder(500);
            	urlTraceLine.append("UrlStart").append(' ')
            			    .append("UrlID").append("= ").append(reqInfo.urlID).append(' ')
            			    .append("UrlType").append("= ").append(urlRequest.getUrlType()).append(' ')
            			    .append("Method").append("= ").append(urlRequest.getUrlMethod()).append(' ')
            			    .append("URL").append("= \"-{").append(WFSessionMonitor.removeCRLF(urlRequest.getReqLineWithPost()))
            			    .append("}-\"");
            	reqInfo.sessionMon.logToSessionInfo(urlTraceLine.toString());
            }
        }
        String outMonitorId = "0000000000000000";
        String outUid = ":unknown:"; 
        // Same end-of-URL reporting as on the error path, using the normal-path status, validation
        // error and data file name.
        if (reqInfo.sessionMon != null) {
            reqInfo.sessionMon.setLastAction(System.currentTimeMillis());
            
        	urlPerfData = URLPerformanceData.getPerf();
        	outMonitorId = WFSessionMonitor.getEncodedSessionId(outSessionId);
        	outUid = reqInfo.sessionMon.getClientUserid();
        	MDC.put("monitorID", outMonitorId);
        	MDC.put("userId", outUid);

       		reqInfo.sessionMon.bumpSessionUrlCount(timeUsed, threadCPUTime, outputSizeK);
       	    monitor.postUrlPerfToSlots(reqInfo.sessionMon, urlPerfData);
       	    reqInfo.sessionMon.reportAnyOpenEDARequests(
       	    		errorLogger, urlPerfData.getBySlot(), urlRequest.getReqLineWithPost());
       	    long traceLines = WFMergedTrace.closeUpThreadTrace();
        
        	String traceFile = traceLines > 0 ? " Trace= " + traceLines : "";
        	
	        urlLogging = ((urlLogger.isTraceEnabled()) 
	        		|| (urlLogger.isInfoEnabled() && reqInfo.isUrlLogging && !staticContent));
	        
	        if (urlLogging && urlPerfData != null) {  
	        	String urlString = fullRequestLogging ? 
	        			WFSessionMonitor.removeCRLF(urlRequest.getReqLineWithPost()) : 
	        				WFSessionMonitor.removeCRLF(urlRequest.getBasicUrl());
	        	StringBuilder urlLogLine = new StringBuilder(500);
	        	
	        	urlLogLine.append("UrlEnd").append(' ')
	                             .append("MonitorID").append("= ").append(outMonitorId)
	                             .append(' ').append("UrlID").append("= ").append(urlPerfData.getBySlot())
	                             .append(newSesID ? "*" : "")
	                             .append(' ').append("Completed").append("= ").append(WFSessionMonitor.getFormattedTime(urlEnded))
	                             .append(' ').append("UrlStatus").append("= ").append(httpStatus)
	                             .append(' ').append("ClientUser").append("= ").append(outUid) 
	                             .append(' ').append("UrlTime").append("= ").append(urlPerfData.getTotalURLTime())
	                             .append(' ').append("ClientCPU").append("= ").append(urlPerfData.getTotalClientCPU())
	                             .append(' ').append("dummy").append("= ").append(0)
	                             .append(' ').append("dummy").append("= ").append(0)
	                             .append(' ').append("SrvReq").append("= ").append(urlPerfData.getTotalCompletedSrvCount())
	                             .append(' ').append("SrvTime").append("= ").append(urlPerfData.getTotalSrvTime())
	                             .append(' ').append("SrvDbmsReq").append("= ").append(urlPerfData.getTotalSrvDbmsCount())
	                             .append(' ').append("SrvDbmsTime").append("= ").append(urlPerfData.getTotalSrvDbmsTime())
	                             .append(' ').append("OutputSizeK").append("= ").append(urlPerfData.getTotalOutputSizeK())
	                             .append(' ').append("ipAddr").append("= ").append(reqInfo.ipAddr)
	                             .append(' ').append("Method").append("= ").append(urlRequest.getUrlMethod())
	                             .append(' ').append("URL").append("= \"")
	                             .append(WFSessionMonitor.removeCRLF(urlString)).append('"');
	        	urlLogger.info(urlLogLine.toString());     
	        	reqInfo.sessionMon.bumpNumURLLogs();
	        } 
	        if (reqInfo.sessionLoggerEnabled && urlPerfData != null) {
	        	StringBuilder endLog = new StringBuilder(500);
	        	endLog.append("UrlEnd").append(' ')
	        		  .append("UrlID").append("= ").append(urlPerfData.getBySlot()).append(' ')
	        		  .append("UrlTime").append("= ").append(urlPerfData.getTotalURLTime())
	        		  .append(traceFile).append(' ')
	        		  .append("UrlStatus").append("= ").append(httpStatus); 
	        	if (validationError != null) {
	        		endLog.append(' ').append("UrlError").append("= ").append("Validation:").append(validationError);
	        	}
	        	endLog.append(' ').append("ClientCPU").append("= ").append(urlPerfData.getTotalClientCPU())
	        		  .append(' ').append("dummy").append("= ").append(0)
	        		  .append(' ').append("dummy").append("= ").append(0)
	        		  .append(' ').append("SrvReq").append("= ").append(urlPerfData.getTotalCompletedSrvCount())
	        		  .append(' ').append("SrvTime").append("= ").append(urlPerfData.getTotalSrvTime())
	        		  .append(' ').append("SrvDbmsReq").append("= ").append(urlPerfData.getTotalSrvDbmsCount())
	        		  .append(' ').append("SrvDbmsTime").append("= ").append(urlPerfData.getTotalSrvDbmsTime())
	        		  .append(' ').append("OutputSizeK").append("= ").append(urlPerfData.getTotalOutputSizeK());
	        	if (urlFile != null) {
	        		endLog.append(' ').append("File").append("= ").append(urlFile);
	        	}
	        	reqInfo.sessionMon.logToSessionInfo(endLog.toString());
	        }
       }
       // Same sign-off or store rule as on the error path, keyed on whether an HTTP session still
       // exists.
       HttpSession outHTTPsession = request.getSession(false);
       if (outHTTPsession == null) {
    	   if (reqInfo.sessionId != null) {
    		   try {
    			   IBFSService.getIBFSService().signOff(reqInfo.sessionId);
    		   } catch (Exception ex) {
    			   reqInfo.sessionId = null;
    		   }
    	   }     
    	   if (outSessionId != null) {
    		   try {
    			   IBFSService.getIBFSService().signOff(outSessionId);
    		   } catch (Exception ex) {
    			   outSessionId = null;
    		   }
    	   }
       } else if (outSessionId != null) {
    	   outHTTPsession.setAttribute("IBFSSessionID", outSessionId);
       }
       MDC.remove("UrlRequest");  
       MDC.remove("monitorID");
       MDC.remove("userId");
       MDC.clear();
     
    }
    
    /**
     * Returns null when either name is null, when either contains "..", or when PathTraversal
     * rejects the joined path, which is also logged with CR and LF replaced. Otherwise the result
     * is folder/name+suffix.
     */
    protected static File getTraceFile(String traceFolder, String traceFileName, String suffix) {
    	if (traceFolder == null || traceFileName == null) return null;
    	File file = null;
    	if (!traceFolder.contains("..") && !traceFileName.contains("..")) {
        	try {
        		file = PathTraversal.getFile(traceFolder + '/' + traceFileName + suffix);
        	} catch (PathTraversalException pte) {
        		errorLogger.error("Failed due to potentially harmful directory name " 
        		+ StringEscapeUtils.replaceCRLF(traceFolder + '/' + traceFileName + suffix), pte);
                return null;
        	}
    	}
    	return file;
    }
    
    private static boolean isStaticContent(String reqString) {
    	int question = reqString.indexOf('?');
        String baseReq = question > 0 ? reqString.substring(0, question): reqString;
        int theDot = baseReq.lastIndexOf('.');
        if (theDot >= 0) {
        	// Paths under /rs/, /run/ or /wfirs/ skip the extension test, so they are static only
        	// if a name check below matches.
        	if (!baseReq.contains("/rs/") && !baseReq.contains("/run/") && !baseReq.contains("/wfirs/") ) {
	        	String reqEndsIn = baseReq.substring(theDot);
	        	if (".JS".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".JS.MAP".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".PNG".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".GIF".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".JPG".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".CSS".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".TXT".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".HTM".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".HTML".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	} else if (".JSON".equalsIgnoreCase(reqEndsIn)) {
	        		return true;
	        	}
        	}
        }
        // These substring checks run on the whole string, query included, whatever the extension
        // result was.
        if (reqString.contains("CombineImagesServlet")) {
        	return true;
        }
        if (reqString.contains("bindowsBundle.jsp")) {
        	return true;
        }
        if (reqString.contains("/resourcebundle?")) {
        	return true;
        }
        if (reqString.contains("/resourcebundle/")) {
        	return true;
        }
        return false;
    }
    /**
     * Parameter names that never go in the first pass of the trace line; they are deferred to the
     * end with the long values.
     */
    private static final List<String> boringNames = new ArrayList<String>(
    		Arrays.asList("IBI_random", "IBFS_random", "IBIVAL_returnmode", "IBIWF_msgviewer", "IBIC_server"));
    
   
    /**
     * Builds the request URL plus parameters for tracing. Short values go first, long or listed
     * names are added later while room remains, the CSRF token parameter is always left out, and
     * the result is masked and capped.
     */
    private static String buildTraceUrlLineWithPostData(
            HttpServletRequest request, String requestRecordFilePath) {
        StringBuilder reqString = new StringBuilder(500);           
        reqString.append(request.getRequestURL().toString());

       
        Enumeration<String> pNames = request.getParameterNames();
        char seperator = '?';
        ArrayList<String> bigValues = new ArrayList<String>();
        String pName;
        // The 1024 limit is checked before each parameter, so one parameter can push the line past
        // it; the cap at the end trims that.
        while (pNames.hasMoreElements() && reqString.length() < 1024) {              
        	pName = pNames.nextElement();
        	String pValue = request.getParameter(pName);
        	// A value is written in the first pass only if it is non-null, under 64 characters,
        	// not the CSRF token and not in boringNames; an '&' inside it becomes %26 so it cannot
        	// look like a separator.
        	if (pValue != null && (pValue.length() < 64) && 
        			!pName.equals(WFNeutralSecurityUtils.getCSRFTokenName()) &&
        			!boringNames.contains(pName)) {
        		
        		reqString.append(seperator).append(pName).append('=').append(pValue.replace("&", "%26"));
        		seperator = '&'; 
        	} else if (!pName.equals(WFNeutralSecurityUtils.getCSRFTokenName())) { 
        		// Null or long values and the listed names are deferred rather than dropped.
        		bigValues.add(pName);
        	}
        }

        // add on parms we could not fit in above
        for (Iterator<String> iterator = bigValues.iterator(); iterator.hasNext();) {
			pName = iterator.next();
        	if (reqString.length() < 1024) {
        		reqString.append(seperator).append(pName).append('=')
                	.append(request.getParameter(pName).replace("&", "%26"));
        		seperator = '&'; 
        	}
		}
        	         
        // Masking runs before the length cap, so trimming works on the masked text.
        WFParmMasking.maskParmsUrl(reqString);   

        // A line longer than 1024 characters becomes 1020 characters plus "...", for example 1100
        // becomes 1023; exactly 1024 is kept.
        if (reqString.length() > 1024) {
            reqString.setLength(1020);
            reqString.append("...");
        }
        
        return reqString.toString();
    }
         
    /**
     * The raw query string is appended and masking runs on it before decoding, so masking sees the
     * encoded form.
     */
    private static String buildBasicUrlLine(HttpServletRequest request) {
        StringBuilder basicString = new StringBuilder();

        basicString.append(request.getRequestURL().toString());

        // The query string is still encoded
        if (request.getQueryString() != null) {
            basicString.append('?').append(request.getQueryString());
        }
        
        WFParmMasking.maskParmsUrl(basicString); 
        
        // Decode repeatedly to catch "double encoders"
        return decodeToTheMax(basicString.toString());
    }
    
    /**
     * Calls URLDecoder.decode until the result stops changing. If each pass removes one level of
     * percent-encoding, %2541 becomes %41 and then A. An IllegalArgumentException stops the loop
     * and returns the last good value.
     */
    private static String decodeToTheMax(String value) {
    	while (true) {
	    	try {
	    		String newValue = URLDecoder.decode(value);
	    		if (newValue.equals(value)) return value;
	    		value = newValue;
	    	} catch (IllegalArgumentException e) { 
	    		break; 
	    	}
    	}
    	return value;
    }
    
    /**
     * Per-request identity: start time, session ID, session monitor, URL number and logging flags.
     * The constructor and setNewSessionId both finish in initUrlReqInfo.
     */
    private class URLReqInfo {
    	protected long urlStarted = 0;
    	protected String monitorID = "0000000000000000";
    	protected String userid = ":unknown:";
    	protected String sessionId = null;
    	protected WFSessionMonitor sessionMon = null;
    	protected boolean sessionLoggerEnabled = false;
    	protected long sessionUrlCount = 0;
    	/**
    	 * Set by initUrlReqInfo to "URL" plus the session URL count; it is URL0 when no session
    	 * monitor is found.
    	 */
    	protected String urlID = "";
    	protected boolean isUrlLogging = false;
    	protected String ipAddr = null;
    
        protected URLReqInfo(HttpServletRequest request, DummyHttpServletResponse dummyResp) {
        	urlStarted = System.currentTimeMillis(); 
        	// Counts every started URL globally, whether or not it belongs to a monitored session.
        	monitor.getPerf().bumpTotalStartedURLCount();
        	
            // The ID is taken from WFNeutralSecurityUtils here and again at URL end; comparing the
            // two is how a session change is detected.
            sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
            initUrlReqInfo();   
        	try {
        		// Any failure reading the remote address is ignored, and a null address is logged
        		// as "unknown".
        		ipAddr = request.getRemoteAddr();
        	} catch (Exception e) {};
        	if (ipAddr == null) ipAddr = "unknown";
        }
        
        /**
         * Resets every field except urlStarted to its default before re-resolving, so nothing from
         * the old session carries into the new one.
         */
        protected void setNewSessionId(String newSessionId) {
        	monitorID = "0000000000000000";
        	userid = ":unknown:";
        	sessionId = newSessionId;
        	sessionMon = null;
        	sessionLoggerEnabled = false;
        	sessionUrlCount = 0;
        	urlID = "";
        	isUrlLogging = false;
        	initUrlReqInfo();
        }
        
        /**
         * A null or empty ID, or no monitor for the ID, leaves the defaults in place; only the
         * encoded monitorID changes in the latter case.
         */
        private void initUrlReqInfo() {
        	if (sessionId != null && sessionId.length() > 0) {	    
        	    monitorID = WFSessionMonitor.getEncodedSessionId(sessionId);
        		sessionMon = monitor.getSessionMonitor(sessionId);
        		
        		if (sessionMon != null) {
        			// The per-session started-URL count becomes this URL's number, for example a
        			// count of 7 yields urlID URL7.
        			sessionUrlCount = sessionMon.getPerfData().bumpTotalStartedURLCount();
        			sessionMon.setLastAction(urlStarted);
        			userid = sessionMon.getClientUserid();
        			if (sessionMon.isTracing()) {
	        			// The session logger flag is honoured only while the session is tracing;
	        			// otherwise it stays false.
	        			sessionLoggerEnabled = sessionMon.isSessionLoggerEnabled();
	        		}
        			isUrlLogging = sessionMon.isUrlLogging();
        		}
        	} 
    		urlID = "URL" + Long.toString(sessionUrlCount);		
			// Written on each initialisation, so after a session change the MDC shows the new
			// identity.
			MDC.put("monitorID", monitorID);
			MDC.put("userId", userid);
        }
        
        /**
         * Returns null without a session monitor, and the event line then leaves out the
         * SessionName field.
         */
        protected String getSessionName() {
        	if (sessionMon != null) return sessionMon.getSessionName();
        	return null;
        }
    }

}
