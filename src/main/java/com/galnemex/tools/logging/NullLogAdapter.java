/*
 * Discards all log calls, for running the library without any log output.
 */
package com.galnemex.tools.logging;

/**
 * Drops every message.
 */
public class NullLogAdapter implements LogAdapterInterface
{
	@Override
	public void init(String[] args)
	{
	}
	
	@Override
	public void setLogLevel(int logLevel)
	{
	}
	
	@Override
	public void message(int logLevel, String message)
	{
	}
}
