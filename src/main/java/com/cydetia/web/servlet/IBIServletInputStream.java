/*
 * Abstract input stream that reports itself never finished and never ready, ignores read
 * listeners, and returns 0 from read until a subclass overrides it.
 */
package com.cydetia.web.servlet;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public abstract class IBIServletInputStream  extends ServletInputStream
{
	@Override
	public boolean isFinished()
	{
		return false;
	}
	@Override
	public boolean isReady()
	{
		return false;
	}
	@Override
	public void setReadListener(ReadListener readListener)
	{
		
	}
	public int read() throws IOException
	{
		return 0;
	}
}
