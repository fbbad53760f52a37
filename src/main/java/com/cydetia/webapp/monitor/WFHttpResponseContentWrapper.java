package com.cydetia.webapp.monitor;

import com.cydetia.util.PathTraversal;
import com.cydetia.util.PathTraversalException;
import com.cydetia.web.servlet.IBIServletOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Extension of WFHttpResponseStatusWrapper that also provides trace of
 * response data.
 */
public class WFHttpResponseContentWrapper extends WFHttpResponseStatusWrapper {

	private ServletOutputStreamContentWrapper servletOutputStreamContentWrapper = null;
	private ServletOutputWriterContentWrapper printWriterWrapper = null;
	private final String traceFolder;
	private final String traceFileName;
	private Map<String, Object> headerMap = new TreeMap<String, Object>();
	private final Map<String, Object> ibiMap = new TreeMap<String, Object>();
	private File traceFile = null;
	private boolean isHtmlContent = false;
	private String trackingText = null;
	private String jsTracingScript = null;
	private boolean insertingAfterHead = false;
	private boolean isGzipped = false;
	private StringBuilder accumBuffer = new StringBuilder();
	private String logId = null;
	private String runTimeContext = null;
	private static final int accumMaxSize = 2000;

	/**
	 * Constructor
	 * 
	 * @param response
	 *            The HttpServletResponse object
	 * @param sysOutDebug
	 *            enable debug output
	 * @param traceFolder
	 *            the folder to write trace files to
	 * @param traceFileName
	 *            the name of files to write
	 * @param trackingCode
	 *            the tracking code to insert into HTML output
	 * @param jsTracingScript
	 *            the tracing script to insert into HTML output
	 * @throws IOException
	 */
	public WFHttpResponseContentWrapper(HttpServletResponse response, boolean sysOutDebug, String traceFolder,
			String traceFileName, String trackingCode, String jsTracingScript, String logId,
			String runTimeContext) throws IOException {
		super(response, sysOutDebug);
		this.logId = logId;
		trackingText = trackingCode;
		this.jsTracingScript = jsTracingScript;
		// Injection is only attempted when there is something to insert.
		insertingAfterHead = trackingText != null || this.jsTracingScript != null;
		this.traceFolder = traceFolder;
		this.traceFileName = traceFileName;
		this.runTimeContext = runTimeContext;
		// Content-Length starts as -1 in the trace map until it is set or counted at closeTrace.
		setHeaderValueInternal("Content-Length", -1);
		// IBIbeginTime is paired with IBIend_Time from traceHeaders. Both are written to the
		// header trace with a "-" prefix.
		ibiMap.put("IBIbeginTime", System.currentTimeMillis());
		ibiMap.put("IBItraceFileName", traceFileName);
		if (URLFilter.errorLogger.isDebugEnabled())
			URLFilter.errorLogger.debug(getLogId() + " WFHttpResponseContentWrapper init InsertingAfterHead:"
					+ insertingAfterHead);
	}

	/**
	 * Get logging identifier
	 * 
	 * @return
	 */
	private String getLogId() {
		return logId;
	}

	private String getTextToInsert() {
		// Each part may be null. The markers are added only when there is text to insert, so an
		// empty result inserts nothing.
		String script = (trackingText != null ? trackingText : "") + (jsTracingScript != null ? jsTracingScript : "");
		if (script.length() > 0) {
			script = "<!--beginject-->" + script + "<!--endinject-->";
		}
		if (runTimeContext != null && script.indexOf("{context}") >= 0) {
			script = script.replaceAll("\\{context\\}", runTimeContext);
		}
		return script;
	}

	/**
	 * See if we need to modify tracking text for a header
	 * 
	 * @param name
	 * @param value
	 */
	private void trackIBIHeaders(String name, String value) {
		// This is a prefix match, so any header name beginning with X-IBI-OutputType rewrites the
		// tracking text, and only when tracking text exists.
		if (name.startsWith("X-IBI-OutputType") && trackingText != null) {
			trackingText = WFHTMLInjection.getUpdatedInsertAfterHeadTag(value, trackingText);
		}
	}

	protected Object getIbiMap(String keyName) {
		return ibiMap.get(keyName);
	}

	protected Object getHeaderMap(String keyName) {
		return headerMap.get(keyName);
	}

