/*
 * Holds the state that one HTTP client's threads share: settings kept in volatile fields, the
 * deques of pending requests and completed responses, the map of outstanding requests by id, and a
 * watchdog thread. A request is registered with addOutstandingRequest and ends through
 * completeRequest, which hands its response to a handler or to the completed queue and only then
 * drops its id from the map. The watchdog scans that map every 50 ms and completes any request
 * whose processing has outlived the timeout. A processing thread and the watchdog can therefore
 * both call completeRequest for one request, and the request's complete call decides which of them
 * goes on.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Shared state of one HTTP client: settings, queues of pending requests and completed responses,
 * the outstanding requests with their watchdog, the connection pool and the cookie handler.
 */
public class HTTPClientContext
{
	private final LogAdapterInterface logAdapter;
	private final HTTPConnectionStatistic connectionStatistic = new HTTPConnectionStatistic();
	private final HTTPConnectionPool connectionPool;
	private final HTTPCookieHandler cookieHandler = new HTTPCookieHandler();
	private final HTTPClientDebuggerSuspendResumeMap clientDebuggerSuspendResumeMap = new HTTPClientDebuggerSuspendResumeMap();
	
	// putFirst by HTTPClient, takeLast by the processing threads: first in, first out
	private final LinkedBlockingDeque<HTTPRequest> pendingRequestQueue = new LinkedBlockingDeque<HTTPRequest>();
	// addFirst on completion, pollLast by HTTPClient.getNextResponse(): first in, first out
	private final LinkedBlockingDeque<HTTPResponse> completedResponseQueue = new LinkedBlockingDeque<HTTPResponse>();
	/**
	 * Keyed by request id; an entry stays from addOutstandingRequest until the finally block of
	 * completeRequest, so getNumOutstandingRequest also counts requests whose response handler is
	 * still running.
	 */
	private final ConcurrentHashMap<Long, HTTPRequest> outstandingRequests = new ConcurrentHashMap<Long, HTTPRequest>();
	
	/**
	 * Volatile because the setters run on a caller's thread while processing threads and the
	 * watchdog read these values; every read sees the latest value written.
	 */
	private volatile int numProcessingThreads = 8;
	private volatile int httpProcessingTimeoutMillis = 60000;
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes, the same default as the stored content limit below,
	 * so by default all received content is also stored.
	 */
	private volatile long maxHTTPResponseLength = 100L * 1024L * 1024L;
	private volatile long maxStoredHTTPResponseContentLength = 100L * 1024L * 1024L;
	private volatile HTTPClientAsyncResponseHandler asyncResponseHandler;
	private volatile HTTPClientDebuggerInterface clientDebugger;
	private volatile boolean traceRequestHeader;
	private volatile boolean traceResponseHeader;
	/**
	 * The setters replace these sets as a whole and turn null into an empty set; the getters
	 * return the live set, not a copy.
	 */
	private volatile HashSet<String> traceRequestContentTypesSet = new HashSet<String>();
	private volatile HashSet<String> traceResponseContentTypesSet = new HashSet<String>();
	private volatile long delayHTTPRequestTimeMillis;
	private volatile long delayHTTPResponseHeaderTimeMillis;
	private volatile long throttleHTTPResponseBytesPerSecond;
	
	/**
	 * Accessed only inside the synchronized start and terminate methods; the thread itself reads
	 * only outstandingRequests and the volatile timeout.
	 */
	private Thread watchdogThread;
	
	
	HTTPClientContext(LogAdapterInterface logAdapter)
	{
		this.logAdapter = logAdapter;
		connectionPool = new HTTPConnectionPool(logAdapter, connectionStatistic);
	}
	
	LogAdapterInterface getLogAdapter()
	{
		return logAdapter;
	}
	
	HTTPConnectionPool getConnectionPool()
	{
		return connectionPool;
	}
	
	HTTPConnectionStatistic getConnectionStatistic()
	{
		return connectionStatistic;
	}
	
	HTTPCookieHandler getCookieHandler()
	{
		return cookieHandler;
	}
	
	HTTPClientDebuggerSuspendResumeMap getClientDebuggerSuspendResumeMap()
	{
		return clientDebuggerSuspendResumeMap;
	}
	
	LinkedBlockingDeque<HTTPRequest> getPendingRequestQueue()
	{
		return pendingRequestQueue;
	}
	
	LinkedBlockingDeque<HTTPResponse> getCompletedResponseQueue()
	{
		return completedResponseQueue;
	}
	
	void addOutstandingRequest(HTTPRequest httpRequest)
	{
		outstandingRequests.put(httpRequest.getId(), httpRequest);
	}
	
	int getNumOutstandingRequest()
	{
		return outstandingRequests.size();
	}
	
