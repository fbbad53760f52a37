package com.cydetia.webapp.monitor;

import com.cydetia.monitor.URLPerformanceData;
import com.cydetia.monitor.WFPerformanceData;
import com.cydetia.monitor.WFSessionMonitorBase;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * Wrapper class for HttpServletResponse so we can know if an application set
 * the response status
 */
public class WFHttpResponseStatusWrapper extends HttpServletResponseWrapper {

	private static final Logger errorLogger = Logger
			.getLogger(WFHttpResponseStatusWrapper.class);
	private int httpStatus = 0; // Status Code

	private String httpStatusMsg = null; // Status Message
	private Exception whoSetStatus = null; // Track non 200 status codes
	private String validationError = null; // Track validation errors

	private boolean stateError = false; // Track state exceptions

	protected boolean sysOutDebug = false;

	private boolean did_dbmstime_header = false;

	// Calls superclass constructor and stores the debug flag
	public WFHttpResponseStatusWrapper(HttpServletResponse resp,
			boolean sysOutDebug) throws IOException {
		super(resp);
		this.sysOutDebug = sysOutDebug;
	}

	/*
	 * Save Status Code and stack trace of the code setting status
	 */
	private void setHttpStatus(int statusCode) {
		httpStatus = statusCode;
		if (statusCode != 0 && statusCode != HttpServletResponse.SC_OK) {
			// Creating an Exception captures the caller's stack trace for later reporting. Status
			// 0 or 200 leaves any earlier trace in place, so the trace names the last non-200
			// setter.
			whoSetStatus = new Exception("HttpStatus set to "
					+ Integer.toString(statusCode));
		}
	}

	protected Exception getWhoSetStatus() {
		return whoSetStatus;
	}

	protected int getHttpStatus() {
		return httpStatus;
	}

	/*
	 * Save Status Message
	 */
	private void setHttpStatusMsg(String msg) {
		httpStatusMsg = msg;
	}

	protected String getHttpStatusMsg() {
		return httpStatusMsg;
	}

	/*
	 * Return if state exception happened
	 */
	protected boolean getStateError() {
		return stateError;
	}

	/*
	 * If we get a validation error, store the message, so we can check later
	 */
	private void trackValidationHeaders(String name, String value) {

		if (!name.startsWith("X-IBI-ValidationFailure-Name-")) {
			return;
		}

		// Values of all matching headers are joined with commas until the text reaches 100
		// characters. After that ",..." is appended once and later values are dropped. Example:
		// values "a" then "b" give "a,b".
		if (validationError == null) {
			validationError = value;
		} else if (validationError.length() < 100) {
			validationError += ',';
			validationError += value;
		} else if (!validationError.endsWith(",...")) {
			validationError += ",...";
		}
	}

	protected String getValidationError() {
		return validationError;
	}

	/*
	 * Intercept calls to set header information
	 */
	public void setHeader(String name, String value) {
		trackValidationHeaders(name, value);
		super.setHeader(name, value);
		// Every header or status call retries the DBMS time header until a positive DBMS time is
		// available. The header is added at most once per response.
		if (!did_dbmstime_header) {
			setDbmsHeader();
		}
	}

	/*
	 * Intercept calls to add header information
	 */
	public void addHeader(String name, String value) {
		trackValidationHeaders(name, value);
		super.addHeader(name, value);
		if (!did_dbmstime_header) {
			setDbmsHeader();
		}
	}

	/*
	 * Intercept calls to send an error code
	 */
	public void sendError(int statusCode) throws IOException {
		setHttpStatus(statusCode);
		try {
			super.sendError(statusCode);
		} catch (IllegalStateException es) {
			stateError = true;
			errorLogger.error(
					"IllegalStateException exception setting status code:"
							+ statusCode, es);
		}
		if (!did_dbmstime_header) {
			setDbmsHeader();
		}
	}

	/*
	 * Intercept calls to send an error code
	 */
	public void sendError(int statusCode, String msg) throws IOException {
		setHttpStatus(statusCode);
		setHttpStatusMsg(msg);
		try {
			super.sendError(statusCode, msg);
		} catch (IllegalStateException es) {
			stateError = true;
			errorLogger.error(
					"IllegalStateException exception setting status code:"
							+ statusCode, es);
		}
		if (!did_dbmstime_header) {
			setDbmsHeader();
		}
	}

	/*
	 * Intercept calls to set the status code
	 */
	public void setStatus(int statusCode) {
		setHttpStatus(statusCode);
		try {
			super.setStatus(statusCode);
		} catch (IllegalStateException es) {
			stateError = true;
			errorLogger.error(
					"IllegalStateException exception setting status code:"
							+ statusCode, es);
		}
		if (!did_dbmstime_header) {
			setDbmsHeader();
		}
	}

	/*
	 * Intercept calls to set the status code
	 */
	public void setStatus(int statusCode, String msg) {
		setHttpStatus(statusCode);
		setHttpStatusMsg(msg);
		try {
			super.setStatus(statusCode, msg);
		} catch (IllegalStateException es) {
			stateError = true;
			errorLogger.error(
					"IllegalStateException exception setting status code:"
							+ statusCode, es);
		}
		if (!did_dbmstime_header) {
			setDbmsHeader();
		}
	}

	private void setDbmsHeader() {
		if (did_dbmstime_header) {
			return;
		}

		WFPerformanceData URLperfData = URLPerformanceData.getPerf();
		if (URLperfData != null && URLperfData.getTotalSrvDbmsTime() > 0) {
			// The flag is set before calling setHeader, because setHeader calls back into this
			// method; setting it afterwards would recurse without end.
			did_dbmstime_header = true;
			setHeader("IBI_DBMSTIME", WFSessionMonitorBase
					.getFormattedTimeUsed(URLperfData.getTotalSrvDbmsTime()));
		}
	}

}
