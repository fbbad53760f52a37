/*
 * Receives trace and error reports from the browser and records them against the caller's session
 * monitor. Each request is first tied to a session: a missing session or monitor gets 403
 * "NOSESSION", and an anonymous user or a monId that differs from the monitor's encoded id is
 * redirected to the context path. A request carrying IBIMON_jsTrace goes to processJsTrace, and
 * any other non-POST request is redirected. ERROR reports go to the class logger under a
 * per-minute cap, js_perf JSON is stored on the monitor, and the trace is appended to the session
 * trace file when the monitor's tracing covers its level. The outcome is reported in the
 * X-IBI-WFClientTrace header.
 */
package com.cydetia.webapp.monitor;

import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.json.util.JSONObjectOrdered;
import com.cydetia.monitor.WFMonitorManager;
import com.cydetia.monitor.WFSessionMonitor;
import com.cydetia.monitor.WFTraceLevel;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.StringEscapeUtils;

import ibi.srv.util.IBIHttpServlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WFClientTrace extends IBIHttpServlet {
	private static final long serialVersionUID = 4956324753582029950L;
	private static final Logger errorLogger = Logger.getLogger(WFClientTrace.class);
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		String monId = request.getParameter("IBIMON_monId"); 
		// A GET without a monitor id is forwarded to the context root instead of being processed.
		if (monId==null || monId.isEmpty()){
			request.getRequestDispatcher("/").forward(request, response);
			return;
		}
		processRequest(request, response);
	}

	/**
	 * Static state shared by every request to this class: the current minute number and how many
	 * error traces have arrived in it.
	 */
	private static long minuteOfLastErrorTrace = -1;
	private static int numberOfTraceInLastMinute=0;
	private static final int maxMsgsPerMinute =100;

	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
				String monId=request.getParameter("IBIMON_monId");
				String area=request.getParameter("IBIMON_area");
				String trace=request.getParameter("IBIMON_trace");
				String urlId=request.getParameter("IBIMON_urlId");
				String level=request.getParameter("IBIMON_level"); 
				
				String sessionName=request.getParameter("IBIMON_sessionName");
				String jsTraceSetting=request.getParameter("IBIMON_jsTrace");

				String respStatus = null;  
				String sessid = WFNeutralSecurityUtils.getIBFSSessionId();
				// The status stays 200 unless no session is found; every other outcome is reported
				// only through the header text.
				HTTPStatus	httpStatus = HTTPStatus.SC_OK;

				if(null==sessid || sessid.length()==0)
				{
					respStatus = "NOSESSION";
					httpStatus =  HTTPStatus.SC_FORBIDDEN;
				}
				else
				{
						WFSessionMonitor sesMon = WFMonitorManager.getInstance().getSessionMonitor(sessid);
						
						if (sesMon == null)
						{
							respStatus = "NOSESSION";
							httpStatus =  HTTPStatus.SC_FORBIDDEN;
						}
						else if ( 
									WFNeutralSecurityUtils.isAnonymousUser()
									 || (monId !=null && !sesMon.getEncodedSessionId().equals(monId))  
							    
						){ 
							respStatus = "PRIORSESSION";

							response.addHeader("X-IBI-WFClientTrace", URLEncoder.encode(respStatus, StandardCharsets.UTF_8.name()));
							response.sendRedirect( request.getContextPath());
							return;
						}
					else 
					{
							// The jsTrace setting is handled before the POST check, so a GET can
							// change trace settings or fetch performance data.
							if (jsTraceSetting!=null){
								processJsTrace( sesMon, jsTraceSetting,  response);
								return;
							}

							if (!"POST".equals(request.getMethod())){
								respStatus = "NOTPOST";
								response.addHeader("X-IBI-WFClientTrace", URLEncoder.encode(respStatus, StandardCharsets.UTF_8.name()));
								response.sendRedirect( request.getContextPath());
								return;
							}
							 
							if (sessionName !=null)
							{
							    sesMon.setSessionName(sessionName);
							}

							
							// ERROR reports are logged here whether or not the session is tracing,
							// and this check ignores case, unlike the level switch below.
							if ("ERROR".equalsIgnoreCase(level))
							{
							    StringBuilder loggingInfo = new StringBuilder(500);
							    if(sesMon.getSessionName() != null){
							    	loggingInfo.append("SessionName").append("= ").append(basicClean(sesMon.getSessionName())).append(' ');
							    }
							    if(monId != null && monId.length() >0){
							    	loggingInfo.append("MonitorID= ").append(basicClean(monId)).append(' ');
							    }
							    if(urlId != null && urlId.length() >0){
							    	loggingInfo.append("RefUrlID= ").append(basicClean(urlId)).append(' ');
							    }
							    if(area != null && area.length() >0){
							    	loggingInfo.append("Area= ").append(basicClean(area)).append(' ');
							    }
							    if (trace == null){
							    	loggingInfo.append("Trace= null ");
							    }else{
							    	loggingInfo.append("Trace= \"");
							    	// A trace of 300 characters or more is cut to 296 characters
							    	// plus "...".
							    	if(trace.length() < 300)
							    	{
							    		loggingInfo.append(trace);
							    	}
							    	else
							    	{
							    		loggingInfo.append(trace.substring(0, 296)).append("...");
							    	}
							    	loggingInfo.append("\"");
							    }
							    
							    // limit the number of error traces logged per minute
							    long thisMinute = System.currentTimeMillis()/60000;
							    // The first trace in a new minute resets the count to 0, and each
							    // later one adds 1. The 101st trace in a minute therefore reaches
							    // 100 and is logged with the "HitMaxMsgsPerMinute!!" prefix. From
							    // the 102nd trace on, nothing is logged until the minute changes.
							    if (thisMinute != minuteOfLastErrorTrace){
							    	minuteOfLastErrorTrace=thisMinute;
							    	numberOfTraceInLastMinute=0;
							    }else{
							    	numberOfTraceInLastMinute++;
							    	if (numberOfTraceInLastMinute ==maxMsgsPerMinute){
							    		loggingInfo.insert(0,"HitMaxMsgsPerMinute!! ");
							    	}
							    }
							    
								loggingInfo.insert(0,"JS ERROR ");
								if (numberOfTraceInLastMinute <= maxMsgsPerMinute){
									errorLogger.warn(StringEscapeUtils.replaceCRLFTAB(loggingInfo.toString()));
								}
							}
							
							if ("js_perf".equals(area)){
								if (trace !=null && trace.length()>0){
									try {
										// On a parse failure, "BADJSON" is set, but it can still
										// be overwritten below by "NOTTRACING" or "OK".
										JSONObject obj = new JSONObjectOrdered(trace);
										// The request's urlId is added only when the JSON does not
										// already carry one.
										if (!obj.has("urlId") && urlId !=null){
											obj.putSafe("urlId",urlId);
										}
										sesMon.addClientJsonData(obj,urlId);
									} catch (Exception e) { 
										respStatus = "BADJSON";
									}
								}
							} 
							
							if (!sesMon.isTracing()){
								respStatus = "NOTTRACING";
							}else{
								Level loggingLevel = null;
								if (level!=null){
									// Matching is case-sensitive, so "error" reaches the logger
									// above but ends here as "UNKNOWNLEVEL"; a null level skips
									// the switch entirely.
									switch (level) {
										case "ERROR":
											loggingLevel = Level.ERROR;
											break;
										case "WARN":
											loggingLevel = Level.WARN;
											break;
										case "BASIC":
										case "INFO":
											loggingLevel = Level.INFO;
											break;
										case "DEBUG":
											// DEBUG and DETAIL reports get a level only when the
											// monitor traces at least that finely; otherwise they
											// end as "TOOFINE".
											if (sesMon.isTraceingAtOrAbove(WFTraceLevel.DEBUG)){
												loggingLevel = Level.DEBUG;
											}
											break;
										case "TRACE":
										case "DETAIL":
											if (sesMon.isTraceingAtOrAbove(WFTraceLevel.DETAIL)){
												loggingLevel = Level.TRACE;
											}
											break;
										default	:
											respStatus = "UNKNOWNLEVEL"; 
											break;
									}
								}
								
								if (loggingLevel !=null){
							
									StringBuilder traceInfo = new StringBuilder(500);
									traceInfo.append("Area").append("= ").append( area).append(' ');
									if (trace!=null){
										// Each "--cc--" marker in the trace becomes a newline in
										// the trace file.
										traceInfo.append("trace=").append(trace.replaceAll("--cc--","\n"));
									}
									sesMon.appendToTraceFile(
											urlId,
											"httpclient",
											level,
											traceInfo.toString()
									);
									respStatus = "OK";
								}else if (respStatus ==null){
									respStatus = "TOOFINE";
								}
							}
						
					}
				}
			
				// A null content type makes sendResponse send an empty text/text reply.
				sendResponse(response, respStatus, httpStatus, null, null);
	}
	
	private String basicClean(String input)
	{
	    if(input == null) return "(null)";
	    
	    // For example, " a <b> " becomes "a__b_".
	    return input.trim().replace(' ', '_').replace('<', '_').replace('>', '_');
	}
	
	public  static void processJsTrace(WFSessionMonitor sesMon, String jsTraceSetting,  HttpServletResponse response) throws IOException
	{
		String outputString = null;
		String headerString = "?";
		String contentType="";

		// "GETSESPERF" returns the performance data as JSON indented by 2, "POPUPOFF" sets the
		// session setting to "ON", and any other value is stored as the setting itself.
		if ("GETSESPERF".equalsIgnoreCase(jsTraceSetting)) {
			JSONObject obj = sesMon.getPerfData().getPerfDataAsJson();
			try {
				outputString = obj.toString(2);
			} catch (JSONException ise) {}
			if (outputString==null) {
				// Sent in place of the performance data when toString throws.
				outputString = "{ 'error':'Unable to generate JSON'}";
			}
			contentType="text/json";
			headerString="OK";
		
		} else if ("POPUPOFF".equalsIgnoreCase(jsTraceSetting)) {
			headerString="JSPOPUPSET";
			sesMon.setSessionJsTraceSetting("ON");
		} else {
			headerString="JSPOPUPSET";
			sesMon.setSessionJsTraceSetting(jsTraceSetting);
		}
		
		sendResponse(response, headerString, HTTPStatus.SC_OK, contentType, outputString);
	}
	
	private static void sendResponse(HttpServletResponse response, String headerString, HTTPStatus httpStatus, String contentType,
			String outputString) throws IOException {
		response.addHeader("X-IBI-WFClientTrace", URLEncoder.encode(headerString, StandardCharsets.UTF_8.name()));
		response.setStatus(httpStatus.getStatusCode());
		
		// processJsTrace always passes a non-null type, so its replies take this branch even when
		// outputString is null.
		if (contentType!=null){
			response.setContentType(contentType);
			response.getOutputStream().print(outputString);
			response.getOutputStream().flush();
		}else {
			response.setContentType("text/text");
			response.setContentLength(0);
		}
	}

	public String getServletInfo() {
		return "PostTracesFromHTTPClient";
	}
}
