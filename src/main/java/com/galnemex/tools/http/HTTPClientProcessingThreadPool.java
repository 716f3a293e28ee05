/*
 * Runs a fixed set of daemon threads that each take one request at a time from the pending queue,
 * send it over a pooled connection and complete it through the client context. process drives one
 * request: it creates the response, lets a client debugger suspend the thread, obtains a
 * connection and calls exchange, and sends the request again on another connection when a reused
 * one fails before the response starts. exchange writes the request, reads the status line, header
 * and content, and reports whether the connection may stay open. ResponseInputStream wraps every
 * response read to mark that bytes arrived, cap the response size and throttle it. stop ends the
 * threads and fails the requests still queued.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The threads that take pending requests from the client context, one at a time each, send them
 * over pooled connections and complete them with their response or error.
 */
public class HTTPClientProcessingThreadPool
{
	private final HTTPClientContext clientContext;
	private final LogAdapterInterface log;
	private final ArrayList<ProcessingThread> threads = new ArrayList<ProcessingThread>();
	/**
	 * Cleared only by stop; threads test it between requests and process tests it before a retry,
	 * so a request already in progress runs to its end or to an error.
	 */
	private volatile boolean running = true;
	
	
	private class ProcessingThread extends Thread
	{
		/**
		 * Read by stop, to close the socket of the request in progress, and by dumpToStdout; null
		 * while the thread waits on the queue.
		 */
		volatile HTTPRequest currentRequest;
		
		ProcessingThread(int number)
		{
			super("HTTPClient-Processing-" + number);
			setDaemon(true);
		}
		
		@Override
		public void run()
		{
			while (running)
			{
				HTTPRequest httpRequest;
				try
				{
					// takeLast pairs with the client's putFirst, so the oldest pending request is
					// served first; an interrupt from stop while waiting ends the thread.
					httpRequest = clientContext.getPendingRequestQueue().takeLast();
				}
				catch (InterruptedException ie)
				{
					return;
				}
				currentRequest = httpRequest;
				process(httpRequest);
				currentRequest = null;
			}
		}
	}
	
	
	HTTPClientProcessingThreadPool(HTTPClientContext clientContext)
	{
		this.clientContext = clientContext;
		log = clientContext.getLogAdapter();
		// The thread count is read once here, and the watchdog starts only after all threads have
		// been started.
		for (int i = 1; i <= clientContext.getNumProcessingThreads(); i++)
		{
			ProcessingThread thread = new ProcessingThread(i);
			threads.add(thread);
			thread.start();
		}
		clientContext.startWatchdogThread();
	}
	
	/**
	 * Sends one request. When a reused keep-alive connection fails before any byte of the
	 * response arrived (the server may have closed it meanwhile), the request is sent again on
	 * the next connection; a failure on a new connection is final.
	 */
	private void process(HTTPRequest httpRequest)
	{
		httpRequest.setInternalProcessingState(2);
		HTTPResponse httpResponse = new HTTPResponse(httpRequest);
		// Stored on the request before any work, so the watchdog can complete a timed-out request
		// with this same response object.
		httpRequest.httpResponse = httpResponse;
		Exception errorException = null;
		try
		{
			HTTPClientDebuggerInterface clientDebugger = clientContext.getClientDebugger();
			if (clientDebugger != null && clientDebugger.suspendHTTPRequest(httpRequest))
			{
				log.message(4, "HTTP request " + httpRequest.getId() + " suspended by client debugger");
				// Blocks until resumeSuspendedClientProcessingThread is called for this id; an
				// interrupt from stop throws InterruptedException, which the outer catch turns
				// into the request's error.
				clientContext.getClientDebuggerSuspendResumeMap().suspend(httpRequest.getId());
			}
			HTTPConnectionPool connectionPool = clientContext.getConnectionPool();
			while (true)
			{
				HTTPConnectionPool.Connection connection = connectionPool.getConnection(httpRequest);
				httpRequest.socket = connection.socket;
				// Set only for the first connection, so a retry counts against the same processing
				// timeout rather than starting a new one.
				if (httpRequest.processingStartTime == 0)
				{
					httpRequest.processingStartTime = System.currentTimeMillis();
				}
				// A one-element array lets ResponseInputStream report back that a response byte
				// arrived; after that the request is never sent again, because the server may
				// already have acted on it.
				boolean[] responseStarted = {false};
				try
				{
					boolean keepAlive = exchange(httpRequest, httpResponse, connection, responseStarted);
					connectionPool.releaseConnection(connection, keepAlive);
					break;
				}
				catch (Exception e)
				{
					// Released as not reusable before anything else, so a connection that failed
					// never goes back to the pool.
					connectionPool.releaseConnection(connection, false);
					// For example, a reused keep-alive connection that the server closed makes
					// readLine return null and exchange throw a ProtocolException, which is an
					// IOException, before any response byte; that case loops to the next
					// connection, while anything else is rethrown as the request's error.
					if (!(e instanceof IOException) || !connection.reused || responseStarted[0] || !running || httpRequest.getInternalProcessState() == 3)
					{
						throw e;
					}
					log.message(4, "Reused connection " + connection.key + " failed (" + e + "), retrying on a new connection");
				}
			}
		}
		catch (Exception e)
		{
			errorException = e;
		}
		// Cleared before completion so that later readers of the request find no socket of a
		// connection that may already be back in the pool.
		httpRequest.socket = null;
		clientContext.completeRequest(httpRequest, httpResponse, errorException);
	}
	
