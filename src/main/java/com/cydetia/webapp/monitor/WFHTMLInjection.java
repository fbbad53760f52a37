/*
 * Builds HTML script fragments that are inserted after a page's head tag to report usage
 * analytics. getInsertAfterHeadTag decides per request whether to inject, from the session
 * monitor, URL filters, the feature flag and init parameters. It returns either a gtag
 * page-tracking block (type null or "1") or, for type "2", the usage-args block from
 * getGainsightInjectionCode carrying a SHA-256 hash of the user. getUpdatedInsertAfterHeadTag
 * replaces that text for report responses with an event-tracking block whose fields pass through
 * escapeJavaScript. The session monitor's userIdInjected flag limits the hashed id to the first
 * type-2 injection in a session.
 */
package com.cydetia.webapp.monitor;

import com.cydetia.common.ApplicationValues;
import com.cydetia.common.FeatureControl;
import com.cydetia.ibt.WFLicense;
import com.cydetia.monitor.URLRequest;
import com.cydetia.monitor.WFSessionMonitor;

import ibi.gen.IBIThisGen;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.axis2.util.URL;
import org.apache.log4j.Logger;

public class WFHTMLInjection {
	
	/**
	 * Used only to record a missing SHA-256 algorithm during user id hashing.
	 */
	private static Logger logger = Logger.getLogger(WFHTMLInjection.class);
	
