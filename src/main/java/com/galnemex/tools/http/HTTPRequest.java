package com.galnemex.tools.http;

import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An HTTP request to an http or https URL, with optional content. It can be sent only once.
 * Internal process states: 0 = new, 1 = queued, 2 = processing, 3 = completed.
 */
public class HTTPRequest
{
	private static final AtomicLong nextId = new AtomicLong(1);
	
	private final long id = nextId.getAndIncrement();
	private final String method;
	private final String url;
	private final boolean https;
	private final String host;
	private final int port;
	private final String hostHeaderValue;
	private final String requestTarget;
	
	private HTTPRequestContent httpRequestContent;
	private String contentType;
	private HTTPRequestAsyncResponseHandler httpRequestAsyncResponseHandler;
	
	private volatile int internalProcessState = 0;
	private volatile Exception errorException;
	
	// set by the processing thread, read by the watchdog and by the thread pool's stop
	volatile HTTPResponse httpResponse;
	volatile Socket socket;
	volatile long processingStartTime = 0;
	
	
	/**
	 * The client context is not needed by the request itself.
	 */
	HTTPRequest(HTTPClientContext clientContext, String method, String url) throws MalformedURLException
	{
		if (method == null || !method.matches("[A-Za-z]+"))
		{
			throw new IllegalArgumentException("Invalid HTTP request method: " + method);
		}
		this.method = method.toUpperCase();
		this.url = url;
		
		URL parsedUrl = new URL(url);
		String protocol = parsedUrl.getProtocol().toLowerCase();
		if (!protocol.equals("http") && !protocol.equals("https"))
		{
			throw new MalformedURLException("Not an http or https URL: " + url);
		}
		if (parsedUrl.getHost().isEmpty())
		{
			throw new MalformedURLException("No host in URL: " + url);
		}
		https = protocol.equals("https");
		hostHeaderValue = parsedUrl.getHost() + (parsedUrl.getPort() == -1 ? "" : ":" + parsedUrl.getPort());
		// an IPv6 literal is given in brackets
		host = parsedUrl.getHost().replaceAll("^\\[(.*)\\]$", "$1").toLowerCase();
		port = parsedUrl.getPort() == -1 ? parsedUrl.getDefaultPort() : parsedUrl.getPort();
		requestTarget = parsedUrl.getFile().isEmpty() ? "/" : parsedUrl.getFile();
	}
	
	public long getId()
	{
		return id;
	}
	
	String getMethod()
	{
		return method;
	}
	
	String getUrl()
	{
		return url;
	}
	
	boolean isHttps()
	{
		return https;
	}
	
	String getHost()
	{
		return host;
	}
	
	int getPort()
	{
		return port;
	}
	
	String getHostHeaderValue()
	{
		return hostHeaderValue;
	}
	
	String getRequestTarget()
	{
		return requestTarget;
	}
	
	/**
	 * Sets the request content and its MIME type (the Content-Type header field).
	 */
	public void setHttpRequestContent(HTTPRequestContent httpRequestContent, String contentType)
	{
		this.httpRequestContent = httpRequestContent;
		this.contentType = contentType;
	}
	
	HTTPRequestContent getHttpRequestContent()
	{
		return httpRequestContent;
	}
	
	String getContentType()
	{
		return contentType;
	}
	
	void setHttpRequestAsyncResponseHandler(HTTPRequestAsyncResponseHandler httpRequestAsyncResponseHandler)
	{
		this.httpRequestAsyncResponseHandler = httpRequestAsyncResponseHandler;
	}
	
	HTTPRequestAsyncResponseHandler getHttpRequestAsyncResponseHandler()
	{
		return httpRequestAsyncResponseHandler;
	}
	
	int getInternalProcessState()
	{
		return internalProcessState;
	}
	
	void setInternalProcessingState(int internalProcessState)
	{
		this.internalProcessState = internalProcessState;
	}
	
	/**
	 * Marks the request completed with the error (null on success). Returns false if it was
	 * already completed, so that only the first completion counts.
	 */
	synchronized boolean complete(Exception errorException)
	{
		if (internalProcessState == 3)
		{
			return false;
		}
		this.errorException = errorException;
		internalProcessState = 3;
		return true;
	}
	
	/**
	 * Returns true if the request failed with a network or protocol error, or timed out.
	 */
	public boolean hasErrorException()
	{
		return errorException != null;
	}
	
	public Exception getErrorException()
	{
		return errorException;
	}
}
