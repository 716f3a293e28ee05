package com.galnemex.tools.http;

/**
 * Told about every block of bytes (HTTP request data) written to a connection of the pool.
 */
public interface HTTPClientCountBytesSentInterface
{
	void countBytesSent(long numBytes);
}