	/**
	 * Writes the request and reads the response over the connection. Returns true if the
	 * connection may be kept alive.
	 */
	private boolean exchange(HTTPRequest httpRequest, HTTPResponse httpResponse, HTTPConnectionPool.Connection connection, boolean[] responseStarted) throws IOException, InterruptedException
	{
		// The read timeout equals the processing timeout, so one blocking read can also end on its
		// own without the watchdog.
		connection.socket.setSoTimeout(clientContext.getHttpProcessingTimeoutMillis());
		Thread.sleep(clientContext.getDelayHTTPRequestTimeMillis());
		
		// request header and content
		HTTPRequestContent requestContent = httpRequest.getHttpRequestContent();
		// A missing content object or null content is sent as an empty body.
		byte[] content = requestContent == null || requestContent.getContent() == null ? new byte[0] : requestContent.getContent();
		StringBuilder header = new StringBuilder();
		header.append(httpRequest.getMethod()).append(' ').append(httpRequest.getRequestTarget()).append(" HTTP/1.1\r\n");
		header.append("Host: ").append(httpRequest.getHostHeaderValue()).append("\r\n");
		if (requestContent != null && httpRequest.getContentType() != null)
		{
			header.append("Content-Type: ").append(httpRequest.getContentType()).append("\r\n");
		}
		// matches needs the whole method name, so a POST, PUT or PATCH without content still sends
		// "Content-Length: 0".
		if (requestContent != null || httpRequest.getMethod().matches("POST|PUT|PATCH"))
		{
			header.append("Content-Length: ").append(content.length).append("\r\n");
		}
		String cookie = clientContext.getCookieHandler().getCookieHeaderValue(httpRequest.getHost());
		if (cookie != null)
		{
			header.append("Cookie: ").append(cookie).append("\r\n");
		}
		header.append("\r\n");
		if (clientContext.isTraceRequestHeader())
		{
			log.message(7, "HTTP request " + httpRequest.getId() + " header to " + connection.key + ":\n" + header.toString().trim());
		}
		if (isTracedContentType(httpRequest.getContentType(), true))
		{
			log.message(7, "HTTP request " + httpRequest.getId() + " content:\n" + new String(content, StandardCharsets.UTF_8));
		}
		
		long sendStartTime = System.currentTimeMillis();
		OutputStream out = connection.out;
		// ISO-8859-1 turns each header character into exactly one byte.
		out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(content);
		out.flush();
		long sendEndTime = System.currentTimeMillis();
		httpResponse.getHttpPerformanceData().setRequestSendTime(sendEndTime - sendStartTime);
		
		Thread.sleep(clientContext.getDelayHTTPResponseHeaderTimeMillis());
		long receiveStartTime = System.currentTimeMillis();
		// Every response byte, the status line included, passes through this wrapper, so the first
		// byte read sets responseStarted.
		InputStream in = new ResponseInputStream(connection.in, responseStarted);
		
		// status line and header fields, skipping interim 1xx responses
		String statusLine;
		int statusCode;
		ArrayList<String[]> headerFields;
		StringBuilder responseHeader;
		// Interim responses are skipped: "HTTP/1.1 100 Continue" with its header block is read and
		// dropped, and headerFields is rebuilt for the "HTTP/1.1 200 OK" that follows; 101 is
		// treated as final.
		do
		{
			statusLine = readLine(in);
			if (statusLine == null)
			{
				throw new ProtocolException("Connection closed before the HTTP response");
			}
			// The limit of 3 keeps the reason phrase in one part; "HTTP/1.1 200" with no reason
			// has two parts and is accepted.
			String[] statusParts = statusLine.split(" ", 3);
			if (statusParts.length < 2 || !statusParts[0].startsWith("HTTP/") || !statusParts[1].matches("\\d{3}"))
			{
				throw new ProtocolException("Invalid HTTP status line: " + statusLine);
			}
			statusCode = Integer.parseInt(statusParts[1]);
			headerFields = new ArrayList<String[]>();
			responseHeader = new StringBuilder(statusLine);
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty())
			{
				int colon = line.indexOf(':');
				// A colon at index 0 or no colon at all means an empty or missing field name.
				if (colon <= 0)
				{
					throw new ProtocolException("Invalid HTTP header field: " + line);
				}
				headerFields.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
				responseHeader.append('\n').append(line);
			}
			if (line == null)
			{
				throw new ProtocolException("Connection closed in the HTTP response header");
			}
		}
		while (statusCode >= 100 && statusCode < 200 && statusCode != 101);
		
