/*
 * Stateless helpers that write diagnostic blocks to a PrintWriter, each opened by a three-line
 * banner of stars. The print methods never flush; WFLoggerDataRegistry flushes after writing its
 * file header, and log relies on an auto-flushing writer. log renders a full HttpServletRequest
 * dump into memory and sends it as one trace message.
 */
package com.cydetia.webapp.logging;

import com.cydetia.util.StringEscapeUtils;

import ibi.gen.IBIThisGenUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class WFLoggingUtils {

	public static void printSystemProperties(final PrintWriter pw){
		pw.println("********************************************************************");
		pw.println("**********               SYSTEM PROPERTIES             *************");
		pw.println("********************************************************************");
	
		// doPrivileged runs the read with this class's own permissions under a security manager;
		// when access is still denied, null is returned and only the banner is printed.
		Properties sysProp = AccessController.doPrivileged(new PrivilegedAction<Properties>() {
			@Override
			public Properties run() {
				try {
					return System.getProperties();
				} catch (AccessControlException ace) {
					return null;
				}
			}
		});
		if(sysProp != null){
			String keyName;
			String keyValue;
			// Keys come straight from the Properties table, unsorted and without any defaults, and
			// each key is cast to String.
			Enumeration<?> enuKeys = sysProp.keys();
			while (enuKeys.hasMoreElements()) {
			    keyName = (String) enuKeys.nextElement();
			    keyValue = sysProp.getProperty(keyName);
			    // getProperty returns null for a key whose value is not a String, so such entries
			    // print as UNKNOWN.
			    if (keyValue != null) {
			    	// Values are passed through StringEscapeUtils.replaceCRLF before printing.
			    	pw.println("System Property - [" + keyName + "]: " + StringEscapeUtils.replaceCRLF(keyValue));
			    } else {
			    	pw.println("System Property - [" + keyName + "]: " + "UNKNOWN");
			    }
			}
		}
	}
	
	public static void printGenInfo(PrintWriter pw){
		pw.println("********************************************************************");
		pw.println("**********                  Gen Info                   *************");
		pw.println("********************************************************************");
		// Build sequence number, label and date come from IBIThisGenUtil.
		pw.println("Gen Info - [SeqNum]: " + IBIThisGenUtil.getSeqNum());
		pw.println("Gen Info - [Label]: " + IBIThisGenUtil.getLabel());
		pw.println("Gen Info - [GenDate]: " + IBIThisGenUtil.getGenDate());

	}
	
	public static void printSessionInfo(PrintWriter pw, String user, String sesId){
		pw.println("********************************************************************");
		pw.println("**********                 Session Info                *************");
		pw.println("********************************************************************");
		pw.println("Session - [User]: " + user);
		pw.println("Session - [SesId]: " + sesId);
	}
	
	public static void printServletRequestInfo(PrintWriter pw, HttpServletRequest request){
		pw.println("********************************************************************");
		pw.println("**********       HttpServletRequest Info               *************");
		pw.println("********************************************************************");
		pw.println("AutType: "+request.getAuthType());
		pw.println("ContextPath: " + request.getContextPath());
		Cookie[] cookies = request.getCookies();
		
		// The null check in the loop condition covers requests that carry no cookies, where
		// getCookies returns null.
		for(int i = 0; cookies != null && i < cookies.length; i++){
			pw.println("Cookie [" + i + "]: " + cookies[i] );
		}
		
		Enumeration<String> names = request.getHeaderNames();
		String name;
		// Under the servlet API getHeaderNames may return null when the container hides headers,
		// so the header section is then skipped.
		if(names != null){
			while(names.hasMoreElements()){
				name = names.nextElement();
				pw.println("Header [" + name + "]: " + request.getHeader(name));
			}
		}
		pw.println("Method: "+request.getMethod());
		pw.println("PathInfo: "+request.getPathInfo());
		pw.println("PathTranslated: "+request.getPathTranslated());
		pw.println("QueryString: "+request.getQueryString());
		pw.println("RemoteUser: "+request.getRemoteUser());
		pw.println("RequestedSessionId: "+request.getRequestedSessionId());
		pw.println("RequestURI: "+request.getRequestURI());
		pw.println("RequestURL: "+request.getRequestURL());
		pw.println("ServletPath: "+request.getServletPath());
		pw.println("UserPrincipal: "+request.getUserPrincipal());
		
		// Attributes are printed through their toString, so the output depends on whatever objects
		// are stored in the request.
		Enumeration<String> attrs = request.getAttributeNames();
		if(attrs != null){
			while(attrs.hasMoreElements()){
				name = attrs.nextElement();
				pw.println("Attribute [" + name + "]: " + request.getAttribute(name));
			}
		}
		
		//javax.servlet.ServletRequest
		pw.println("CharacterEncoding: " + request.getCharacterEncoding());
		pw.println("ContentLength: " + request.getContentLength());
		pw.println("ContentType: " + request.getContentType());
		pw.println("LocalAddr: " + request.getLocalAddr());
		pw.println("Locale: " + request.getLocale());
		pw.println("LocalName: " + request.getLocalName());
		pw.println("LocalPort: " + request.getLocalPort());
		pw.println("Protocol: " + request.getProtocol());
		pw.println("RemoteAddr: " + request.getRemoteAddr());
		pw.println("RemoteHost: " + request.getRemoteHost());
		pw.println("RemotePort: " + request.getRemotePort());
		pw.println("Scheme: " + request.getScheme());
		pw.println("ServerName: " + request.getServerName());
		pw.println("ServerPort: " + request.getServerPort());
	}

	public static void log(HttpServletRequest request, Logger logger){
		// Returns before any work when trace is off, so the dump costs nothing in normal runs.
		if(!logger.isTraceEnabled())
			return;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Auto-flush pushes each println into baos, and the dump ends with a println, so baos
		// holds all the text when toString is called.
		PrintWriter pw = new PrintWriter(baos, true);
		printServletRequestInfo(pw, request);
		// baos.toString decodes with the platform default charset, and the leading CRLF starts the
		// dump on its own line after the log prefix.
		logger.trace("\r\n" + baos.toString());
	}
}
