package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;
import com.galnemex.tools.logging.NullLogAdapter;
import com.galnemex.tools.logging.StdoutLogAdapter;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * An object of this class contains an HTTP client.
 */
public class HTTPClient
{
	private HTTPClientContext clientContext;

	private LogAdapterInterface log;
	private HTTPClientProcessingThreadPool processingThreadPool;
	
	
	/**
	 * A null log adapter is replaced by an initialized NullLogAdapter, so log is never null and
	 * logging needs no null checks. The thread count keeps the context default.
	 */
	public HTTPClient(LogAdapterInterface logAdapter)
	{
		// initialize client context
		if (logAdapter == null)
		{
			// produce no output if no log adapter was set
			LogAdapterInterface nullLogLogAdapter = new NullLogAdapter();
			nullLogLogAdapter.init(new String [] {});
			clientContext = new HTTPClientContext(nullLogLogAdapter);
		}
		else
			clientContext = new HTTPClientContext(logAdapter);
		
		log = clientContext.getLogAdapter();
		
		// create processing thread pool
		processingThreadPool = new HTTPClientProcessingThreadPool(clientContext);
	}
	
	
	/**
	 * Accepts 1 to 64 processing threads, else IllegalArgumentException. The count is stored in
	 * the context before the pool is built, because the pool is created from that context.
	 */
	public HTTPClient(LogAdapterInterface logAdapter, int numProcessingThreads)
	{
		// initialize client context
		if (logAdapter == null)
		{
			// produce no output if no log adapter was set
			LogAdapterInterface nullLogLogAdapter = new NullLogAdapter();
			nullLogLogAdapter.init(new String [] {});
			clientContext = new HTTPClientContext(nullLogLogAdapter);
		}
		else
			clientContext = new HTTPClientContext(logAdapter);
		
		log = clientContext.getLogAdapter();

		// set number of processing threads before pool is created
		if (numProcessingThreads < 1 || numProcessingThreads > 64) throw new IllegalArgumentException("Invalid number of processing threads");
		clientContext.setNumProcessingThreads(numProcessingThreads);
		
		// create processing thread pool
		processingThreadPool = new HTTPClientProcessingThreadPool(clientContext);
	}

	/**
	 * Set an HTTPClientAsyncResponseHandler object for asynchronous receiving of completed response events.
	 */
	public void setAsyncResponseHandler(HTTPClientAsyncResponseHandler asyncResponseHandler)
	{
		// if set, the synchronized waiting methods must not be used
		clientContext.setAsyncResponseHandler(asyncResponseHandler);
	}
	
	/**
	 * Sets the local address for making outbound network connections.
	 */
	public void setLocalOutboundAddress(InetAddress localOutboundAddress)
	{
		clientContext.getConnectionPool().setLocalOutboundAddress(localOutboundAddress);
	}
	
	/**
	 * Set minimum SSL/TLS protocol version to limit possible protocol versions for outgoing SSL/TLS connections.
	 */
	public void setLimitSSLVersion(String limitSSLVersion)
	{
		clientContext.getConnectionPool().setLimitSSLVersion(limitSSLVersion);
	}
	
	/**
	 * Set trust manager for checking remote endpoint identity of HTTPS connections.  
	 */
	public void setTrustManager(TrustManager[] trustManagers)
	{
		clientContext.getConnectionPool().setTrustManager(trustManagers);
	}
	
	/**
	 * Adds key managers for client authentication at a specific server host and port.
	 */
	public void addClientAuthKeyManagers(String serverHost, int serverPort, KeyManager[] clientAuthKeyManagers)
	{
		clientContext.getConnectionPool().addClientAuthKeyManagers(serverHost, serverPort, clientAuthKeyManagers);
	}
	
	public void removeAllClientAuthKeyManagers()
	{
		clientContext.getConnectionPool().removeAllClientAuthKeyManagers();
	}
	