		httpResponse.setStatusCode(statusCode);
		for (String[] headerField : headerFields)
		{
			httpResponse.addHeaderField(headerField[0], headerField[1]);
		}
		if (clientContext.isTraceResponseHeader())
		{
			log.message(7, "HTTP response " + httpRequest.getId() + " header from " + connection.key + ":\n" + responseHeader);
		}
		clientContext.getCookieHandler().storeCookies(httpRequest.getHost(), httpResponse.getHeaderFieldValues("Set-Cookie"));
		
		// content: none, chunked, Content-Length or until the connection is closed
		String connectionHeader = httpResponse.getHeaderField("Connection");
		// Without a Connection header, an HTTP/1.0 status line means close and any other version
		// keep-alive; with one, only "keep-alive" in any case keeps the connection.
		boolean keepAlive = connectionHeader == null ? !statusLine.startsWith("HTTP/1.0") : connectionHeader.equalsIgnoreCase("keep-alive");
		String transferEncoding = httpResponse.getHeaderField("Transfer-Encoding");
		String contentLength = httpResponse.getHeaderField("Content-Length");
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// HEAD, 204, 304 and 101 carry no content; after 101 the connection speaks another
		// protocol, so it is never returned to the pool.
		if (httpRequest.getMethod().equals("HEAD") || statusCode == 204 || statusCode == 304 || statusCode == 101)
		{
			keepAlive = keepAlive && statusCode != 101;
		}
		else if (transferEncoding != null && transferEncoding.toLowerCase().endsWith("chunked"))
		{
			// endsWith accepts a coding list such as "gzip, chunked", as long as chunked comes
			// last.
			while (true)
			{
				String chunkLine = readLine(in);
				if (chunkLine == null)
				{
					throw new ProtocolException("Connection closed in chunked HTTP response content");
				}
				long chunkSize;
				try
				{
					// The size is hexadecimal and anything after ";" is ignored, so "1a;name=x"
					// gives 26 bytes.
					chunkSize = Long.parseLong(chunkLine.split(";")[0].trim(), 16);
				}
				catch (NumberFormatException nfe)
				{
					throw new ProtocolException("Invalid chunk size: " + chunkLine);
				}
				if (chunkSize == 0)
				{
					// trailer fields up to the empty line
					String line;
					do
					{
						// Trailer fields are read and dropped, not added to the response header
						// fields.
						line = readLine(in);
					}
					while (line != null && !line.isEmpty());
					break;
				}
				readContent(in, chunkSize, stored);
				// Consumes the line ending after the chunk data; its content is not checked.
				readLine(in);
			}
		}
		else if (contentLength != null)
		{
			try
			{
				readContent(in, Long.parseLong(contentLength), stored);
			}
			catch (NumberFormatException nfe)
			{
				throw new ProtocolException("Invalid Content-Length: " + contentLength);
			}
		}
		else
		{
			// With neither chunked coding nor a length, the content ends only when the server
			// closes the connection, so it cannot be reused.
			readContent(in, -1, stored);
			keepAlive = false;
		}
		// The stored content may be shorter than what was received once the stored content limit
		// was reached.
		httpResponse.setContent(stored.toByteArray());
		httpResponse.getHttpPerformanceData().setResponseReceiveTime(System.currentTimeMillis() - receiveStartTime);
		if (isTracedContentType(httpResponse.getHeaderField("Content-Type"), false))
		{
			log.message(7, "HTTP response " + httpRequest.getId() + " content:\n" + new String(httpResponse.getContent(), StandardCharsets.UTF_8));
		}
		log.message(4, "HTTP request " + httpRequest.getId() + " " + httpRequest.getMethod() + " " + httpRequest.getUrl() + ": " + statusLine);
		return keepAlive;
	}
	
	private boolean isTracedContentType(String contentType, boolean request)
	{
		if (contentType == null)
		{
			return false;
		}
		// Only the MIME type is compared, lowercased: "Text/HTML; charset=UTF-8" is looked up as
		// "text/html".
		String mimeType = contentType.split(";")[0].trim().toLowerCase();
		return (request ? clientContext.getTraceRequestContentTypesSet() : clientContext.getTraceResponseContentTypesSet()).contains(mimeType);
	}
	
	/**
	 * Reads a line ending in LF (CR stripped) as ISO-8859-1; null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int b;
		// Reads byte by byte, so no byte beyond the line is consumed and the content after the
		// header stays in the stream; a last line without LF is still returned.
		while ((b = in.read()) != -1 && b != '\n')
		{
			sb.append((char) b);
		}
		if (b == -1 && sb.length() == 0)
		{
			return null;
		}
		int end = sb.length();
		if (end > 0 && sb.charAt(end - 1) == '\r')
		{
			sb.setLength(end - 1);
		}
		return sb.toString();
	}
	
	/**
	 * Reads length bytes (-1: until the end of the stream), storing at most the maximum stored
	 * content length in total.
	 */
	private void readContent(InputStream in, long length, ByteArrayOutputStream stored) throws IOException
	{
		long maxStored = clientContext.getMaxStoredHTTPResponseContentLength();
		byte[] buffer = new byte[8192];
		long remaining = length;
		while (length == -1 || remaining > 0)
		{
			// The requested size never exceeds 8192, so the int cast keeps the exact value even
			// for a very large remaining count.
			int n = in.read(buffer, 0, (int) (length == -1 ? buffer.length : Math.min(buffer.length, remaining)));
			if (n == -1)
			{
				if (length == -1)
				{
					return;
				}
				throw new ProtocolException("Connection closed in HTTP response content, " + remaining + " bytes missing");
			}
			remaining -= n;
			// Every byte read counts toward remaining, but only up to the limit is kept: with
			// maxStored 10000, 9000 already stored and n 8192, 1000 bytes are written and 7192
			// dropped.
			int store = (int) Math.min(n, maxStored - stored.size());
			if (store > 0)
			{
				stored.write(buffer, 0, store);
			}
		}
	}
	
	/**
	 * Reads one response: marks its start, enforces the maximum response size and applies the
	 * response throttle.
	 */
	private class ResponseInputStream extends FilterInputStream
	{
		private final boolean[] responseStarted;
		/**
		 * Both settings are read once when the stream is created, so a change takes effect from
		 * the next response.
		 */
		private final long maxLength = clientContext.getMaxHTTPResponseLength();
		private final long bytesPerSecond = clientContext.getThrottleHTTPResponseBytesPerSecond();
		private final long startTime = System.currentTimeMillis();
		private long count = 0;
		
		ResponseInputStream(InputStream in, boolean[] responseStarted)
		{
			super(in);
			this.responseStarted = responseStarted;
		}
		
		@Override
		public int read() throws IOException
		{
			byte[] b = new byte[1];
			// Goes through the bulk read, so single-byte reads are counted, limited and throttled
			// in the same way.
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			// Caps each read at a tenth of the rate so that sleeps stay short: 1000 bytes/s gives
			// reads of at most 100 bytes, and below 10 bytes/s the cap is 1.
			if (bytesPerSecond > 0)
			{
				// small reads keep the throttle smooth: about ten per second
				len = (int) Math.min(len, Math.max(1, bytesPerSecond / 10));
			}
			int n = super.read(b, off, len);
			if (n <= 0)
			{
				return n;
			}
			// Set only after a positive read, so a connection that ends or fails before any byte
			// still counts as not started.
			responseStarted[0] = true;
			count += n;
			if (count > maxLength)
			{
				// Thrown on the read that crosses the limit, after responseStarted is set, so
				// process does not send the request again.
				throw new ProtocolException("HTTP response exceeds the maximum size of " + maxLength + " bytes");
			}
			if (bytesPerSecond > 0)
			{
				// Target time for the bytes so far minus the time elapsed: 5000 bytes at 1000
				// bytes/s should take 5000 ms, so after 4200 ms the thread sleeps 800 ms.
				long waitMillis = count * 1000L / bytesPerSecond - (System.currentTimeMillis() - startTime);
				if (waitMillis > 0)
				{
					try
					{
						Thread.sleep(waitMillis);
					}
					catch (InterruptedException ie)
					{
						// The interrupt flag is restored and the interrupt is turned into an
						// IOException for the reading code.
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted while throttling the HTTP response");
					}
				}
			}
			return n;
		}
	}
	
	/**
	 * Stops the threads: in-flight requests fail as their sockets are closed, queued ones are
	 * completed with an HTTPClientException. Waits up to timeoutMillis for the threads to end.
	 */
	void stop(int timeoutMillis)
	{
		// Cleared first so that no thread starts another request or a retry; the interrupt wakes
		// threads in takeLast, sleep or a debugger suspend, and closing the socket breaks a
		// blocked read.
		running = false;
		for (ProcessingThread thread : threads)
		{
			thread.interrupt();
			HTTPRequest httpRequest = thread.currentRequest;
			if (httpRequest != null)
			{
				HTTPClientContext.closeQuietly(httpRequest.socket);
			}
		}
		// One deadline for all joins, so the total wait stays near timeoutMillis; each join gets
		// at least 1 ms, because join(0) would wait without a limit.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		for (ProcessingThread thread : threads)
		{
			try
			{
				thread.join(Math.max(1, deadline - System.currentTimeMillis()));
			}
			catch (InterruptedException ie)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		HTTPRequest httpRequest;
		// Requests still queued are completed with an HTTPClientException, so each of them still
		// reaches a handler or the completed queue.
		while ((httpRequest = clientContext.getPendingRequestQueue().pollLast()) != null)
		{
			clientContext.completeRequest(httpRequest, new HTTPResponse(httpRequest), new HTTPClientException("HTTP client closed"));
		}
	}
	
	void dumpToStdout()
	{
		// Counts, thread states and current requests are read without locking, so the lines are a
		// snapshot that may change while printing.
		System.out.println("HTTP client processing threads: " + threads.size() + ", pending requests: " + clientContext.getPendingRequestQueue().size() + ", outstanding requests: " + clientContext.getNumOutstandingRequest());
		for (ProcessingThread thread : threads)
		{
			HTTPRequest httpRequest = thread.currentRequest;
			System.out.println("  " + thread.getName() + " " + thread.getState() + (httpRequest == null ? " idle" : " request " + httpRequest.getId() + " " + httpRequest.getMethod() + " " + httpRequest.getUrl()));
		}
	}
}
