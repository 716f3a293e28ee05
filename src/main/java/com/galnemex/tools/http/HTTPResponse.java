package com.galnemex.tools.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The response to an HTTPRequest: status code, header fields and the stored content (at most the
 * client's maximum stored content length). After a failed request the status code is -1.
 */
public class HTTPResponse
{
	private final HTTPRequest httpRequest;
	private final HTTPPerformanceData httpPerformanceData = new HTTPPerformanceData();
	
	private volatile int statusCode = -1;
	private final ArrayList<String[]> headerFields = new ArrayList<String[]>();
	private volatile byte[] content = new byte[0];
	
	
	HTTPResponse(HTTPRequest httpRequest)
	{
		this.httpRequest = httpRequest;
	}
	
	public HTTPRequest getHttpRequest()
	{
		return httpRequest;
	}
	
	public HTTPPerformanceData getHttpPerformanceData()
	{
		return httpPerformanceData;
	}
	
	void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	synchronized void addHeaderField(String name, String value)
	{
		headerFields.add(new String[] {name, value});
	}
	
	/**
	 * Returns the value of the first header field with this name (case-insensitive), or null.
	 */
	public synchronized String getHeaderField(String name)
	{
		List<String> values = getHeaderFieldValues(name);
		return values.isEmpty() ? null : values.get(0);
	}
	
	synchronized List<String> getHeaderFieldValues(String name)
	{
		ArrayList<String> values = new ArrayList<String>();
		for (String[] headerField : headerFields)
		{
			if (headerField[0].equalsIgnoreCase(name))
			{
				values.add(headerField[1]);
			}
		}
		return values;
	}
	
	void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public byte[] getContent()
	{
		return content;
	}
}
