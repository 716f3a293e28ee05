package com.galnemex.tools.http;

/**
 * Times of one request/response exchange, in milliseconds. The send time runs from the first
 * byte of the request header until the request is flushed; the receive time from then (after
 * the configured response header delay) until the last byte of the response is read.
 */
public class HTTPPerformanceData
{
	private volatile long requestSendTime = -1;
	private volatile long responseReceiveTime = -1;
	
	
	void setRequestSendTime(long requestSendTime)
	{
		this.requestSendTime = requestSendTime;
	}
	
	public long getRequestSendTime()
	{
		return requestSendTime;
	}
	
	void setResponseReceiveTime(long responseReceiveTime)
	{
		this.responseReceiveTime = responseReceiveTime;
	}
	
	public long getResponseReceiveTime()
	{
		return responseReceiveTime;
	}
}
