/*
 * Writes each log message at or above the set level to stdout with a timestamp, thread name and
 * level.
 */
package com.galnemex.tools.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints each message at or above the log level to stdout.
 */
public class StdoutLogAdapter implements LogAdapterInterface
{
	private volatile int logLevel = 7;
	
	@Override
	public void init(String[] args)
	{
	}
	
	@Override
	public void setLogLevel(int logLevel)
	{
		this.logLevel = logLevel;
	}
	
	@Override
	public void message(int logLevel, String message)
	{
		// With the default level 7, debug messages at level 4 are dropped while info and higher
		// are printed.
		if (logLevel < this.logLevel)
		{
			return;
		}
		// A new formatter is made for each message, so no SimpleDateFormat instance is shared
		// between threads.
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " | " + Thread.currentThread().getName() + " | " + logLevel + " | " + message);
	}
}
