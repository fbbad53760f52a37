/*
 * Loads the proxy's settings from a properties file into an object that only getters read
 * afterwards. Each property key is exactly the name of a Names constant, and a missing key leaves
 * its field null. Logging starts at the error level, then switches to the file's LogLevel once
 * that has been read. Any failure, such as a missing file, is logged, and the partly filled object
 * is still returned.
 */
package com.cydetia.applications.csapp;

import java.io.FileInputStream;
import java.util.Properties;

public class CSConfig {
    private String webFOCUS_Host;
	private String webFOCUS_Port;
	private String webFOCUS_AppPath;
	private String webFOCUS_Logon;
	private String webFOCUS_SourceContext;
	private String proxyHost;
	private String proxyPort;
    private String sessionIDName;
	private String logLevel;

	/**
	 * Each constant's name() is the literal property key, so renaming a constant changes which key
	 * is read.
	 */
	public enum Names {
		WebFOCUS_Host, WebFOCUS_Port, WebFOCUS_AppPath, WebFOCUS_Logon, WebFOCUS_SourceContext, ProxyHost, ProxyPort, SessionIDName, LogLevel
	}
	
	public static CSConfig loadValues(String fileName) {
		// In CSLog's order, info sits below error, so the "Load configuration" line below is never
		// printed by this starting logger.
		CSLog cslog = new CSLog(CSLog.Levels.error.name());
		cslog.info("Load configuration from file: \"", fileName, "\"");
		CSConfig csConfig = new CSConfig();
		try (FileInputStream in = new FileInputStream(fileName)) {
			Properties prop = new Properties();
			prop.load(in);
			
			csConfig.logLevel = prop.getProperty(Names.LogLevel.name(), null);
			// A missing or unrecognized LogLevel gives an info-level logger.
			cslog = new CSLog(csConfig.logLevel);
			
			csConfig.webFOCUS_Host = prop.getProperty(Names.WebFOCUS_Host.name(), null);
			csConfig.webFOCUS_Port = prop.getProperty(Names.WebFOCUS_Port.name(), null);
			csConfig.webFOCUS_AppPath = prop.getProperty(Names.WebFOCUS_AppPath.name(), null);
			csConfig.webFOCUS_Logon = prop.getProperty(Names.WebFOCUS_Logon.name(), null);
			csConfig.webFOCUS_SourceContext = prop.getProperty(Names.WebFOCUS_SourceContext.name(), null);
			csConfig.proxyHost = prop.getProperty(Names.ProxyHost.name(), null);
			csConfig.proxyPort = prop.getProperty(Names.ProxyPort.name(), null);
			csConfig.sessionIDName = prop.getProperty(Names.SessionIDName.name(), null);
			
			cslog.info("csConfig.webFOCUS_Host = ", csConfig.webFOCUS_Host);
			cslog.info("csConfig.webFOCUS_Port = ", csConfig.webFOCUS_Port);
			cslog.info("csConfig.webFOCUS_AppPath = ", csConfig.webFOCUS_AppPath);
			cslog.info("csConfig.webFOCUS_Logon = ", csConfig.webFOCUS_Logon);
			cslog.info("csConfig.webFOCUS_SourceContext = ", csConfig.webFOCUS_SourceContext);
			cslog.info("csConfig.proxyHost = ", csConfig.proxyHost);
			cslog.info("csConfig.proxyPort = ", csConfig.proxyPort);
			cslog.info("csConfig.sessionIDName = ", csConfig.sessionIDName);
			cslog.info("csConfig.logLevel = ", csConfig.logLevel);
			
		} catch (Exception e) {
			// Errors are swallowed here; callers then see null for every field that was not read
			// before the failure.
			cslog.error(e.getMessage());
		}
		return csConfig;
	}



	public String getWebFOCUS_Host() {
		return webFOCUS_Host;
	}
	public String getWebFOCUS_Port() {
		return webFOCUS_Port;
	}
	public String getWebFOCUS_AppPath() {
		return webFOCUS_AppPath;
	}
	public String getWebFOCUS_Logon() {
		return webFOCUS_Logon;
	}
	public String getWebFOCUS_SourceContext() {
		return webFOCUS_SourceContext;
	}
	public String getProxyHost() {
		return proxyHost;
	}
	public String getProxyPort() {
		return proxyPort;
	}
	public String getSessionIDName() {
		return sessionIDName;
	}
	public String getLogLevel() {
		return logLevel;
	}
	
}