	/**
	 * Sets the timeouts for all TCP connects, SSL/TLS handshakes and HTTP request/response processing.
	 * The overall timeout must be at least 10 seconds.
	 */
	public void setOverallTimeout(int overallTimeoutMillis)
	{
		// Example: 30000 ms gives 3000 ms for the SSL handshake, then 5400 ms for TCP connect and
		// 21600 ms for HTTP processing. With 100000 ms the handshake is capped at 5000 ms, leaving
		// 19000 and 76000.
		if (overallTimeoutMillis < 10000) throw new IllegalArgumentException("Overall timeout too short");
		
		int sslHandshakeTimeoutMillis = overallTimeoutMillis / 10;
		// limit SSL negotiation timeout to 5 seconds maximum
		if (sslHandshakeTimeoutMillis > 5000) sslHandshakeTimeoutMillis = 5000;
		
		// split the remaining time 20% / 80% between TCP connect and HTTP processing
		int remainingTimeout = overallTimeoutMillis - sslHandshakeTimeoutMillis;
		// Long arithmetic keeps remainingTimeout * 80 from overflowing int for large timeouts. The
		// result never exceeds remainingTimeout, so the cast back fits.
		int tcpConnectTimeout = (int) (remainingTimeout * 20L / 100L);
		int httpProcessingTimeout = (int) (remainingTimeout * 80L / 100L);
		
		setTCPConnectTimeout(tcpConnectTimeout);
		setSSLHandshakeTimeout(sslHandshakeTimeoutMillis);
		setHTTPProcessingTimeout(httpProcessingTimeout);
	}
	
	/**
	 * Sets the timeout in milliseconds for TCP connect connections.
	 */
	public void setTCPConnectTimeout(int tcpConnectTimeoutMillis)
	{
		clientContext.getConnectionPool().setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
	}
	
	public int getTCPConnectTimeout()
	{
		return clientContext.getConnectionPool().getTcpConnectTimeoutMillis();
	}
	
	/**
	 * Sets the timeout in milliseconds for SSL/TLS handshake negotiation.
	 */
	public void setSSLHandshakeTimeout(int sslHandshakeTimeoutMillis)
	{
		clientContext.getConnectionPool().setSSLHandshakeTimeoutMillis(sslHandshakeTimeoutMillis);
	}
	
	public int getSSLHandshakeTimeout()
	{
		return clientContext.getConnectionPool().getSslHandshakeTimeoutMillis();
	}	
	
	/**
	 * Sets the timeout in milliseconds for sending the request and receiving the response.
	 */
	public void setHTTPProcessingTimeout(int httpProcessingTimeoutMillis)
	{
		clientContext.setHttpProcessingTimeoutMillis(httpProcessingTimeoutMillis);
	}
	
	public int getHTTPProcessingTimeout()
	{
		return clientContext.getHttpProcessingTimeoutMillis();
	}	
	
	/**
	 * Sets the maximum response size of a HTTP response.
	 */
	public void setMaxHTTPResponseSize(long maxHTTPResponseSize)
	{
		clientContext.setMaxHTTPResponseLength(maxHTTPResponseSize);
	}
	
	public long getMaxHTTPResponseSize()
	{
		return clientContext.getMaxHTTPResponseLength();
	}	
	
	/**
	 * Sets the maximum stored content length of a HTTP response.
	 */
	public void setMaxStoredHTTPResponseContentLength(long maxStoredHTTPResponseContentLength)
	{
		clientContext.setMaxStoredHTTPResponseContentLength(maxStoredHTTPResponseContentLength);
	}
	
	public long getMaxStoredHTTPResponseContentLength()
	{
		return clientContext.getMaxStoredHTTPResponseContentLength();
	}	

	/**
	 * Sets the interfaces for counting the sent and received bytes of the connection pool.
	 */
	public void setCountTransmitBytesInterfaces(HTTPClientCountBytesSentInterface bytesSentInterface, HTTPClientCountBytesReceivedInterface bytesReceivedInterface)
	{
		clientContext.getConnectionPool().setCountTransmitBytesInterfaces(bytesSentInterface, bytesReceivedInterface);
	}
	
	/**
	 * Creates an HTTP request from a specified URL.
	 */
	public HTTPRequest newRequest(String httpRequestMethod, String url) throws MalformedURLException
	{
		return new HTTPRequest(clientContext, httpRequestMethod, url);
	}
	