	/**
	 * Write trace file containing headers
	 * 
	 * @return the File object for the trace file, or null if tracing was not
	 *         done
	 */
	protected File traceHeaders() {
		ibiMap.put("IBIend_Time", System.currentTimeMillis());
		File headerFile = getTraceFile(".headers");
		if (headerFile == null)
			return null;
		PrintWriter headerPrintWriter = null;
		try {
			headerPrintWriter = new PrintWriter(headerFile);
		} catch (FileNotFoundException e) {
			URLFilter.errorLogger.error("Fail to trace header output", e);
		}
		if (headerPrintWriter == null)
			return null;
		for (Map.Entry<String, Object> entry : headerMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value == null)
				value = "<null>";
			headerPrintWriter.println(key + ":" + value.toString());
		}
		for (Map.Entry<String, Object> entry : ibiMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value == null)
				value = "<null>";
			headerPrintWriter.println("-" + key + ":" + value.toString());
		}
		headerPrintWriter.close();
		return headerFile;
	}

	@Override
	public void setDateHeader(String name, long date) {
		setHeaderValueInternal(name, Long.valueOf(date));
		super.setDateHeader(name, date);
	}

	@Override
	public void addDateHeader(String name, long date) {
		setHeaderValueInternal(name, Long.valueOf(date));
		super.addDateHeader(name, date);
	}

	@Override
	public void setContentType(String type) {
		setHeaderValueInternal("Content-Type", type);
		super.setContentType(type);
		String effType = super.getContentType();
		// check isHtmlContent
		if (effType != null && effType.startsWith("text/html")) {
			// Gzipped bytes cannot be scanned for tags, so HTML marked as gzip is not treated as
			// HTML. If Content-Encoding arrives after the type, setHeaderValueInternal clears
			// insertingAfterHead instead, so injection is off in either order.
			isHtmlContent = !isGzipped;
			if (URLFilter.errorLogger.isDebugEnabled())
				URLFilter.errorLogger.debug(getLogId() + " setContentType isHTML:" + isHtmlContent + " isGzipped:"
						+ isGzipped);
		} else {
			isHtmlContent = false;
			if (URLFilter.errorLogger.isDebugEnabled())
				URLFilter.errorLogger
						.debug(getLogId() + " setContentType isHTML:" + isHtmlContent + " effType:" + effType);
		}
	}

	@Override
	public void setContentLength(int setLen) {
		int iLen = setLen;
		// Injected text changes the body size, so the declared length is dropped. This only
		// applies if the type was already known to be HTML when the length is set.
		if (isHtmlContent && insertingAfterHead)
			iLen = -1; // no trustworthy content length
		setHeaderValueInternal("Content-Length", iLen);
		super.setContentLength(iLen);
	}

	@Override
	public void setContentLengthLong(long setLen) {
		long iLen = setLen;
		if (isHtmlContent && insertingAfterHead)
			iLen = -1; // no trustworthy content length
		setHeaderValueInternal("Content-Length", iLen);
		super.setContentLengthLong(iLen);
	}

	@Override
	public void setIntHeader(final String name, final int value) {
		// This routes through setContentLength so that the length is dropped there as well.
		if ("Content-Length".equalsIgnoreCase(name) && isHtmlContent && insertingAfterHead) {
			setContentLength(value); // no trustworthy content length
			return;
		}
		setHeaderValueInternal(name, Integer.valueOf(value));
		super.setIntHeader(name, value);
	}

	@Override
	public void setHeader(String name, String value) {
		if ("Content-Length".equalsIgnoreCase(name) && isHtmlContent && insertingAfterHead)
			value = null; // no trustworthy content length
		trackIBIHeaders(name, value);
		setHeaderValueInternal(name, value);
		super.setHeader(name, value);
	}

	@Override
	public void addIntHeader(final String name, final int value) {
		setHeaderValueInternal(name, Integer.valueOf(value));
		super.addIntHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		trackIBIHeaders(name, value);
		setHeaderValueInternal(name, value);
		super.addHeader(name, value);
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// if the caller has already called getWriter, return the unwrapped
		// output stream
		if (printWriterWrapper != null)
			return super.getOutputStream();

		// we mostly want use our wrapper
		if (servletOutputStreamContentWrapper == null) {
			servletOutputStreamContentWrapper = new ServletOutputStreamContentWrapper(super.getOutputStream(), this);
		}

		return servletOutputStreamContentWrapper;
	}

	/**
	 * see super
	 */
	@Override
	public PrintWriter getWriter() throws IOException {
		if (printWriterWrapper == null) {
			// getWriter is not allowed once our output stream wrapper is in use
			if (servletOutputStreamContentWrapper != null) {
				throw new IllegalStateException(getLogId()
						+ " getOutputStream() has already been called!");
			}
			printWriterWrapper = new ServletOutputWriterContentWrapper(super.getWriter(), this);
		}

		return printWriterWrapper;
	}

	@Override
	public void reset() {
		super.reset(); // should clear the data buffer too
		// This clears pending injection text and the byte/char counts so that the trace reflects
		// only output written after the reset.
		accumBuffer = new StringBuilder();
		headerMap = new HashMap<String, Object>();
		if (servletOutputStreamContentWrapper != null)
			servletOutputStreamContentWrapper.resetCounter();
		if (printWriterWrapper != null)
			printWriterWrapper.resetCounter();
		if (URLFilter.errorLogger.isDebugEnabled())
			URLFilter.errorLogger.debug(getLogId() + " reset called");
	}

	/**
	 * Keep track of headers for tracing, and check for header modification
	 * conditions.
	 * 
	 * @param name
	 *            header name
	 * @param value
	 *            value
	 * 
	 */
	private void setHeaderValueInternal(String name, Object value) {
		// no mas if committed
		if (isCommitted())
			return;
		// gzip encoded content gets no text inserted after the head
		if ("Content-Encoding".equalsIgnoreCase(name) && value != null && "gzip".equals(value)) {
			if (insertingAfterHead) {
				isGzipped = true;
				insertingAfterHead = false;
			}
		}
		// a null value removes the header from the map
		if (value == null) {
			if (headerMap.containsKey(name)) {
				headerMap.remove(name);
			}
		} else {
			headerMap.put(name, value);
		}
	}

	/**
	 * Close the stream on the temp file so that we flush any buffers to disk
	 */
	public Exception closeTrace() {
		if (servletOutputStreamContentWrapper != null) {
			// The counted output size is recorded as Content-Length for the header trace. Because
			// setHeaderValueInternal ignores committed responses, this only lands while the
			// response is uncommitted.
			setHeaderValueInternal("Content-Length", servletOutputStreamContentWrapper.getCount());
			return servletOutputStreamContentWrapper.closeTrace();
		}
		if (printWriterWrapper != null) {
			setHeaderValueInternal("Content-Length", printWriterWrapper.getCount());
			return printWriterWrapper.closeTrace();
		}
		return null;
	}

	public long getCount() {
		if (servletOutputStreamContentWrapper != null) {
			return servletOutputStreamContentWrapper.getCount();
		}
		if (printWriterWrapper != null) {
			return printWriterWrapper.getCount();
		}
		return 0;
	}

	/**
	 * This method gets the file that the response content should be traced to,
	 * based on the content type
	 * 
	 * @return a reference to the File object, or null if we aren't tracing
	 */
	private File getTraceDataFile() {
		// check for null trace folder name
		if (traceFolder == null || traceFileName == null)
			return null;
		// For example, "text/html; charset=UTF-8" gives "html", "text/javascript" gives "js",
		// "image/svg+xml" gives "svgxml", and an unlisted type gives "dat".
		String contentType = (String) headerMap.get("Content-Type");
		if (contentType != null) {
			contentType = contentType.toLowerCase(); // lower case for easy match
			if (contentType.indexOf(';') > -1)
				contentType = contentType.substring(0, contentType.indexOf(';')).trim();
			if (contentType.startsWith("text/")) {
				contentType = contentType.substring("text/".length()).trim();
				if (contentType.equals("javascript"))
					contentType = "js";
			} else if (contentType.startsWith("image/")) {
				contentType = contentType.substring("image/".length()).trim();
			} else if (contentType.equals("application/json")) {
				contentType = "js";
			} else if (contentType.equals("application/pdf")) {
				contentType = "pdf";
			} else if (contentType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				contentType = "xlsx";
			} else {
				// not likely to fit as a file extension
				contentType = null;
			}
		}

		// strip special chars and check for null
		if (contentType != null) {
			// Only letters and digits are kept, so the suffix is a plain file extension.
			contentType = contentType.replaceAll("[^A-Za-z0-9]", "");
		}
		if (contentType == null || contentType.length() == 0) {
			contentType = "dat";
		}

		ibiMap.put("IBItraceFileType", contentType);
		File file = getTraceFile("." + contentType);
		// This remembers the chosen file for getDataFile.
		traceFile = file;
		return file;
	}

	private File getTraceFile(String suffix) {
		return URLFilter.getTraceFile(traceFolder, traceFileName, suffix);
	}

	/**
	 * Return the File object containing data
	 * 
	 * @return the File or null
	 */
	protected File getDataFile() {
		return traceFile;
	}

	/**
	 * Return the accumulated characters and clear the buffer
	 * 
	 * @return the accumulated text
	 */
	protected String getAccumBufferToFlush() {
		// The text is returned and cleared, so pending output is written only once by flush or
		// close.
		String stringToFlush = accumBuffer.toString();
		accumBuffer.setLength(0);
		return stringToFlush;
	}

	/**
	 * Accumulate HTML output until a point to insert the tracking text is
	 * found, then insert it.
	 * 
	 * @param achar
	 *            the next output character
	 * @return the text to write now, or null while still accumulating
	 */
	protected String lookForHead(char achar) {
		if (!isHtmlContent || !insertingAfterHead)
			return Character.toString(achar);

		accumBuffer.append(achar);
		// Nothing is scanned until at least 10 characters have accumulated.
		if (accumBuffer.length() < 10)
			return null;
		int insertAt = -1;
		StringBuilder lowerBuffer = new StringBuilder(accumBuffer.toString().toLowerCase());
		int iEndHead = lowerBuffer.indexOf("</head");
		int iStartBody = lowerBuffer.indexOf("<body");
		int iStartScript = lowerBuffer.indexOf("<script");
		int iStartStyle = lowerBuffer.indexOf("<style");
		int iFirstBracket = lowerBuffer.indexOf("{");
		int iFirstVar = lowerBuffer.indexOf("var ");
		if (iEndHead < 0 && iStartBody < 0 && iFirstBracket < 0 && iStartScript < 0 && iStartStyle < 0) {
			// None of the markers was found. Output starting with "var " is released without an
			// insert. Anything else is held until 16000 characters have accumulated.
			if (iFirstVar == 0) {
				// content is javascript, not HTML
				insertingAfterHead = false;
				insertAt = 0;
				if (URLFilter.errorLogger.isDebugEnabled())
					URLFilter.errorLogger.debug(getLogId() + " found inline JS content");
			} else if (accumBuffer.length() < 16000) {
				return null;
			}
		} else {
			// mask tags inside HTML comments so they are not matched
			int iStartScan = 0;
			int iStartClear;
			// Each '<' inside a complete HTML comment is masked with '~' in lowerBuffer only, so
			// commented-out tags are not matched. The '<' of "<!--" itself is kept. accumBuffer is
			// left untouched, and both buffers keep the same length, so indexes found in one apply
			// to the other.
			while ((iStartClear = lowerBuffer.indexOf("<!--", iStartScan)) >= 0) {
				if (lowerBuffer.length() < iStartClear + 6)
					return null;
				int iEndClear = lowerBuffer.indexOf("-->", iStartClear + 4);
				// If the comment is not closed yet, the method waits for more output before
				// choosing an insert point.
				if (iEndClear < 1)
					return null; // comment not complete yet
				String comment = lowerBuffer.substring(iStartClear, iEndClear);
				for (int intLt = 1; (intLt = comment.indexOf('<', intLt)) >= 1; intLt++) {
					lowerBuffer.setCharAt(intLt + iStartClear, '~');
				}
				iStartScan = iEndClear;
			}
			int iStartHead = lowerBuffer.indexOf("<head");
			iEndHead = lowerBuffer.indexOf("</head");
			iStartBody = lowerBuffer.indexOf("<body");
			iStartScript = lowerBuffer.indexOf("<script");
			iStartStyle = lowerBuffer.indexOf("<style");
			// a style tag ahead of the first script counts as the script
			if (iStartStyle > 0 && (iStartScript < 0 || iStartStyle < iStartScript))
				iStartScript = iStartStyle;
			iFirstBracket = lowerBuffer.indexOf("{");
			iFirstVar = lowerBuffer.indexOf("var ");
			// With no "<head" but a '{' or "var " present, the output is treated as non-HTML.
			// insertAt 0 flushes it without any insert.
			if (iStartHead < 0 && (iFirstBracket >= 0 || iFirstVar >= 0)) {
				insertingAfterHead = false;
				insertAt = 0;
				if (URLFilter.errorLogger.isDebugEnabled())
					URLFilter.errorLogger.debug(getLogId() + " found inline JS content 2");
			} else if (iStartBody >= 0 || iEndHead >= 0 || iStartScript >= 0) {
				if (iStartScript >= 0) {
					// The text is inserted at insertAt + 1, so this places it directly before the
					// script or style tag.
					insertAt = iStartScript - 1;
					if (iStartHead < 0) {
						// With no head, an empty head is placed where the script started. insertAt
						// + 6 + 1 then lands just after "<head>". For example, a script at 20
						// gives insertAt 25, and the text goes in at 26, inside the new head.
						accumBuffer.insert(iStartScript, "<head></head>");
						insertAt += 6;
					}
				} else if (iStartHead < 0) {
					// no head tag, add one
					if (iEndHead < 0) {
						// The new empty head goes before the body. iStartBody + 5 + 1 is the
						// position just after "<head>".
						accumBuffer.insert(iStartBody, "<head></head>");
						insertAt = iStartBody + 5;
					} else {
						// "</head" was found without a "<head", so an opening tag is added.
						// iEndHead + 5 + 1 is the position just after it.
						accumBuffer.insert(iEndHead, "<head>");
						insertAt = iEndHead + 5;
					}
				} else {
					int insertBefore = 0;
					if (iEndHead > 0) {
						insertBefore = iEndHead;
						if (iStartBody > 0 && iStartBody < insertBefore)
							insertBefore = iEndHead;
					} else {
						// no end of head, close it before the body
						insertBefore = iStartBody;
						// The same "</head>" goes into both buffers so that positions in
						// lowerBuffer still match accumBuffer.
						accumBuffer.insert(iStartBody, "</head>");
						lowerBuffer.insert(iStartBody, "</head>");
						insertBefore = iStartBody;
					}
					// This is the first '>' after "<head", which closes the head's opening tag. It
					// is only used if it falls inside the head.
					int iRightBracket = lowerBuffer.indexOf(">", iStartHead);
					if (iRightBracket >= 0 && iRightBracket <= insertBefore) {
						insertAt = iRightBracket;
						// insert after the last meta tag in the head
						int iLastMetaTag = lowerBuffer.lastIndexOf("<meta ", insertBefore);
						if (iLastMetaTag > 0) {
							iRightBracket = lowerBuffer.indexOf(">", iLastMetaTag);
							if (iRightBracket < 0 || iRightBracket > insertBefore) {
								insertingAfterHead = false;
								insertAt = 0;
							}
							insertAt = iRightBracket;
						}
					} else {
						insertingAfterHead = false;
						insertAt = 0;
					}
				}
			}
		}
		// An insertAt of 0 or -1 means nothing is inserted. The text goes right after the
		// character at insertAt.
		if (insertAt > 0) {
			String insertText = getTextToInsert();
			accumBuffer.insert(insertAt + 1, insertText);
			insertingAfterHead = false;
			if (URLFilter.errorLogger.isDebugEnabled())
				URLFilter.errorLogger.debug(getLogId() + " inserting JS at position " + insertAt);
		} else if (accumBuffer.length() >= 16000) {
			insertingAfterHead = false;
			if (URLFilter.errorLogger.isDebugEnabled())
				URLFilter.errorLogger
						.debug(getLogId() + " hit 16000 characters - no longer looking for an insert point");
		}
		// Once the search ends, the whole accumulated text is released in one go. Later characters
		// pass straight through at the check near the top of this method.
		if (!insertingAfterHead) {
			String flushString = accumBuffer.toString();
			accumBuffer.setLength(0);
			return flushString;
		}
		return null;
	}

	/**
	 * Utility class for Servlet Output Stream trace support
	 */
	private static class ServletOutputStreamContentWrapper extends IBIServletOutputStream {

		private long count = 0;
		private final ServletOutputStream outputStream;
		private OutputStream traceOutputStream = null;
		private Exception traceFailedException = null;
		final WFHttpResponseContentWrapper resp;
		private ByteArrayOutputStream tempStream = null;
		boolean sysOutDebug = false;

		/**
		 * Servlet Output Stream trace support
		 * 
		 * @param outputStream
		 * @param resp
		 */
		public ServletOutputStreamContentWrapper(final ServletOutputStream outputStream,
				final WFHttpResponseContentWrapper resp) {
			this.outputStream = outputStream;
			this.resp = resp;
			// Output is held in memory until the response commits, because the trace file
			// extension depends on the final Content-Type.
			if (this.resp.traceFolder != null && this.resp.traceFileName != null) {
				tempStream = new ByteArrayOutputStream();
				traceOutputStream = tempStream;
			}
			sysOutDebug = resp.sysOutDebug;
		}

		/**
		 * After headers are set or when stream is closed, we know where this
		 * data needs to go and can stream it on to disk.
		 * 
		 * @param switchIt
		 */
		private void switchStream(boolean switchIt) {
			// This runs only once, since tempStream is set to null. Bytes buffered before the
			// commit are written to the file first.
			if (tempStream != null && switchIt) {
				byte[] bytes = tempStream.toByteArray();
				tempStream = null;
				File file = resp.getTraceDataFile();
				try {
					traceOutputStream = PathTraversal.getFileOutputStream(file.getAbsolutePath());
				} catch (PathTraversalException e) {
					traceOutputStream = null;
					traceError(e);
				} catch (FileNotFoundException e) {
					traceOutputStream = null;
					traceError(e);
				}
				if (traceOutputStream == null)
					return;
				try {
					traceOutputStream.write(bytes);
				} catch (IOException e) {
					traceError(e);
				}
			}
		}

		/**
		 * This method gets called when there is a failure to trace output
		 * 
		 * @param e
		 */
		private void traceError(Exception e) {
			// Only the first failure is kept for closeTrace to report. The trace stream is then
			// closed and set to null, so later writes skip tracing.
			if (traceFailedException == null)
				traceFailedException = e;
			URLFilter.errorLogger.warn(resp.getLogId() + " Fail to trace output", e);
			// if so, we no longer write to trace output
			try {
				if (traceOutputStream != null)
					traceOutputStream.close();
			} catch (IOException e2) {
				traceError(e2);
			} finally {
				traceOutputStream = null;
			}
		}

		/**
		 * This method is called to close the output stream
		 * 
		 * @return exception that occured when tracing, or null if no exception
		 */
		public Exception closeTrace() {
			// yes, we do this more than once
			switchStream(true);
			if (traceOutputStream != null) {
				try {
					traceOutputStream.close();
				} catch (IOException e) {
					traceError(e);
				} finally {
					traceOutputStream = null;
				}
			}
			return traceFailedException;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.ServletOutputStream#close()
		 */
		@Override
		public void close() throws IOException {
			// flush any remaining data from accum buffer
			String accumBuffer = resp.getAccumBufferToFlush();
			// Text still held while searching for the head must be written before the stream
			// closes, or it would be lost.
			flushAccumBuffer(accumBuffer);
			// close output stream
			closeTrace();
			outputStream.close();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#flush()
		 */
		@Override
		public void flush() throws IOException {
			// does not put out accum buffer since we don't know if this is head
			// or not
			outputStream.flush();
			if (traceOutputStream != null) {
				try {
					traceOutputStream.flush();
				} catch (IOException e) {
					traceError(e);
				}
			}
		}

		private void processChar(char aChar) throws IOException {
			// check to see if this is an HTML header, check add trace blob after
			// if so
			String stringToWrite = resp.lookForHead(aChar);
			flushAccumBuffer(stringToWrite);
		}

		/**
		 * Write this string to the output stream
		 * 
		 * @param accumBuffer
		 * @throws IOException
		 */
		private void flushAccumBuffer(String accumBuffer) throws IOException {
			if (accumBuffer != null && accumBuffer.length() > 0) {
				for (int index = 0; index < accumBuffer.length(); index++) {
					internalWrite(accumBuffer.codePointAt(index));
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
			if (resp.isHtmlContent && resp.insertingAfterHead) {
				// check b for code point value > 127, may occur with non-latin
				// characters,
				// specifically characters that use higher Unicode code points
				try {
					// Bytes arrive as -128..255; adding 256 to a negative value maps it to
					// 128..255 (for example -61 becomes 195), so each byte becomes exactly one
					// char and Character.toChars never sees a negative code point.
					b = b + (b < 0 ? 256 : 0);
					char[] chars = Character.toChars(b);
					for (char ch : chars) {
						processChar(ch);
					}
					return;
				} catch (IllegalArgumentException t) {
					// error occurred, turn off inserting after head for current
					// stream of HTML
					resp.insertingAfterHead = false;
				}
			}
			internalWrite(b);
		}

		/*
		 * Internal write to stream
		 * 
		 * @see java.io.OutputStream#write(int)
		 */
		public void internalWrite(final int b) throws IOException {
			// The count includes injected text, since it counts what actually reaches the client
			// stream.
			count++;
			outputStream.write(b);
			// switch output stream because headers have been set. no longer
			// accumulating extra writes
			switchStream(resp.isCommitted());
			if (traceOutputStream != null) {
				try {
					traceOutputStream.write(b);
				} catch (IOException e) {
					traceError(e);
				}
			}
		}

		/**
		 * Reset the counter to zero.
		 */
		public void resetCounter() {
			count = 0;
		}

		/**
		 * Get the byte count
		 * 
		 * @return
		 */
		public long getCount() {
			return count;
		}

		/**
		 * Finalize method to ensure that the trace is closed
		 */
		@Override
		protected void finalize() {
			closeTrace();
		}
	}

	/**
	 * Utility class for PrintWriter trace support.
	 */
	private static class ServletOutputWriterContentWrapper extends PrintWriter {

		private long count = 0;
		private PrintWriter tracePrintWriter = null;
		private StringWriter stringWriter = null;
		final WFHttpResponseContentWrapper resp;
		private Exception traceFailedException = null;
		boolean sysOutDebug = false;

		public ServletOutputWriterContentWrapper(PrintWriter printWriter, WFHttpResponseContentWrapper resp) {
			// super.write sends output to the container's writer. The trace copy is written
			// separately.
			super(printWriter);
			this.resp = resp;
			if (this.resp.traceFolder != null && this.resp.traceFileName != null) {
				stringWriter = new StringWriter();
				tracePrintWriter = new PrintWriter(stringWriter);
			}
			sysOutDebug = resp.sysOutDebug;
		}

		/**
		 * After headers are set or when stream is closed, we know where this
		 * data needs to go and can stream it on to disk.
		 * 
		 * @param switchIt
		 */
		private void switchWriters(boolean switchIt) {
			// yes, we do this more than once
			if (stringWriter != null && switchIt) {
				String text = stringWriter.toString();
				stringWriter = null;
				File file = resp.getTraceDataFile();
				try {
					tracePrintWriter = new PrintWriter(file);
				} catch (FileNotFoundException e) {
					URLFilter.errorLogger.error(resp.getLogId() + " PrintWriter:Fail to trace output", e);
					traceFailedException = e;
					tracePrintWriter = null;
				}
				if (tracePrintWriter != null)
					tracePrintWriter.print(text);
			}
		}

		/**
		 * Process character
		 * 
		 * @param aChar
		 */
		private void processChar(char aChar) {
			// check to see if this is an HTML header, check add trace blob after
			// if so
			String stringToWrite = resp.lookForHead(aChar);
			if (stringToWrite != null && stringToWrite.length() > 0)
				internalWrite(stringToWrite, 0, stringToWrite.length());
		}

		/**
		 * Write a line separator through write, so that it is buffered, counted
		 * and traced like the text before it
		 */
		public void println() {
			write(System.lineSeparator());
		}

		/**
		 * Write character buffer
		 * 
		 * @param buf
		 */
		public void write(char[] buf) {
			write(buf, 0, buf.length);
		}

		/**
		 * Write character buffer
		 * 
		 * @param buf
		 * @param off
		 * @param len
		 */
		public void write(char[] buf, int off, int len) {
			// While injection is pending, each char goes through lookForHead. Otherwise the chars
			// go straight out and are traced and counted.
			if (resp.isHtmlContent && resp.insertingAfterHead) {
				for (int i = 0; i < len; i++) {
					processChar(buf[off + i]);
				}
			} else {
				super.write(buf, off, len);
				if (tracePrintWriter != null)
					tracePrintWriter.write(buf, off, len);
				addToCount(len);
			}
		}

		/**
		 * Write a character
		 * 
		 * @param c
		 */
		public void write(int c) {
			if (resp.isHtmlContent && resp.insertingAfterHead) {
				try {
					char[] chars = Character.toChars(c);
					for (char ch : chars) {
						processChar(ch);
					}
					return;
				} catch (IllegalArgumentException t) {
					// some unexpected value here, we turn off our inserting
					// of trace data after HEAD tag, to avoid having to do this
					// next time
					resp.insertingAfterHead = false;
				}
			}
			// Count is in characters for the writer, not bytes.
			super.write(c);
			if (tracePrintWriter != null)
				tracePrintWriter.write(c);
			addToCount(1);
		}

		/**
		 * Write a string
		 * 
		 * @param s
		 */
		public void write(String s) {
			write(s, 0, s.length());
		}

		/**
		 * Write a string
		 * 
		 * @param s
		 * @param off
		 * @param len
		 */
		public void write(String s, int off, int len) {
			if (resp.isHtmlContent && resp.insertingAfterHead) {
				for (int i = 0; i < len; i++) {
					processChar(s.charAt(off + i));
				}
			} else {
				internalWrite(s, off, len);
			}
		}

		/**
		 * Internal method to write a string
		 * 
		 * @param s
		 * @param off
		 * @param len
		 */
		private void internalWrite(String s, int off, int len) {
			if (len > 0) {
				super.write(s, off, len);
				if (tracePrintWriter != null)
					tracePrintWriter.write(s, off, len);
				addToCount(len);
			}
		}

		/**
		 * Flush stream
		 */
		public void flush() {
			// insert accum buffer for flush
			String buffered = resp.getAccumBufferToFlush();
			if (URLFilter.errorLogger.isDebugEnabled())
				URLFilter.errorLogger.debug(resp.getLogId() + " PrintWriter:flush accumLen:"
						+ (buffered == null ? "null" : buffered.length()));
			if (buffered != null) {
				// Unlike the stream wrapper's flush, this writes pending head-search text
				// immediately.
				internalWrite(buffered, 0, buffered.length());
			}
			super.flush();
		}

		/**
		 * Close stream
		 */
		public void close() {
			// insert accum buffer for close
			String buffered = resp.getAccumBufferToFlush();
			if (URLFilter.errorLogger.isDebugEnabled())
				URLFilter.errorLogger.debug(resp.getLogId() + " PrintWriter:close accumLen:"
						+ (buffered == null ? "null" : buffered.length()));
			if (buffered != null) {
				internalWrite(buffered, 0, buffered.length());
			}
			super.close();
		}

		/**
		 * Reset the counter to zero.
		 */
		public void resetCounter() {
			// Pre-commit trace text is discarded only while it is still in memory. After the
			// switch to a file, the file content stays.
			if (stringWriter != null) {
				stringWriter = new StringWriter();
				tracePrintWriter = new PrintWriter(stringWriter);
			}
			count = 0;
		}

		/**
		 * Get the character count
		 * 
		 * @return
		 */
		public long getCount() {
			return count;
		}

		public Exception closeTrace() {
			switchWriters(true);
			if (tracePrintWriter != null)
				tracePrintWriter.close();
			return traceFailedException;
		}

		/**
		 * update the running byte count and switch the writers
		 * 
		 * @param len
		 */
		private void addToCount(int len) {
			// The switch happens before counting, so the buffered text reaches the file before
			// this write's trace copy.
			switchWriters(resp.isCommitted());
			count += len;
		}

		/**
		 * Finalize method to ensure that the trace is closed
		 */
		@Override
		protected void finalize() {
			// closeTrace can be called more than once, so calling it here is harmless after an
			// explicit close.
			closeTrace();
		}
	}

}
