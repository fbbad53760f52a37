/*
 * Wraps the response so that a reply of type application/vnd.ms-excel can be framed as a multipart
 * MIME document for Internet Explorer clients and given a generated attachment file name.
 * performFilter reads the multipart and attachmentname options and the User-Agent, passes them to
 * HttpServletResponseEXL2KWrapper, runs the chain, and then asks the wrapper to append the closing
 * boundary. The wrapper records headers as they are set, and an Excel Content-Type turns on
 * multipart mode. The writer or stream wrapper it hands out then inserts the MIME head before the
 * first character or byte, unless that character is 'M'. All state is held in fields on the
 * response wrapper, which the output wrappers read and change directly.
 */
package com.cydetia.filters;

import com.cydetia.util.StringEscapeUtils;
import com.cydetia.web.servlet.IBIFilterBase;
import com.cydetia.web.servlet.IBIServletOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * Description  : This filter wraps the EXL2K output so it can be sent as
 *                multipart to Internet Explorer and given an attachment name.
 *
 */
public class EXL2KFilter extends IBIFilterBase {
	private static final Logger logger = Logger.getLogger(EXL2KFilter.class);

	public void performFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletResponseEXL2KWrapper wrapper = new HttpServletResponseEXL2KWrapper((HttpServletResponse) res);
		// Only the literal value true, in any letter case, turns on the generated attachment name;
		// null or any other value leaves it off.
		boolean attachmentOption = "true".equalsIgnoreCase(getFilterNameVar("attachmentname"));
		String userAgent = ((HttpServletRequest)req).getHeader("User-Agent");
		userAgent = userAgent == null ? null : userAgent.toLowerCase();
		// A client counts as Internet Explorer when the lower-cased agent contains msie, trident/
		// or the rv:11.0) like gecko marker; a missing header counts as not IE.
		boolean isIE = (userAgent != null && (userAgent.indexOf("msie") >=0 || userAgent.indexOf("trident/") >=0 || userAgent.indexOf("rv:11.0) like gecko") >= 0));
		boolean multipartOption = "true".equalsIgnoreCase(getFilterNameVar("multipart"));
		// Multipart framing is asked for only when the client is IE and the multipart option is
		// true, so other browsers never get the MIME head.
		wrapper.setOptions(isIE && multipartOption, attachmentOption);
		try {
			chain.doFilter(req, wrapper);
		}
		finally {
			// The trailer is attempted even when the chain throws, and any error it raises is
			// swallowed so that it cannot replace the chain's own exception.
			try {
				if (wrapper instanceof HttpServletResponseEXL2KWrapper) {
					wrapper.addFinalLineIfNeeded();
				}
			}
			catch (Throwable e) {
				// shouldn't happen.  Eat any problem.
			}
		}
	}

	// Watches the headers and output for an EXL2K response.
	private static class HttpServletResponseEXL2KWrapper extends HttpServletResponseWrapper {
		
		// Set when getOutputStream is called. If not null then make no more.
		private ServletOutputStreamCounterWrapper servletOutputStreamCounterWrapper = null;
		// Set when getWriter is called. If not null then make no more.
		private ServletOutputWriterCounterWrapper printWriterWrapper  = null;
		/**
		 * Turned on when an Excel Content-Type arrives while multipart is requested; the output
		 * wrappers check it on their first write.
		 */
		private boolean isExl2kNeedMultipart = false;
		/**
		 * Turned on only after a MIME head has been written, so the trailer is added only to
		 * output that opened with the head.
		 */
		public boolean addFinalBoundry = false;
		/**
		 * Cleared by the write methods once output has begun, which limits the head check to the
		 * first character or byte.
		 */
		private boolean firstWrite = true;
		/**
		 * Records that the application set its own Content-Disposition; this stops a generated
		 * file name from being added.
		 */
		private boolean gotContentDisposition = false;
		private boolean insureMultipart = false;
		private boolean insureAttachment = false;
		/**
		 * Output whose first character equals this, the first letter of multiPartHead, is treated
		 * as already carrying a MIME head, so no second head is inserted.
		 */
		private final char multiPartStartsWith = 'M';
		/**
		 * Head and trailer share the same boundary string, so multiPartTail must change whenever
		 * this one does.
		 */
		private final String multiPartHead = 
			"MIME-Version: 1.0\n" + 
			"X-Document-Type: Worksheet\n" + 
			"Content-Type: multipart/related; boundary=\"====Boundary====\"\n" + 
			"\n" + 
			"--====Boundary====\n" + 
			"Content-Location: file:///C:/HOLD.XHT\n" + 
			"Content-Transfer-Encoding: 8bit\n" + 
			"Content-Type: text/html; charset=\"us-ascii\"\n" +
			"\n";
		private final String contentType = "application/vnd.ms-excel";
		/**
		 * Sorted by header name and read only by the debug dump in addFinalLineIfNeeded.
		 */
		private final Map<String,Object> headerMap = new TreeMap<String,Object>();
		
		public HttpServletResponseEXL2KWrapper(HttpServletResponse resp) throws IOException {
			super(resp);
		}

		public void setOptions(boolean insureMultipart, boolean insureAttachment) {
			this.insureMultipart = insureMultipart;
			this.insureAttachment = insureAttachment;
		}
		@Override
		public void setContentType(String type) {
			// Each setter records the value before delegating, so an Excel Content-Type can turn
			// on multipart or attachment mode before the header reaches the wrapped response.
			setHeaderValueInternal("Content-Type",type);
			super.setContentType(type);
		}
		@Override
		public void setContentLength(int len) {
			setHeaderValueInternal("Content-Length", String.valueOf(len));
			super.setContentLength(len);
		}
		@Override
		public void setIntHeader(String name, int value) {
			setHeaderValueInternal(name,String.valueOf(value));
			super.setIntHeader(name,value);
		}
		@Override
		public void setHeader(String name, String value) {
			setHeaderValueInternal(name,value);
			super.setHeader(name, value);
		}
		@Override
		public void addIntHeader(String name, int value) {
			setHeaderValueInternal(name,String.valueOf(value));
			super.addIntHeader(name,value);
		}
		@Override
		public void addHeader(String name, String value) {
			setHeaderValueInternal(name,value);
			super.addHeader(name,value);
		}
		
		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			// Wraps the real stream lazily, only once, and refuses if a writer was already handed
			// out, so at most one of the two output wrappers exists.
			if (servletOutputStreamCounterWrapper == null) {
				if (printWriterWrapper != null) {
					throw new IllegalStateException("getWriter() has already been called!");
				}
				servletOutputStreamCounterWrapper = new ServletOutputStreamCounterWrapper(super.getOutputStream(),this);
			}
			return servletOutputStreamCounterWrapper;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			if (printWriterWrapper == null) {
				if (servletOutputStreamCounterWrapper != null) {
					throw new IllegalStateException("getOutputStream() has already been called!");
				}
				printWriterWrapper = new ServletOutputWriterCounterWrapper(super.getWriter(),this);
			}
			return printWriterWrapper;
		}
		@Override
		public void reset() {
			// Only delegates; the recorded headers and the write flags keep their values.
			super.reset();
		}
		
		private void setHeaderValueInternal(String name, String value) {
			// After commit the headers can no longer change, so nothing is recorded and no mode is
			// turned on.
			if( isCommitted()) return;		// If it's been committed, then no more.
			// A null value drops the header from the record instead of storing null.
			if (value == null) {
				if (headerMap.containsKey(name)) {
					headerMap.remove(name);
				}
			} 
			else {
				headerMap.put(name,value);
				if (name.equals("Content-Type")) {
					// Prefix match, so a value with parameters after the media type also counts.
					if (value.startsWith(contentType)) {
						if( this.insureMultipart )
							isExl2kNeedMultipart = true;
						if( this.gotContentDisposition) { // We have a name attached to the Content-Disposition?
							logger.debug("Found EXL2k with a prior Content-Disposition.");
						} else if( this.insureAttachment ) {
							// Example: a clock reading of 12345 ms gives wf12345.xls. The header
							// is set through super.setHeader, which bypasses this method, so
							// gotContentDisposition and headerMap stay unchanged.
							String randomName = "wf" + String.valueOf(System.currentTimeMillis()) + ".xls";
							logger.debug("Found EXL2k without a prior Content-Disposition. Setting filename to:" + randomName);
							// Add in a content disposition with a generated filename.
							super.setHeader("Content-Disposition","attachment;filename=\""+randomName+"\"");
						} else {
							logger.debug("Found EXL2k without a prior Content-Disposition.");
						}
					}
				} else if( name.equals("Content-Disposition")) {
					// Only a Content-Disposition set before the Excel Content-Type prevents the
					// generated name.
					this.gotContentDisposition = true;
				}
			}
		}
		private final String multiPartTail = "\n--====Boundary====--";
		
		// Called when the outputStream has been completed
		public boolean addFinalLineIfNeeded() {
			// Without a written head there is nothing to close, so false is returned and nothing
			// is written.
			if (addFinalBoundry == false) {
				return false;
			}
			// The trailer goes to whichever output wrapper the application took; the getters keep
			// both from being created.
			if (servletOutputStreamCounterWrapper != null) {
				try {
					servletOutputStreamCounterWrapper.write(this.multiPartTail.getBytes());
					logger.debug("Added multipart trailer to outputStream");
				} catch (Exception e) { logger.debug("hit exception ",e); }
			}
			if (printWriterWrapper != null) {
				printWriterWrapper.write(this.multiPartTail);
				logger.debug("Added multipart trailer to printWriter");
			}
			
			if (logger.isDebugEnabled()) {
				Set<Map.Entry<String,Object>> entrySet = headerMap.entrySet();
				for (Map.Entry<String, Object> entry : entrySet) {
					logger.debug("Header name:" + StringEscapeUtils.replaceCRLF(entry.getKey() + " value:" + entry.getValue()));
				}
			}
			return addFinalBoundry;
		}
	}

	/**
	 * Writer handed to the application; its char-array and String writes look at the first
	 * character and may insert the MIME head before it.
	 */
	private static class ServletOutputWriterCounterWrapper extends PrintWriter {
		final HttpServletResponseEXL2KWrapper resp;
		
		public ServletOutputWriterCounterWrapper(PrintWriter printWriter, HttpServletResponseEXL2KWrapper resp) {
			super(printWriter);
			this.resp = resp;
		}
		@Override
		public void write(char[] buf) {
			if(resp.firstWrite && resp.isExl2kNeedMultipart) {
				resp.firstWrite = false;
				// Example: with multipart on, a first write of "<html>" starts with '<', so the
				// head goes out first and addFinalBoundry turns on; a first write starting with
				// 'M' passes through unchanged.
				if (buf[0] != resp.multiPartStartsWith) {
					writeMultiPartHead();	// to superPrintWriter
				}
			}
			super.write(buf);
			resp.firstWrite = false;
		}
		@Override
		public void write(char[] buf, int off, int len) {
			if(resp.firstWrite && resp.isExl2kNeedMultipart) {
				resp.firstWrite = false;
				if (buf[off] != resp.multiPartStartsWith) {
					writeMultiPartHead();	// to superPrintWriter
				}
			}
			super.write(buf, off, len);
			resp.firstWrite = false;
		}
		@Override
		public void write(int c) {
			// Single-character writes skip the head check and only clear firstWrite.
			super.write(c);
			resp.firstWrite = false;
		}
		@Override
		public void write(String s) {
			if(resp.firstWrite && resp.isExl2kNeedMultipart) {
				resp.firstWrite = false;
				if (s.charAt(0) != resp.multiPartStartsWith) {
					writeMultiPartHead();	// to superPrintWriter
				}
			}
			super.write(s);
		}
		@Override
		public void write(String s, int off, int len) {
			if(resp.firstWrite && resp.isExl2kNeedMultipart) {
				resp.firstWrite = false;
				if (s.charAt(off) != resp.multiPartStartsWith) {
					writeMultiPartHead();	// to superPrintWriter
				}
			}
			super.write(s, off, len);
			resp.firstWrite = false;
		}
		@Override
		public void close() {
			super.close();
		}
		private void writeMultiPartHead() {
			// Calls PrintWriter's own write rather than the overridden one, so the head is not
			// checked again.
			super.write(this.resp.multiPartHead,0,this.resp.multiPartHead.length());
			logger.debug("added multi part header to printWriter");
			resp.addFinalBoundry = true;
		}
	}

	/**
	 * Byte stream handed to the application; only write(int) is overridden here, and it applies
	 * the same first-byte check as the writer.
	 */
	private static class ServletOutputStreamCounterWrapper extends IBIServletOutputStream {
		private final ServletOutputStream outputStream;
		final HttpServletResponseEXL2KWrapper resp;
		
		public ServletOutputStreamCounterWrapper(ServletOutputStream outputStream, HttpServletResponseEXL2KWrapper resp) {
			this.outputStream = outputStream;
			this.resp = resp;
		}

		@Override
		public void close() throws IOException { outputStream.close(); }
		@Override
		public void flush() throws IOException { outputStream.flush(); }
		@Override
		public void write(int b) throws IOException {
			// Example: with multipart on, a first byte of '<' writes the head first, and a first
			// byte of 'M' goes straight to the wrapped stream.
			if(resp.firstWrite && resp.isExl2kNeedMultipart) {
				resp.firstWrite = false;
				if (b != resp.multiPartStartsWith) {
					writeMultiPartHead();
				}
			}
			outputStream.write(b);
			resp.firstWrite = false;
		}
		private void writeMultiPartHead() throws IOException {
			super.write(this.resp.multiPartHead.getBytes(),0,this.resp.multiPartHead.length());
			logger.debug("added multi part header to servletStream");
			resp.addFinalBoundry = true;
		}
	}
}