	/**
	 * Sends an HTTP request and blocks until the response is received or an error occurred.
	 * An error message must be retrieved using HTTPRequest.getErrorException().
	 */
	public HTTPResponse sendSyncRequest(HTTPRequest httpRequest) throws InterruptedException
	{
		// One permit, taken at once, makes the second acquire block until the response handler
		// releases it. The AtomicReference hands the response from the processing thread to this
		// one.
		AtomicReference<HTTPResponse> httpResponse = new AtomicReference<HTTPResponse>();
		Semaphore semaphore = new Semaphore(1);
		
		semaphore.acquire();
		
		sendAsyncRequest(httpRequest, new HTTPRequestAsyncResponseHandler()
			{
				@Override
				public void handleAsyncEvent(HTTPResponse receivedHttpResponse)
				{
					httpResponse.set(receivedHttpResponse);
					semaphore.release();
				};
			});
		
		// Blocks with no timeout of its own. An interrupt here throws InterruptedException to the
		// caller.
		semaphore.acquire();
		
		return httpResponse.get();
	}
	
	/**
	 * Sends an HTTP request using asynchronous processing. This method returns immediately with a
	 * unique request id.
	 */
	public long sendAsyncRequest(HTTPRequest httpRequest) throws InterruptedException
	{
		// State 0 means never sent. A request instance can be sent only once; a second call
		// throws.
		if (httpRequest.getInternalProcessState() != 0) throw new HTTPClientException("sendAsync(..) called twice for same request instance");
		
		// prepare request for processing and enqueue it
		httpRequest.setInternalProcessingState(1);
		// The request is counted as outstanding before it is queued. Because of this order,
		// waitAllResponses cannot see zero while it waits to be processed.
		clientContext.addOutstandingRequest(httpRequest);
		clientContext.getPendingRequestQueue().putFirst(httpRequest);
		
		return httpRequest.getId();
	}

	/**
	 * Sends an HTTP request using asynchronous processing. This method returns immediately with a
	 * unique request id. The response is passed to the provided HTTPRequestAsyncResponseHandler.
	 */
	public long sendAsyncRequest(HTTPRequest httpRequest, HTTPRequestAsyncResponseHandler asyncResponseHandler) throws InterruptedException
	{
		// Same checks and order as the method above, but the per-request handler is attached
		// before the request can reach a processing thread.
		if (httpRequest.getInternalProcessState() != 0) throw new HTTPClientException("sendAsync(..) called twice for same request instance");
		
		// prepare request for processing and enqueue it
		httpRequest.setHttpRequestAsyncResponseHandler(asyncResponseHandler);
		httpRequest.setInternalProcessingState(1);
		clientContext.addOutstandingRequest(httpRequest);
		clientContext.getPendingRequestQueue().putFirst(httpRequest);
		
		return httpRequest.getId();
	}
	
	/**
	 * Blocks and waits for the HTTP response of a request ID received from sendAsyncRequest(..).
	 * This method cannot be used if a HTTPClientAsyncResponseHandler is set.
	 * This method will block until the HTTP response is received from the remote endpoint.
	 * Returns null if the thread is interrupted.
	 */
	public HTTPResponse waitAndGetResponse(long httpRequestId)
	{
		// Polls every 5 ms until the id is completed. It returns null on interrupt; when sleep is
		// interrupted, the thread's interrupt status is already cleared on return.
		if (clientContext.getAsyncResponseHandler() != null) throw new HTTPClientException("Method call not allowed because HTTPClientAsyncResponseHandler is set.");
		
		while (true)
		{
			if (Thread.currentThread().isInterrupted()) return null;
			if (clientContext.isCompletedRequest(httpRequestId))
			{
				// The completed entry is removed as it is returned.
				return clientContext.getAndRemoveCompletedRequest(httpRequestId);
			}
			else
			{
				try
				{
					Thread.currentThread().sleep(5);
				}
				catch (InterruptedException ie)
				{
					// thread was stopped
					return null;
				}
			}
		}
	}

	/**
	 * Blocks and waits for the HTTP response of a request ID received from sendAsyncRequest(..).
	 * This method cannot be used if a HTTPClientAsyncResponseHandler is set.	
	 * This method will block until the HTTP response is received from the remote endpoint.
	 * The method getResponse() must be called using the same request identifier to get the actual 
	 * HTTPResponse object. Returns if the thread is interrupted.
	 */
	public void waitResponse(long httpRequestId)
	{
		// Same polling as waitAndGetResponse, but the completed response stays stored for
		// getResponse.
		if (clientContext.getAsyncResponseHandler() != null) throw new HTTPClientException("Method call not allowed because HTTPClientAsyncResponseHandler is set.");
		
		while (true)
		{
			if (Thread.currentThread().isInterrupted()) return;
			if (clientContext.isCompletedRequest(httpRequestId)) return;
			
			try
			{
				Thread.currentThread().sleep(5);
			}
			catch (InterruptedException ie)
			{
				// thread was stopped
				return;
			}
		}
	}

