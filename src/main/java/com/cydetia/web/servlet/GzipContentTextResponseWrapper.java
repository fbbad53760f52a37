/*
 * Restricts gzip compression to responses whose content type mentions text or JavaScript. The mode
 * is fixed by the first stream or writer call, or by a content-length call made once the type is
 * known. Gzip mode uses the parent's compressing streams; no-gzip mode hands out the wrapped
 * response's own streams and passes content lengths through.
 */
package com.cydetia.web.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/**
 * 
 * Only take response requests that are text based or js
 *
 */
public class GzipContentTextResponseWrapper extends GZIPResponseWrapper
{
	private enum MODE
	{
		NotSet,
		NoGzip,
		Gzip
	};

	private MODE mode = MODE.NotSet;


	

	public GzipContentTextResponseWrapper(final HttpServletResponse response, final Log logger)

	{
		super(response, logger);
	}



	@Override
	public void finishResponse() throws IOException
	{
		// Only gzip mode created the parent's streams, so only then is there compressed output to
		// close.
		if(mode == MODE.Gzip)
		{
			super.finishResponse();
		}
	}

	
	/**
	 * Example: text/html; charset=UTF-8 gives Gzip and application/json gives NoGzip. A null type
	 * also fixes NoGzip permanently.
	 */
	private MODE setMode()
	{
		if (mode != MODE.NotSet)
		{
			return mode;
		}
		//set default to NoGzip
		mode = MODE.NoGzip;
		String contentType = getContentType();
		if(contentType == null)
		{
			return mode;
		}
		contentType = contentType.toLowerCase();
		//See if text type or Javascript
		if (contentType.indexOf("text") > -1 || contentType.indexOf("javascript") > -1)
		{
			mode = MODE.Gzip;
		}
		
		return mode;
	}
	
	@Override
	public void setContentLength(final int length)
	{
		// The type check keeps a call made before the content type is set from fixing the mode.
		if(getContentType() != null && setMode() == MODE.NoGzip)
		{
			super.response.setContentLength(length);
		}
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException
	{
		if(setMode() == MODE.NoGzip)
		{
			return super.response.getOutputStream();
		}
		
		return super.getOutputStream();
	}

	@Override
	public PrintWriter getWriter() throws IOException
	{	
		if(setMode() == MODE.NoGzip)
		{
			return super.response.getWriter();
		}
		return super.getWriter();
	}
}
