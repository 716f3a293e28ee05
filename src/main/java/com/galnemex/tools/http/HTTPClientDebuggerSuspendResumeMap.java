package com.galnemex.tools.http;

import java.util.HashSet;

/**
 * Holds the ids of the requests whose processing threads a client debugger has suspended.
 */
public class HTTPClientDebuggerSuspendResumeMap
{
	private final HashSet<Long> suspendedRequestIds = new HashSet<Long>();
	
	
	/**
	 * Blocks the calling processing thread until the request id is resumed.
	 */
	synchronized void suspend(long httpRequestId) throws InterruptedException
	{
		suspendedRequestIds.add(httpRequestId);
		try
		{
			while (suspendedRequestIds.contains(httpRequestId))
			{
				wait();
			}
		}
		finally
		{
			suspendedRequestIds.remove(httpRequestId);
		}
	}
	
	/**
	 * Returns false if no processing thread is suspended for the request id.
	 */
	public synchronized boolean resumeSuspendedClientProcessingThread(long httpRequestId)
	{
		boolean suspended = suspendedRequestIds.remove(httpRequestId);
		notifyAll();
		return suspended;
	}
}