	/**
	 * Gets the HTTPResponse object for a request identifier after waitResponse(long) was called.
	 * This method does not block.
	 * This method cannot be used if a HTTPClientAsyncResponseHandler is set.	
	 */
	public HTTPResponse getResponse(long httpRequestId)
	{
		// Does not wait. Call it only after waitResponse has returned for the same id, and not
		// after an interrupt.
		if (clientContext.getAsyncResponseHandler() != null) throw new HTTPClientException("Method call not allowed because HTTPClientAsyncResponseHandler is set.");
		
		return clientContext.getAndRemoveCompletedRequest(httpRequestId);
	}
	
	/**
	 * Blocks until all requests are completed or the thread is interrupted.
	 */
	public void waitAllResponses()
	{
		while (true)
		{
			if (Thread.currentThread().isInterrupted()) return;
			// Also returns when interrupted, even if requests are still outstanding.
			if (clientContext.getNumOutstandingRequest() == 0) return;
			
			try
			{
				Thread.currentThread().sleep(5);
			}
			catch (InterruptedException ie)
			{
				// thread was stopped
				return;
			}
		}
	}
	
	/**
	 * Gets the next completed HTTP response of a request sent with sendAsyncRequest(..).
	 * This method cannot be used if a HTTPClientAsyncResponseHandler is set.	
	 */
	public HTTPResponse getNextResponse()
	{
		// Non-blocking: returns whatever sits at the tail of the completed response queue.
		if (clientContext.getAsyncResponseHandler() != null) throw new HTTPClientException("Method call not allowed because HTTPClientAsyncResponseHandler is set.");
		return clientContext.getCompletedResponseQueue().pollLast();
	}
	
	/**
	 * Closes all TCP connections in the connection pool.
	 */
	public void clearConnectionPool()
	{
		clientContext.getConnectionPool().closePool();
	}
	
	/**
	 * Terminates the running processing threads.
	 */
	public void closeAbort()
	{
		// Order: watchdog first, then processing threads get up to 1000 ms to stop, and only then
		// are pooled connections closed.
		log.message(4, getClass().getSimpleName() + ".closeAbort()");
		
		// shutdown watchdog thread
		clientContext.terminateWatchdogThread();

		// shutdown processing threads
		processingThreadPool.stop(1000);
		
		// shutdown connection pool
		clientContext.getConnectionPool().closePool();
	}
	
	public HTTPCookieHandler getCookieHandler()
	{
		return clientContext.getCookieHandler();
	}
	
	/**
	 * Gets the number of currently outstanding HTTP requests.
	 */
	public int getNumOutstandingRequest()
	{
		return clientContext.getNumOutstandingRequest();
	}
	
	public HTTPConnectionStatistic getConnectionStatistic()
	{
		return clientContext.getConnectionStatistic();
	}
	
	public void dumpConnectionPoolToStdout()
	{
		clientContext.getConnectionPool().dumpToStdout();
	}
	
	public void dumpProcessingPoolToStdout()
	{
		processingThreadPool.dumpToStdout();
	}

	/**
	 * Sets a test debug object for suspending HTTPRequest processing threads.
	 */
	public void setClientDebugger(HTTPClientDebuggerInterface clientDebugger)
	{
		clientContext.setClientDebugger(clientDebugger);
	}
	
	/**
	 * Resumes a suspended HTTPRequest processing thread.
	 */
	public boolean resumeSuspendedHTTPRequest(long httpRequestId)
	{
		return clientContext.getClientDebuggerSuspendResumeMap().resumeSuspendedClientProcessingThread(httpRequestId);
	}
	
	/**
	 * Enables or disables trace logging of all +outbound+ HTTP request headers for each request sent.
	 */
	public void setTraceRequestHeader(boolean traceRequestHeader)
	{
		clientContext.setTraceRequestHeader(traceRequestHeader);
	}
	
	/**
	 * Enables or disables trace logging of all +inbound+ HTTP response headers for each request sent.
	 */
	public void setTraceResponseHeader(boolean traceResponseHeader)
	{
		clientContext.setTraceResponseHeader(traceResponseHeader);
	}
	
