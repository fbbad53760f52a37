/*
 * Maps each constant to a log4j logger name; getLogger fetches that logger from log4j on every
 * call.
 */
package com.cydetia.webapp.logging;

import org.apache.log4j.Logger;

public enum WFWebAppLogger {
	SECURITY("com.cydetia.webapp.security.wfsecurity"),
	CONSOLE("stdout");
	
	private String loggerName;
	
	WFWebAppLogger(String loggerName) {
		this.loggerName = loggerName;
	}
	
	public String getLoggerName() {
		return this.loggerName;
	}
	
	public Logger getLogger() {
		return Logger.getLogger(this.loggerName);
	}
}
