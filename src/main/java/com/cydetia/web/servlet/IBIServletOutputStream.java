/*
 * Abstract output stream that reports itself not ready, ignores write listeners, and discards
 * single bytes unless a subclass overrides write.
 */
package com.cydetia.web.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public abstract  class IBIServletOutputStream extends ServletOutputStream
{

	public boolean isReady()
	{
		return false;
	}

	public void setWriteListener(WriteListener writeListener)
	{
		
	}

	@Override
	public void write(int b) throws IOException
	{
	}

}