	/**
	 * Sets a HashSet with MIME types of HTTP requests that should be traced.
	 */
	public void setTraceRequestContentTypesSet(HashSet<String> traceRequestContentTypesSet)
	{
		clientContext.setTraceRequestContentTypesSet(traceRequestContentTypesSet);
	}
	
	/**
	 * Sets a HashSet with MIME types of HTTP responses that should be traced.
	 */
	public void setTraceResponseContentTypesSet(HashSet<String> traceResponseContentTypesSet)
	{
		clientContext.setTraceResponseContentTypesSet(traceResponseContentTypesSet);
	}
	
	/**
	 * Set minimum time in milliseconds before sending a HTTP request.
	 */
	public void setDelayHTTPRequestTimeMillis(long delayHTTPRequestTimeMillis)
	{
		clientContext.setDelayHTTPRequestTimeMillis(delayHTTPRequestTimeMillis);
	}

	/**
	 * Set minimum time in milliseconds before receiving a HTTP response header.
	 */
	public void setDelayHTTPResponseHeaderTimeMillis(long delayHTTPResponseHeaderTimeMillis)
	{
		clientContext.setDelayHTTPResponseHeaderTimeMillis(delayHTTPResponseHeaderTimeMillis);
	}

	/**
	 * Set the throttling for traffic shaping HTTP response tests.
	 */
	public void setThrottleHTTPResponseBytesPerSecond(long throttleHTTPResponseBytesPerSecond)
	{
		clientContext.setThrottleHTTPResponseBytesPerSecond(throttleHTTPResponseBytesPerSecond);
	}
	
	/**
	 * Gets the total number of bytes transmitted through the connection pool.
	 */
	public long getTotalBytesSent()
	{
		return clientContext.getConnectionPool().getTotalBytesSent();
	}
	
	/**
	 * Gets the total number of bytes received through the connection pool.
	 */
	public long getTotalBytesReceived()
	{
		return clientContext.getConnectionPool().getTotalBytesReceived();
	}
	
	
	/**
	 * Demo: sends one JSON POST asynchronously, waits for it and prints the send and receive
	 * times.
	 */
	public static void main(String[] args)
	{
		try
		{
			// create Stdout log adapter and set logging level
			StdoutLogAdapter logAdapter = new StdoutLogAdapter();
			logAdapter.init(null);
			// Level 4 is the level closeAbort logs at.
			logAdapter.setLogLevel(4);
			
			// create HTTP client
			HTTPClient httpClient = new HTTPClient(logAdapter, 4);
			// At 64 bytes per second the response is received slowly.
			httpClient.setThrottleHTTPResponseBytesPerSecond(64); // enable response throttling
			
			// create HTTP request
			HTTPRequest httpRequest;
			httpRequest = httpClient.newRequest("POST", "https://127.0.0.1/RemoteUserAPI");
			String postData = "{\"authTokenValue\": \"<AUTH_TOKEN>\",\"action\": \"getUserAccountInfo\"}";
			HTTPRequestContent httpRequestContent = new HTTPRequestContent(postData.getBytes(StandardCharsets.UTF_8));
			httpRequest.setHttpRequestContent(httpRequestContent, "application/json");
			
			// send HTTP request
			long requestId = httpClient.sendAsyncRequest(httpRequest);
			
			// block until response is completed
			HTTPResponse httpResponse = httpClient.waitAndGetResponse(requestId);
			
			// read HTTP response
			if (httpResponse.getHttpRequest().hasErrorException())
			{
				// handle network or protocol error
				System.out.println("HTTP request failed: " + httpResponse.getHttpRequest().getErrorException());
			}
			else
			{
				// dump performance data
				HTTPPerformanceData performanceData = httpResponse.getHttpPerformanceData();
				
				System.out.println("--- vvv --- performance data --- vvv ---");
			
				System.out.println("Request send time = " + performanceData.getRequestSendTime() + " ms");
				System.out.println("Response receive time = " + performanceData.getResponseReceiveTime() + " ms");

				System.out.println("--- ^^^ --- performance data --- ^^^ ---");
			}
			
			// this method will stop all threads of the pool
			httpClient.closeAbort();
			
			// wait 2 seconds
			Thread.currentThread().sleep(2000);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
}
