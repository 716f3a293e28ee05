package com.galnemex.tools.http;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the connections of the pool: newly opened, reused from the pool, and failed opens
 * (TCP connect or SSL/TLS handshake).
 */
public class HTTPConnectionStatistic
{
	final AtomicLong numNewConnections = new AtomicLong();
	final AtomicLong numReusedConnections = new AtomicLong();
	final AtomicLong numFailedConnections = new AtomicLong();
	
	
	public long getNumNewConnections()
	{
		return numNewConnections.get();
	}
	
	public long getNumReusedConnections()
	{
		return numReusedConnections.get();
	}
	
	public long getNumFailedConnections()
	{
		return numFailedConnections.get();
	}
	
	@Override
	public String toString()
	{
		return "new connections = " + numNewConnections + ", reused connections = " + numReusedConnections + ", failed connections = " + numFailedConnections;
	}
}
