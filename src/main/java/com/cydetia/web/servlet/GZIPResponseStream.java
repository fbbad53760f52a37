/*
 * Compresses a servlet response body in memory and sends it in one piece. Writes go through a
 * GZIPOutputStream into a byte buffer, while countOfOrgBytes tallies the uncompressed size. close
 * finishes the gzip data, sets Content-Length and Content-Encoding on the wrapped response, and
 * copies the bytes to that response's own output stream. After close, every write, flush or second
 * close throws IOException.
 */
package com.cydetia.web.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/* **************************************************************************
 *
 * Output stream that gzips the response body
 *
 ***************************************************************************/

public class GZIPResponseStream extends IBIServletOutputStream
{

	// the stream where the gzipping response goes
	private ByteArrayOutputStream baos;

	// the streamWrapper that compresses the stream
	private GZIPOutputStream gzipStream;

	// set to true when the stream is closed
	private boolean closed = false;

	// the response wrapper that is used to set the content length of the
	// compressed stream
	private final HttpServletResponse response;

	/**
	 * Uncompressed byte count, used only for the debug size report.
	 */
	private int countOfOrgBytes = 0;
	
	private final Log logger;

	public GZIPResponseStream(final HttpServletResponse response, final Log logger)
			throws IOException
	{
		super();
		this.logger = logger;
		closed = false;
		this.response = response;
		baos = new ByteArrayOutputStream();
		gzipStream = new GZIPOutputStream(baos);
	}

	@Override
	public void close() throws IOException
	{
		if (closed)
		{
			this.logger.error("This output stream has already been closed");
			throw new IOException("This output stream has already been closed");
		}
		// Closing the gzip stream first writes its trailer, so the buffer holds the complete
		// compressed body before its length is read.
		gzipStream.close();

		byte[] bytes = baos.toByteArray();
		int bLen = bytes.length;
		
		if(this.logger.isDebugEnabled())
			this.logger.debug("GZIPResponseStream.close bLen = " + bLen);
		
		
		// Headers are set before the real output stream is fetched and written.
		response.setContentLength(bytes.length);
		response.addHeader("Content-Encoding", "gzip");
		
		if(this.logger.isDebugEnabled())
		{

			this.logger.debug(String.format("%d = %d - %d",countOfOrgBytes-bytes.length, countOfOrgBytes, bytes.length));

			// Example: 1000 bytes written and 250 sent gives 100 * (1 - 0.25) = 75.00% less.
			double p =100 * (1.0 - ((double)bytes.length / (double)countOfOrgBytes));
			

			this.logger.debug(String.format("%4.2f%c less", p, '%'));
		}

		ServletOutputStream output = response.getOutputStream();
		if(bLen != 0)
		{
			output.write(bytes);
		}
		output.flush();
		output.close();
		closed = true;
	}

	@Override
	public void flush() throws IOException
	{
		if (closed)
		{
			this.logger.error("Cannot flush a closed output stream");
			throw new IOException("Cannot flush a closed output stream");
		}
		gzipStream.flush();
	}

	@Override
	public void write(final int b) throws IOException
	{
		if (closed)
		{
			this.logger.error("Cannot write to a closed output stream");
			throw new IOException("Cannot write to a closed output stream");
		}
		gzipStream.write((byte) b);
		countOfOrgBytes ++;
	}

	@Override
	public void write(final byte b[]) throws IOException
	{
		// Delegating to the ranged write means an array write is counted exactly once, by len.
		write(b, 0, b.length);
	}

	@Override
	public void write(final byte b[], final int off, final int len) throws IOException
	{
		if (closed)
		{
			this.logger.error("Cannot write to a closed output stream");
			throw new IOException("Cannot write to a closed output stream");
		}
		gzipStream.write(b, off, len);
		countOfOrgBytes += len;
	}

	public boolean closed()
	{
		return (closed);
	}

	public void reset() throws IOException
	{
		// A fresh buffer and gzip stream drop everything written so far. countOfOrgBytes and the
		// closed flag keep their values.
		baos = new ByteArrayOutputStream();
		gzipStream = new GZIPOutputStream(baos);
	}

	public int compareTo(final Object o)
	{
		// Returns 0 only for an equal object and 1 for anything else, never a negative value.
		if (this.equals(o))
		{
			return 0;
		}
		return 1;
	}

}