	/**
	 * Injection code for both Google Analytics and the Gainsight client to be inserted after the head tag
	 * @param sessionMonitor
	 * @param urlRequest
	 * @return the script text to inject, or null when nothing is to be injected
	 */
	protected static String getInsertAfterHeadTag(WFSessionMonitor sessionMonitor,URLRequest urlRequest){
		// Init parameters, the site code and the release are read again on every call rather than
		// cached.
		String AnalyticsID = ApplicationValues.getIBIInitParameter("IBI_analytics_key");
		String AnalyticsEnabled = ApplicationValues.getIBIInitParameter("IBI_analytics_enable");
		String AnalyticsType = ApplicationValues.getIBIInitParameter("IBI_analytics_type");
		String siteCode = WFLicense.getSiteCode(WFLicense.getStaticLicense());
		String sRelNumber = IBIThisGen.getRelease_Number_static();
		
		// Injection needs a monitor that allows it; URLs containing context.vxl or blank.html are
		// skipped as well.
		if (sessionMonitor != null && sessionMonitor.isHtmlInjectionAllowed()){
			if (urlRequest.getBasicUrl().contains("context.vxl")) return null;
			if (urlRequest.getBasicUrl().contains("blank.html")) return null;
		}
		else{
			return null;
		}
		
		// If the analytics type is set but is neither "1" nor "2", this empty string is returned
		// rather than null.
		String analyticString="";
		
		if (FeatureControl.GoogleAnalytics.isEnabled())
		{
			if (AnalyticsEnabled.equalsIgnoreCase("TRUE") && AnalyticsID.length() > 1)
			{
				// URLs containing IBIF_ex, contentDrill.vxl or run.bip get the placeholder HTML
				// comment below instead of tracking, since report output is tracked by
				// getUpdatedInsertAfterHeadTag.
				if(!urlRequest.getBasicUrl().contains("IBIF_ex") && !urlRequest.getBasicUrl().contains("contentDrill.vxl") && !urlRequest.getBasicUrl().contains("run.bip"))
				{
					// A missing analytics type falls back to Google Analytics
					if(AnalyticsType == null || AnalyticsType.compareTo("1") == 0)
					{
						//***** Google Analytics Tracking *****//
						
						analyticString="<script async src='https://www.googletagmanager.com/gtag/js?id=";
						analyticString=analyticString+AnalyticsID;
						analyticString=analyticString+"'></script>\n";
						
						analyticString=analyticString+"<script>var AnalyticsID = '"+AnalyticsID +"';\n";
						
						analyticString=analyticString+"var SiteCode = '"+siteCode+"';\n";
		            	analyticString=analyticString+"var sRelNumber = '"+sRelNumber+"';</script>\n";
		         
		            	analyticString=analyticString+"<script>\nwindow.dataLayer = window.dataLayer || [];\nfunction gtag(){dataLayer.push(arguments);}\ngtag('js', new Date());";
		         
		            	analyticString=analyticString+"\ngtag('set',{'SiteCode': SiteCode, 'WebFOCUSRelease': sRelNumber, 'app_name': 'WebFOCUS'});\n";
		            	analyticString=analyticString+"gtag('config', '";
		            	analyticString=analyticString+AnalyticsID;
		            	analyticString=analyticString+"',{'custom_map': {'dimension1' : 'SiteCode', 'dimension2' : 'WebFOCUSRelease'}});";
		            
		            	analyticString=analyticString+"\n</script>\n";
					}
					else if(AnalyticsType.compareTo("2") == 0)
					{
						//***** Gainsight Tracking *****//
						String HashedId = "";
						
						// The hash is computed only on the first type-2 injection of a session;
						// later calls pass an empty user id.
						if (!sessionMonitor.getuserIdInjected())
						{
							String hostname = "";
							// For these two site codes the request host is folded into the hash,
							// so the same user id on different hosts yields different hashes.
							if (siteCode.compareTo("9999") == 0 || siteCode.compareTo("TSTC") == 0){
								String basicUrl = urlRequest.getBasicUrl();
								URL url = new URL(basicUrl);
								hostname = url.getHost();
							}
							String userId = sessionMonitor.getClientUserid();
							
							//Hash the user id before we send it back
							String IdString = userId + siteCode + hostname;
							try {
								MessageDigest md = MessageDigest.getInstance("SHA-256");
								md.update(IdString.getBytes());
								byte[] bytes = md.digest();
								
								StringBuilder sb = new StringBuilder();
					            for (int i = 0; i < bytes.length; i++) {
			                        // Adding 256 to the unsigned byte gives 256 to 511, whose hex
			                        // form always has three digits starting with "1"; dropping it
			                        // leaves a zero-padded pair, so byte 0x0a becomes "10a" then
			                        // "0a", and the 32-byte digest becomes 64 hex characters.
			                        sb.append(Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1));
					            }
					         
					            HashedId = sb.toString();
							} catch (NoSuchAlgorithmException e) {
								// On failure HashedId stays empty, yet the flag below is still
								// set, so no later call retries.
								logger.error("HTMLInjection:"+e.getMessage());
							}
							
							sessionMonitor.setuserIdInjected(true);
						}
				
						// Action and label are empty here because this is a page view, not a
						// report event.
						analyticString=getGainsightInjectionCode("", "", HashedId, sRelNumber, siteCode);
					}
				}
				else
				{
					analyticString="<!-- Google track report to be added -->";
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
		return analyticString;
	}

	/**
	 * Injection code for Google Analytics and the Gainsight client that is returned when a report request is made,
	 * tracking the report output type as an event.
	 * @param ibiOutputTypeValue
	 * @param formerTrackingText
	 * @return the script text to inject, or null when nothing is to be injected
	 */
	protected static String getUpdatedInsertAfterHeadTag(String ibiOutputTypeValue, String formerTrackingText){
		// The value is split as "report;mime;label"; for example "report;application/pdf;PDF"
		// gives action "application/pdf" and label "PDF".
		String[] separated = ibiOutputTypeValue.split(";");

		if (separated.length > 1 && separated[0].equalsIgnoreCase("report") && separated[1].indexOf("text/xml") == -1){
			String action = escapeJavaScript(separated[1]);
			String category = "output";
			String label = "report";
			// With only two fields the label stays "report".
			if(separated.length > 2) label = escapeJavaScript(separated[2]);
					
			String AnalyticsID = ApplicationValues.getIBIInitParameter("IBI_analytics_key");
			String AnalyticsEnabled = ApplicationValues.getIBIInitParameter("IBI_analytics_enable");
			String siteCode = WFLicense.getSiteCode(WFLicense.getStaticLicense());
			String sRelNumber = IBIThisGen.getRelease_Number_static();
			String AnalyticsType = ApplicationValues.getIBIInitParameter("IBI_analytics_type");
			
			if (FeatureControl.GoogleAnalytics.isEnabled())
			{
				if (AnalyticsEnabled.equalsIgnoreCase("TRUE") && AnalyticsID.length() > 1)
				{
					// Type "2" returns the usage-args block with only action and label filled and
					// empty user, release and site; any other type returns null.
					if(AnalyticsType == null || AnalyticsType.compareTo("1") == 0)
					{
						//***** Google Analytics Tracking *****//
						
						String analyticString="<script async src='https://www.googletagmanager.com/gtag/js?id=";
						analyticString=analyticString+AnalyticsID;
						analyticString=analyticString+"'></script>\n";
		         
						analyticString=analyticString+"<script>\nvar AnalyticsID = '"+AnalyticsID +"';\n";
						
						analyticString=analyticString+"var SiteCode = '"+siteCode+"';\n";
						analyticString=analyticString+"var sRelNumber = '"+sRelNumber+"';\n";
						
						analyticString=analyticString+"window.dataLayer = window.dataLayer || [];\nfunction gtag(){dataLayer.push(arguments);}\ngtag('js', new Date());";
						
						analyticString=analyticString+"\ngtag('set',{'SiteCode': SiteCode, 'WebFOCUSRelease': sRelNumber, 'app_name': 'WebFOCUS'});\n";
						analyticString=analyticString+"gtag('config', '";
						analyticString=analyticString+AnalyticsID;
						// send_page_view false keeps this config call from recording a page view,
						// so only the event below is sent.
						analyticString=analyticString+"',{'send_page_view': false, 'custom_map': {'dimension1' : 'SiteCode' , 'dimension2' : 'WebFOCUSRelease'}});\n";
						analyticString=analyticString+"gtag('event', '"+action+"', {\n";
						
						analyticString=analyticString+"'send_to:':'"+AnalyticsID+"',\n";
						analyticString=analyticString+"'event_category':'"+category+"',\n";
						analyticString=analyticString+"'event_label':'"+label+"',\n";
						analyticString=analyticString+"'value': 1,\n";
						analyticString=analyticString+"'SiteCode':'"+siteCode+"',\n";
						analyticString=analyticString+"'WebFOCUSRelease':'"+sRelNumber+"',\n";
						analyticString=analyticString+"'nonInteraction': true\n";
						analyticString=analyticString+"});\n</script>\n";
		
						return analyticString;
					}
					else if(AnalyticsType.compareTo("2") == 0)
					{
						//***** Gainsight Tracking *****//
						
						return getGainsightInjectionCode(action, label, "", "", "");
					}
					else
					{
						return null;
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		
		// Values that are not report types, have no second field, or carry text/xml leave the
		// earlier tracking text unchanged.
		return formerTrackingText;
	}
	
	/** Common code for the Gainsight client. Builds the usage arguments script and the usage log script include.
	 * 
	 * The testing key is used for site codes 9999 and TSTC and for release 9.9.9.9.
	 * @param action 
	 * @param label 
	 * @param userid
	 * @param release
	 * @param siteid
	 * @return the script text to inject
	 */			 
	private static String getGainsightInjectionCode(String action, String label, String userid, String release, String siteid){
				
		String AnalyticsID = ApplicationValues.getIBIInitParameter("IBI_analytics_key");
		String AnalyticsTestingID = ApplicationValues.getIBIInitParameter("IBI_analytics_testing_key");
		String Analytics_api_proxy = ApplicationValues.getIBIInitParameter("IBI_analytics_api_proxy");
		String Analytics_esp_proxy = ApplicationValues.getIBIInitParameter("IBI_analytics_esp_proxy");
		
		// Callers that pass empty siteid and release, as getUpdatedInsertAfterHeadTag does, always
		// keep the regular key.
		if (siteid.compareTo("9999") == 0 || siteid.compareTo("TSTC") == 0 || release.compareTo("9.9.9.9") == 0){
			AnalyticsID = AnalyticsTestingID;
		}
		
		String analyticString =  "<script type=\"text/javascript\">\r\n";
		String usageArgs = "window.usageArgs = {'esp' : '%s', 'api' : '%s', 'track' : %s, 'key': '%s', 'userid': '%s', 'release': '%s', 'siteid': '%s', 'mime': '%s', 'reptype': '%s' };\r\n";
		
		// Arguments fill the placeholders in order; track gets an unquoted true so it reads as a
		// JavaScript boolean, and mime and reptype receive action and label.
		String fUsageArgs = String.format(usageArgs, Analytics_esp_proxy, Analytics_api_proxy, "true", AnalyticsID, userid, release, siteid, action, label);
		analyticString = analyticString + fUsageArgs;
		
		analyticString = analyticString + "</script>\r\n";
		// The {context} placeholder is emitted literally by this method.
		analyticString = analyticString + "<script type='text/javascript' src='{context}/common/javascript/ibiUsageLog.js'></script>\r\n";
		
		return analyticString;
	}

	/**
	 * Encodes a value for use inside a quoted JavaScript string literal within an inline script block.
	 * @param value
	 * @return the encoded value
	 */
	private static String escapeJavaScript(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
				// A Java char is 16 bits, so four lowercase hex digits always hold it.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