	boolean isCompletedRequest(long httpRequestId)
	{
		// Linear scan; the LinkedBlockingDeque iterator does not throw on concurrent changes, so a
		// response added during the scan may or may not be seen.
		for (HTTPResponse httpResponse : completedResponseQueue)
		{
			if (httpResponse.getHttpRequest().getId() == httpRequestId)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes the completed response of the request id from the completed response queue; null if
	 * there is none.
	 */
	HTTPResponse getAndRemoveCompletedRequest(long httpRequestId)
	{
		// The iterator runs from the head, where completeRequest adds, so if two responses shared
		// an id the newer one would be removed and returned.
		Iterator<HTTPResponse> iterator = completedResponseQueue.iterator();
		while (iterator.hasNext())
		{
			HTTPResponse httpResponse = iterator.next();
			if (httpResponse.getHttpRequest().getId() == httpRequestId)
			{
				iterator.remove();
				return httpResponse;
			}
		}
		return null;
	}
	
	/**
	 * Completes the request once (later calls are ignored): the response goes to the request's
	 * handler, else to the client's handler, else to the completed response queue. Only then the
	 * request stops being outstanding.
	 */
	void completeRequest(HTTPRequest httpRequest, HTTPResponse httpResponse, Exception errorException)
	{
		// complete returns false once the request has already been completed, for example after
		// the watchdog timed it out; that caller then returns without delivering a response or
		// touching the outstanding map.
		if (!httpRequest.complete(errorException))
		{
			return;
		}
		if (errorException != null)
		{
			logAdapter.message(7, "HTTP request " + httpRequest.getId() + " " + httpRequest.getMethod() + " " + httpRequest.getUrl() + " failed: " + errorException);
		}
		try
		{
			HTTPRequestAsyncResponseHandler requestHandler = httpRequest.getHttpRequestAsyncResponseHandler();
			// Read once into a local, so a concurrent setAsyncResponseHandler cannot change the
			// handler between the null check and the call.
			HTTPClientAsyncResponseHandler clientHandler = asyncResponseHandler;
			if (requestHandler != null)
			{
				requestHandler.handleAsyncEvent(httpResponse);
			}
			else if (clientHandler != null)
			{
				clientHandler.handleAsyncEvent(httpResponse);
			}
			else
			{
				// addFirst here with pollLast by the reader makes responses leave the queue in
				// completion order.
				completedResponseQueue.addFirst(httpResponse);
			}
		}
		catch (Throwable t)
		{
			// Catching Throwable keeps an exception thrown by a handler from ending the processing
			// or watchdog thread that called this method; it is only logged.
			logAdapter.message(9, "Async response handler of HTTP request " + httpRequest.getId() + " failed: " + t);
		}
		finally
		{
			// Runs after delivery even when the handler threw, so the entry is always dropped once
			// the response has been handed on.
			outstandingRequests.remove(httpRequest.getId());
		}
	}
	
	/**
	 * Starts the watchdog thread, which completes every request whose processing (from its
	 * connection being ready) outlives the HTTP processing timeout, and closes its socket.
	 */
	synchronized void startWatchdogThread()
	{
		// The loop ends when the thread is interrupted: an interrupt during the scan makes the
		// next sleep throw at once, an interrupt during the sleep returns directly.
		watchdogThread = new Thread(() ->
		{
			while (!Thread.currentThread().isInterrupted())
			{
				for (HTTPRequest httpRequest : outstandingRequests.values())
				{
					// A start time of 0 means the processing thread has not yet obtained a
					// connection, so requests still queued or waiting for a connection never time
					// out here; with the 60000 ms default a request started at t is completed on
					// the first scan after t + 60000.
					long startTime = httpRequest.processingStartTime;
					int timeoutMillis = httpProcessingTimeoutMillis;
					if (startTime > 0 && System.currentTimeMillis() - startTime > timeoutMillis)
					{
						// The socket is read before completion and closed after it, which makes
						// the blocked read of the processing thread fail; that thread's own
						// completeRequest call then returns early.
						Socket socket = httpRequest.socket;
						completeRequest(httpRequest, httpRequest.httpResponse, new SocketTimeoutException("HTTP processing timeout of " + timeoutMillis + " ms exceeded"));
						closeQuietly(socket);
					}
				}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException ie)
				{
					return;
				}
			}
		}, "HTTPClient-Watchdog");
		// Daemon, so a running watchdog does not keep the JVM alive if terminateWatchdogThread is
		// never called.
		watchdogThread.setDaemon(true);
		watchdogThread.start();
	}
	
	synchronized void terminateWatchdogThread()
	{
		if (watchdogThread != null)
		{
			watchdogThread.interrupt();
			try
			{
				// Waits at most one second; the field is cleared either way, and if this thread is
				// interrupted while waiting its interrupt flag is set again for the caller.
				watchdogThread.join(1000);
			}
			catch (InterruptedException ie)
			{
				Thread.currentThread().interrupt();
			}
			watchdogThread = null;
		}
	}
	
	/**
	 * Used by the watchdog and by the processing pool's stop to break a blocked read; an
	 * IOException from close is ignored because the socket is abandoned in both cases.
	 */
	static void closeQuietly(Socket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException ioe)
			{
				// already unusable
			}
		}
	}
	
	int getNumProcessingThreads()
	{
		return numProcessingThreads;
	}
	
	void setNumProcessingThreads(int numProcessingThreads)
	{
		// The processing pool reads this value once in its constructor, so only a value set before
		// the pool is built changes the number of threads.
		this.numProcessingThreads = numProcessingThreads;
	}
	
	int getHttpProcessingTimeoutMillis()
	{
		return httpProcessingTimeoutMillis;
	}
	
	void setHttpProcessingTimeoutMillis(int httpProcessingTimeoutMillis)
	{
		// Read at each use: by the watchdog on every scan and as the socket read timeout at the
		// start of each exchange.
		this.httpProcessingTimeoutMillis = httpProcessingTimeoutMillis;
	}
	
	long getMaxHTTPResponseLength()
	{
		return maxHTTPResponseLength;
	}
	
	void setMaxHTTPResponseLength(long maxHTTPResponseLength)
	{
		this.maxHTTPResponseLength = maxHTTPResponseLength;
	}
	
	long getMaxStoredHTTPResponseContentLength()
	{
		return maxStoredHTTPResponseContentLength;
	}
	
	void setMaxStoredHTTPResponseContentLength(long maxStoredHTTPResponseContentLength)
	{
		this.maxStoredHTTPResponseContentLength = maxStoredHTTPResponseContentLength;
	}
	
	HTTPClientAsyncResponseHandler getAsyncResponseHandler()
	{
		return asyncResponseHandler;
	}
	
	void setAsyncResponseHandler(HTTPClientAsyncResponseHandler asyncResponseHandler)
	{
		this.asyncResponseHandler = asyncResponseHandler;
	}
	
	HTTPClientDebuggerInterface getClientDebugger()
	{
		return clientDebugger;
	}
	
	void setClientDebugger(HTTPClientDebuggerInterface clientDebugger)
	{
		this.clientDebugger = clientDebugger;
	}
	
	boolean isTraceRequestHeader()
	{
		return traceRequestHeader;
	}
	
	void setTraceRequestHeader(boolean traceRequestHeader)
	{
		this.traceRequestHeader = traceRequestHeader;
	}
	
	boolean isTraceResponseHeader()
	{
		return traceResponseHeader;
	}
	
	void setTraceResponseHeader(boolean traceResponseHeader)
	{
		this.traceResponseHeader = traceResponseHeader;
	}
	
	HashSet<String> getTraceRequestContentTypesSet()
	{
		return traceRequestContentTypesSet;
	}
	
	void setTraceRequestContentTypesSet(HashSet<String> traceRequestContentTypesSet)
	{
		// A null argument becomes an empty set, so isTracedContentType in the processing pool
		// never meets a null set.
		this.traceRequestContentTypesSet = traceRequestContentTypesSet == null ? new HashSet<String>() : traceRequestContentTypesSet;
	}
	
	HashSet<String> getTraceResponseContentTypesSet()
	{
		return traceResponseContentTypesSet;
	}
	
	void setTraceResponseContentTypesSet(HashSet<String> traceResponseContentTypesSet)
	{
		this.traceResponseContentTypesSet = traceResponseContentTypesSet == null ? new HashSet<String>() : traceResponseContentTypesSet;
	}
	
	long getDelayHTTPRequestTimeMillis()
	{
		return delayHTTPRequestTimeMillis;
	}
	
	void setDelayHTTPRequestTimeMillis(long delayHTTPRequestTimeMillis)
	{
		this.delayHTTPRequestTimeMillis = delayHTTPRequestTimeMillis;
	}
	
	long getDelayHTTPResponseHeaderTimeMillis()
	{
		return delayHTTPResponseHeaderTimeMillis;
	}
	
	void setDelayHTTPResponseHeaderTimeMillis(long delayHTTPResponseHeaderTimeMillis)
	{
		this.delayHTTPResponseHeaderTimeMillis = delayHTTPResponseHeaderTimeMillis;
	}
	
	long getThrottleHTTPResponseBytesPerSecond()
	{
		return throttleHTTPResponseBytesPerSecond;
	}
	
	void setThrottleHTTPResponseBytesPerSecond(long throttleHTTPResponseBytesPerSecond)
	{
		this.throttleHTTPResponseBytesPerSecond = throttleHTTPResponseBytesPerSecond;
	}
}
