/*
 * Wraps a pushback stream so that every byte read or skipped is counted, and throws
 * HTTPdRequestSizeLimitExceededException once the count goes past the limit. Unread bytes are
 * subtracted, so bytes pushed back and read again are not counted twice. resetByteCount lets the
 * same stream start a fresh count, and getRemainingByteCount is clamped at zero.
 */
package com.belrora.qahttpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class HTTPdCountingPushbackInputStream extends PushbackInputStream
{
	//
	// This Stream adapter counts all bytes read from the underlying
	// InputStream. If the counted number of bytes exceeds the maximal 
	// number of bytes (maxByteCountLimit) thrown an IOException.
	//
	// A maxByteCountLimit of Long.MAX_VALUE means no size limit
	
	private volatile long byteCount = 0L;
	private volatile long maxByteCountLimit = Long.MAX_VALUE;	
	
	public HTTPdCountingPushbackInputStream(InputStream in)
	{
		super(in);
	}
	
	public HTTPdCountingPushbackInputStream(InputStream in, int size)
	{
		super(in, size);
	}
	
	
	public void setMaxByteCountLimit(long maxByteCountLimit)
	{
		this.maxByteCountLimit = maxByteCountLimit;
	}
	
	@Override
	public int read() throws IOException
	{
		int result = super.read();
		if (result != -1) byteCount++;
		
		// The check runs after counting, so the byte that crosses the limit has already been
		// consumed; with a limit of 10, the eleventh byte raises the exception.
		if (byteCount > maxByteCountLimit) 
		{
			throw new HTTPdRequestSizeLimitExceededException("HTTP request size limit of " + maxByteCountLimit + " bytes exceeded");
		};
		
		return result;
	}
	
	@Override
    public int read(byte b[]) throws IOException
	{
		// Calls the three-argument super method rather than super.read(b), because the inherited
		// one-argument read dispatches to the overridden three-argument read, which would count
		// the same bytes twice.
		int result = super.read(b, 0, b.length);
		if (result != -1) byteCount += result;
		
		if (byteCount > maxByteCountLimit)
		{
			throw new HTTPdRequestSizeLimitExceededException("HTTP request size limit of " + maxByteCountLimit + " bytes exceeded");
		};
		
		return result;
	}
		
	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		int result = super.read(b, off, len);
		if (result != -1) byteCount += result;
		
		if (byteCount > maxByteCountLimit)
		{
			throw new HTTPdRequestSizeLimitExceededException("HTTP request size limit of " + maxByteCountLimit + " bytes exceeded");
		};
		
		return result;
	}
	
	@Override
	public long skip(long n) throws IOException	
	{
		long result = super.skip(n);
		byteCount += result;
		
		if (byteCount > maxByteCountLimit)
		{
			throw new HTTPdRequestSizeLimitExceededException("HTTP request size limit of " + maxByteCountLimit + " bytes exceeded");
		};
		
		return result;
	}
	
	@Override
	public void unread(int b) throws IOException
	{
		super.unread(b);
		// Decrementing keeps the count equal to the net bytes consumed, so a byte pushed back and
		// read again is charged only once.
		byteCount--;
	}
	
	@Override
	public void unread(byte b[]) throws IOException
	{
		super.unread(b, 0, b.length);
		byteCount -= b.length;
	}
	
	@Override
	public void unread(byte b[], int off, int len) throws IOException
	{
		super.unread(b, off, len);
		byteCount -= len;
	}
	
	public long getMaxByteCountLimit()
	{
		return maxByteCountLimit;
	}
	
	public long getByteCount()
	{
		return byteCount;
	}
	
	public long getRemainingByteCount()
	{
		long remainingBytes = maxByteCountLimit - byteCount;
		if (remainingBytes < 0L) remainingBytes = 0L;
		return remainingBytes;
	}
	
	public void resetByteCount()
	{
		byteCount = 0L;
	}
}
