/*
 * Hands out socket connections to HTTP servers and takes them back. getConnection reuses the most
 * recently released idle connection for the same scheme, host and port, or else opens a new TCP
 * socket outside the lock, adding TLS for https; releaseConnection then files it as idle or closes
 * it. The idle map, busy set, client key managers and cached SSL contexts are shared state guarded
 * by the pool's monitor. Timeouts, outbound address and byte counters are volatile or atomic, so
 * their setters need no lock. Each Connection wraps its socket streams so that every byte read or
 * written is added to the pool totals and to the optional external counters.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Keep-alive connections of an HTTP client, idle ones per scheme, host and port. New connections
 * are opened with the TCP connect timeout (from the local outbound address, if set) and, for
 * https, a TLS handshake with the SSL handshake timeout, the trust managers set (else the JVM's
 * defaults), the client key managers of the host and port, the protocol versions from the
 * limit SSL version up, and a check of the server's name.
 */
public class HTTPConnectionPool
{
	/**
	 * Ordered from oldest to newest; the position of a protocol in this list is what the
	 * minimum-version filter in getConnection compares.
	 */
	private static final List<String> SSL_VERSIONS = Arrays.asList("SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3");
	
	private final LogAdapterInterface log;
	private final HTTPConnectionStatistic connectionStatistic;
	
	/**
	 * Keyed by scheme, host and port as built in getConnection; each deque holds released
	 * connections with the newest at the tail.
	 */
	private final HashMap<String, ArrayDeque<Connection>> idleConnections = new HashMap<String, ArrayDeque<Connection>>();
	/**
	 * Connections handed out and not yet released, kept so that closePool can close them too.
	 */
	private final HashSet<Connection> busyConnections = new HashSet<Connection>();
	/**
	 * Keyed by the lowercased host, a colon and the port, which matches the lowercased host that
	 * HTTPRequest supplies.
	 */
	private final HashMap<String, KeyManager[]> clientAuthKeyManagers = new HashMap<String, KeyManager[]>();
	/**
	 * Built lazily by getSSLContext and cleared whenever trust or key managers change, so later
	 * connections use the new settings while open ones keep theirs.
	 */
	private final HashMap<String, SSLContext> sslContexts = new HashMap<String, SSLContext>();
	private TrustManager[] trustManagers;
	
	private volatile InetAddress localOutboundAddress;
	private volatile String limitSSLVersion;
	private volatile int tcpConnectTimeoutMillis = 10000;
	private volatile int sslHandshakeTimeoutMillis = 5000;
	private volatile HTTPClientCountBytesSentInterface bytesSentInterface;
	private volatile HTTPClientCountBytesReceivedInterface bytesReceivedInterface;
	private final AtomicLong totalBytesSent = new AtomicLong();
	private final AtomicLong totalBytesReceived = new AtomicLong();
	
	
	/**
	 * A connection of the pool, with buffered, byte-counting streams.
	 */
	class Connection
	{
		/**
		 * The pool key from getConnection; releaseConnection files the connection back under it.
		 */
		final String key;
		final Socket socket;
		final InputStream in;
		final OutputStream out;
		/**
		 * Set to true only when the connection is handed out again from an idle deque.
		 */
		boolean reused;
		
		Connection(String key, Socket socket) throws IOException
		{
			this.key = key;
			this.socket = socket;
			in = new BufferedInputStream(new FilterInputStream(socket.getInputStream())
				{
					@Override
					public int read() throws IOException
					{
						// Routes the single-byte read through the array read below, so that it is
						// counted as well.
						byte[] b = new byte[1];
						return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
					}
					
					@Override
					public int read(byte[] b, int off, int len) throws IOException
					{
						int n = super.read(b, off, len);
						// Neither -1 at end of stream nor 0 adds to the counters.
						if (n > 0)
						{
							countBytesReceived(n);
						}
						return n;
					}
				}, 8192);
			out = new BufferedOutputStream(new FilterOutputStream(socket.getOutputStream())
				{
					@Override
					public void write(byte[] b, int off, int len) throws IOException
					{
						// The length is counted only after the underlying write returns, so a
						// write that throws adds nothing.
						out.write(b, off, len);
						countBytesSent(len);
					}
				}, 8192);
		}
	}
	
	
	HTTPConnectionPool(LogAdapterInterface log, HTTPConnectionStatistic connectionStatistic)
	{
		this.log = log;
		this.connectionStatistic = connectionStatistic;
	}
	
