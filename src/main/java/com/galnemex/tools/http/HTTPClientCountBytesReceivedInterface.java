package com.galnemex.tools.http;

/**
 * Told about every block of bytes (HTTP response data) read from a connection of the pool.
 */
public interface HTTPClientCountBytesReceivedInterface
{
	void countBytesReceived(long numBytes);
}
