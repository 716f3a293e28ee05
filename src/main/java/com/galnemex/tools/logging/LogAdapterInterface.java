package com.galnemex.tools.logging;

/**
 * Log output of the tools library. Levels as in qahttpd: 4 = debug, 7 = info, 8 = warn, 9 = error,
 * 10 = fatal; a message below the log level is dropped.
 */
public interface LogAdapterInterface
{
	void init(String[] args);
	
	void setLogLevel(int logLevel);
	
	void message(int logLevel, String message);
}