	private void countBytesSent(long numBytes)
	{
		totalBytesSent.addAndGet(numBytes);
		// The volatile field is read once, so a concurrent setCountTransmitBytesInterfaces cannot
		// turn it null between the check and the call.
		HTTPClientCountBytesSentInterface counter = bytesSentInterface;
		if (counter != null)
		{
			counter.countBytesSent(numBytes);
		}
	}
	
	private void countBytesReceived(long numBytes)
	{
		totalBytesReceived.addAndGet(numBytes);
		HTTPClientCountBytesReceivedInterface counter = bytesReceivedInterface;
		if (counter != null)
		{
			counter.countBytesReceived(numBytes);
		}
	}
	
	/**
	 * Returns an idle connection to the request's scheme, host and port, or opens a new one.
	 */
	Connection getConnection(HTTPRequest httpRequest) throws IOException
	{
		String key = (httpRequest.isHttps() ? "https://" : "http://") + httpRequest.getHost() + ":" + httpRequest.getPort();
		synchronized (this)
		{
			ArrayDeque<Connection> idle = idleConnections.get(key);
			while (idle != null && !idle.isEmpty())
			{
				// Takes the newest idle connection first; an entry whose socket is closed is
				// removed by the poll and the loop tries the next one.
				Connection connection = idle.pollLast();
				if (!connection.socket.isClosed())
				{
					connection.reused = true;
					busyConnections.add(connection);
					connectionStatistic.numReusedConnections.incrementAndGet();
					return connection;
				}
			}
		}
		
		// Connecting and the handshake run outside the lock, so a slow server does not hold up
		// other threads using the pool.
		Socket socket = new Socket();
		try
		{
			if (localOutboundAddress != null)
			{
				// Port 0 lets the operating system choose the local port.
				socket.bind(new InetSocketAddress(localOutboundAddress, 0));
			}
			socket.connect(new InetSocketAddress(httpRequest.getHost(), httpRequest.getPort()), tcpConnectTimeoutMillis);
			socket.setTcpNoDelay(true);
			if (httpRequest.isHttps())
			{
				// Layers TLS over the already connected socket; with autoClose true, closing the
				// SSL socket also closes the TCP socket, which is why socket is replaced and later
				// closes go through the SSL layer.
				SSLSocket sslSocket = (SSLSocket) getSSLContext(httpRequest.getHost() + ":" + httpRequest.getPort()).getSocketFactory().createSocket(socket, httpRequest.getHost(), httpRequest.getPort(), true);
				socket = sslSocket;
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				// Makes the handshake check that the server certificate matches the host name.
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				String limit = limitSSLVersion;
				if (limit != null)
				{
					ArrayList<String> protocols = new ArrayList<String>();
					for (String protocol : sslParameters.getProtocols())
					{
						// A limit of "TLSv1.2" has index 3, so TLSv1.3 (4) stays and TLSv1.1 (2)
						// is dropped; a protocol not in the list has index -1 and is always
						// dropped.
						if (SSL_VERSIONS.indexOf(protocol) >= SSL_VERSIONS.indexOf(limit))
						{
							protocols.add(protocol);
						}
					}
					sslParameters.setProtocols(protocols.toArray(new String[0]));
				}
				sslSocket.setSSLParameters(sslParameters);
				// Bounds only the handshake; the reset to 0 afterwards means no read timeout is
				// left on the connection by this step.
				sslSocket.setSoTimeout(sslHandshakeTimeoutMillis);
				sslSocket.startHandshake();
				sslSocket.setSoTimeout(0);
			}
			Connection connection = new Connection(key, socket);
			synchronized (this)
			{
				busyConnections.add(connection);
			}
			connectionStatistic.numNewConnections.incrementAndGet();
			log.message(4, "New connection to " + key + " from local port " + socket.getLocalPort());
			return connection;
		}
		catch (IOException | GeneralSecurityException e)
		{
			// Counts TCP and TLS failures alike and closes whichever socket exists, plain or SSL,
			// before rethrowing; security exceptions are wrapped, so callers only see IOException.
			connectionStatistic.numFailedConnections.incrementAndGet();
			HTTPClientContext.closeQuietly(socket);
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}
	
	/**
	 * Gives a connection back: idle for reuse if keepAlive, else closed.
	 */
	synchronized void releaseConnection(Connection connection, boolean keepAlive)
	{
		busyConnections.remove(connection);
		// A socket that is already closed is never put back as idle.
		if (keepAlive && !connection.socket.isClosed())
		{
			idleConnections.computeIfAbsent(connection.key, k -> new ArrayDeque<Connection>()).addLast(connection);
		}
		else
		{
			HTTPClientContext.closeQuietly(connection.socket);
		}
	}
	
	private synchronized SSLContext getSSLContext(String hostPort) throws GeneralSecurityException
	{
		KeyManager[] keyManagers = clientAuthKeyManagers.get(hostPort);
		// Hosts without client key managers share one cached context, while a host with key
		// managers gets its own context under its host and port.
		String contextKey = keyManagers == null ? "" : hostPort;
		SSLContext sslContext = sslContexts.get(contextKey);
		if (sslContext == null)
		{
			// null trust managers: the JVM's default trust store
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, trustManagers, null);
			sslContexts.put(contextKey, sslContext);
		}
		return sslContext;
	}
	
