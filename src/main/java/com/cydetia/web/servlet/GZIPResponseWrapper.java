package com.cydetia.web.servlet;

import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;

/* **************************************************************************
 *
 * Response wrapper that writes the response through a gzip stream
 * 
 ***************************************************************************/
public class GZIPResponseWrapper extends HttpServletResponseWrapper
{
	// the original response 
	protected final HttpServletResponse response;


	// the stream where the response will be written
	protected ServletOutputStream stream = null;
	
	// the writer
	protected PrintWriter writer = null;
	
	private final Log logger;
	
	/**
	 * Kept apart from stream so reset() can reach the gzip buffer.
	 */
	private GZIPResponseStream gzipResponseStream;

	private final String url;
	
	public GZIPResponseWrapper(final HttpServletResponse response, final Log logger)
	{
		this("unknown", response, logger);
	}
	
	/**
	 * url is used only in the error log of finishResponse.
	 */
	public GZIPResponseWrapper(final String url, final HttpServletResponse response, final Log logger)
	{
		super(response);
		this.logger = logger;
		this.response = response;
		this.url = url;
	}

	/**
	 * Create the response output stream
	 * @return a GZIPresponse stream 
	 * @throws IOException
	 */
	public ServletOutputStream createOutputStream() throws IOException
	{
		// Create the GZIP wrapped response
		gzipResponseStream = new GZIPResponseStream(response, this.logger);
		return gzipResponseStream;
	}

	/**
	 * Get the original response
	 * @return the original response
	 */
	public ServletResponse getResponse()
	{
		return this.response;
	}

	/**
	 * Complete the response body. This should be called right 
	 * before everything is done.
	 * 
	 * @throws IOException
	 */
	public void finishResponse() throws IOException
	{
		// Closing the writer flushes its encoder into the gzip stream and closes it. The stream is
		// closed directly only when no writer was made.
		try
		{
			if (writer != null)
			{
				writer.close();
			}
			else
			{
				if (stream != null)
				{
					stream.close();
				}
			}
		}
		catch (IOException ex)
		{
			// CR and LF are replaced so the url cannot split log lines.
			this.logger.error("url = " + StringEscapeUtils.replaceCRLF(url));
			this.logger.error("IOException in gzip filter finishResponse!", ex);
		}
	}

	/**
	 * Flush the response
	 * @throws IOException 
	 */
	@Override
	public void flushBuffer() throws IOException
	{
		if (stream != null)
		{
			stream.flush();
		}
	}

	/**
	 * Reset the response and the gzip buffer
	 */
	@Override
	public void reset()
	{
		// Resets the wrapped response first, then the gzip buffer. The stream and writer objects
		// stay in place.
		this.response.reset();
		if (gzipResponseStream != null)
		{
			try
			{
				this.gzipResponseStream.reset();
			}
			catch (IOException ex)
			{
				this.logger.error("IOException in gzip filter reset!", ex);
			}
		}
	}
	
	/**
	 * Ignored so that an uncompressed length set by callers never reaches the client.
	 * GZIPResponseStream.close sets the compressed length.
	 */
	@Override
	public void setContentLength(final int length)
	{	
		// content length is set by the gzip stream on close
	}

	/**
	 * return the gzip output stream
	 * @return the gzip output stream
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException
	{
		// Only one of getOutputStream and getWriter may be used per response.
		if (writer != null)
		{
			this.logger.error("getWriter() has already been called!");
			throw new IllegalStateException("getWriter() has already been called!");
		}
		if (stream == null)
		{
			stream = createOutputStream();
		}
		return stream;
	}

	/**
	 * return a Writer on the gzip output stream
	 * @return a Writer on the gzip output stream
	 */
	@Override
	public PrintWriter getWriter() throws IOException
	{
		if (writer != null)
		{
			return (writer);
		}
		if (stream != null)
		{
			this.logger.error("getOutputStream() has already been called!");
			throw new IllegalStateException("getOutputStream() has already been called!");
		}
		stream = createOutputStream();
		// The writer always encodes UTF-8, whatever character encoding the response declares.
		writer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		return (writer);
	}
	
	/**
	 * Determine if it is OK to use an GZIP stream.
	 * the browser handles it OK, and it hasn't already been
	 * gzip encoded
	 * @param req the servlet request
	 * @param res the servlet response
	 * @return true if the browser supports gzip and this response is not already encoded with gzip
	 */
	public static boolean okToGzip(final HttpServletRequest req, final HttpServletResponse res)
	{
		boolean doGzip =false;
		try
		{
			// Case-insensitive substring match on the header. A response that is already a
			// GZIPResponseWrapper is never wrapped again.
			String acceptencoding = req.getHeader("accept-encoding");
			doGzip = (acceptencoding != null
					&& (acceptencoding.toLowerCase().indexOf("gzip") != -1) && !(res instanceof GZIPResponseWrapper));
		}
		catch (RuntimeException e)
		{
			// Any runtime failure while reading the header means no gzip.
			doGzip = false;
		}
		return doGzip;
	}
	
	public int compareTo(final Object o)
	{
		if (this.equals(o))
		{
			return 0;
		}
		return 1;
	}
	
}