	/**
	 * Closes all connections, idle and busy.
	 */
	synchronized void closePool()
	{
		// Busy connections are closed as well, so a thread still using one will get an I/O error
		// on its next read or write.
		for (ArrayDeque<Connection> idle : idleConnections.values())
		{
			for (Connection connection : idle)
			{
				HTTPClientContext.closeQuietly(connection.socket);
			}
		}
		idleConnections.clear();
		for (Connection connection : busyConnections)
		{
			HTTPClientContext.closeQuietly(connection.socket);
		}
		busyConnections.clear();
	}
	
	synchronized void dumpToStdout()
	{
		System.out.println("HTTP connection pool: " + busyConnections.size() + " busy connection(s), bytes sent = " + totalBytesSent + ", bytes received = " + totalBytesReceived);
		for (Connection connection : busyConnections)
		{
			System.out.println("  busy " + connection.key + " local port " + connection.socket.getLocalPort());
		}
		for (ArrayDeque<Connection> idle : idleConnections.values())
		{
			for (Connection connection : idle)
			{
				System.out.println("  idle " + connection.key + " local port " + connection.socket.getLocalPort() + (connection.socket.isClosed() ? " (closed)" : ""));
			}
		}
	}
	
	void setLocalOutboundAddress(InetAddress localOutboundAddress)
	{
		this.localOutboundAddress = localOutboundAddress;
	}
	
	/**
	 * Sets the lowest SSL/TLS version allowed (e.g. "TLSv1.2"); null removes the limit.
	 */
	void setLimitSSLVersion(String limitSSLVersion)
	{
		// Only names from SSL_VERSIONS are accepted, which keeps the index comparison in
		// getConnection meaningful.
		if (limitSSLVersion != null && !SSL_VERSIONS.contains(limitSSLVersion))
		{
			throw new IllegalArgumentException("Unknown SSL version " + limitSSLVersion + ", expected one of " + SSL_VERSIONS);
		}
		this.limitSSLVersion = limitSSLVersion;
	}
	
	synchronized void setTrustManager(TrustManager[] trustManagers)
	{
		this.trustManagers = trustManagers;
		// Drops cached contexts so the next https connection is built with the new trust managers.
		sslContexts.clear();
	}
	
	synchronized void addClientAuthKeyManagers(String serverHost, int serverPort, KeyManager[] keyManagers)
	{
		clientAuthKeyManagers.put(serverHost.toLowerCase() + ":" + serverPort, keyManagers);
		sslContexts.clear();
	}
	
	synchronized void removeAllClientAuthKeyManagers()
	{
		clientAuthKeyManagers.clear();
		sslContexts.clear();
	}
	
	int getTcpConnectTimeoutMillis()
	{
		return tcpConnectTimeoutMillis;
	}
	
	void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis)
	{
		this.tcpConnectTimeoutMillis = tcpConnectTimeoutMillis;
	}
	
	int getSslHandshakeTimeoutMillis()
	{
		return sslHandshakeTimeoutMillis;
	}
	
	void setSSLHandshakeTimeoutMillis(int sslHandshakeTimeoutMillis)
	{
		this.sslHandshakeTimeoutMillis = sslHandshakeTimeoutMillis;
	}
	
	void setCountTransmitBytesInterfaces(HTTPClientCountBytesSentInterface bytesSentInterface, HTTPClientCountBytesReceivedInterface bytesReceivedInterface)
	{
		this.bytesSentInterface = bytesSentInterface;
		this.bytesReceivedInterface = bytesReceivedInterface;
	}
	
	long getTotalBytesSent()
	{
		return totalBytesSent.get();
	}
	
	long getTotalBytesReceived()
	{
		return totalBytesReceived.get();
	}
}
