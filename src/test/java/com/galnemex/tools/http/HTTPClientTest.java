package com.galnemex.tools.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client against a JDK HttpServer on 127.0.0.1: /hello answers with Content-Length and sets
 * a cookie, /echo answers chunked with the method, Cookie, Content-Type and content it got, /slow
 * answers after 3 seconds.
 */
class HTTPClientTest
{
	private static HttpServer server;
	private static String base;
	private HTTPClient client = new HTTPClient(null, 2);
	
	
	@BeforeAll
	static void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Sets a cookie so that a later request can show the client sends it back.
		server.createContext("/hello", exchange ->
		{
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			send(exchange, 0, "hello");
		});
		// Answers method|Cookie|Content-Type|content; string concatenation turns a missing header
		// into null, so a plain GET with no cookie gives GET|null|null|.
		server.createContext("/echo", exchange -> send(exchange, -1, exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.createContext("/slow", exchange ->
		{
			try
			{
				// Three seconds is well past the 500 ms timeout set in
				// processingTimeoutIsRequestError; an interrupt only ends the wait early.
				Thread.sleep(3000);
			}
			catch (InterruptedException ie)
			{
			}
			send(exchange, 0, "late");
		});
		// A thread pool runs handlers on their own threads, so a sleeping /slow handler does not
		// hold up other exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	/** chunked -1: chunked content, else with Content-Length */
	static void send(HttpExchange exchange, int chunked, String body) throws java.io.IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// HttpServer sends length 0 as chunked and a positive length as Content-Length, so chunked
		// -1 maps to 0; "hello" with 0 goes out with Content-Length 5, and an empty body would go
		// out chunked either way.
		exchange.sendResponseHeaders(200, chunked == -1 ? 0 : bytes.length);
		exchange.getResponseBody().write(bytes);
		// Closing the exchange ends the answer, which a chunked body needs for its final chunk.
		exchange.close();
	}
	
	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}
	
	@AfterEach
	void closeClient()
	{
		client.closeAbort();
	}
	
	@Test
	void syncGetKeepsConnectionAndCookie() throws Exception
	{
		HTTPResponse hello = client.sendSyncRequest(client.newRequest("GET", base + "/hello"));
		assertFalse(hello.getHttpRequest().hasErrorException());
		assertEquals(200, hello.getStatusCode());
		assertEquals("hello", new String(hello.getContent(), StandardCharsets.UTF_8));
		HTTPResponse echo = client.sendSyncRequest(client.newRequest("GET", base + "/echo"));
		// The cookie set by /hello came back, and the GET carried no Content-Type and no content.
		assertEquals("GET|session=abc|null|", new String(echo.getContent(), StandardCharsets.UTF_8));
		// Both requests used one connection: the second reused the one the first opened.
		assertEquals(1, client.getConnectionStatistic().getNumNewConnections());
		assertEquals(1, client.getConnectionStatistic().getNumReusedConnections());
		// An ftp URL is refused already at newRequest with MalformedURLException.
		assertThrows(java.net.MalformedURLException.class, () -> client.newRequest("GET", "ftp://127.0.0.1/x"));
	}
	
	@Test
	void postJson() throws Exception
	{
		HTTPRequest request = client.newRequest("POST", base + "/echo");
		request.setHttpRequestContent(new HTTPRequestContent("{\"a\":1}".getBytes(StandardCharsets.UTF_8)), "application/json");
		HTTPResponse response = client.sendSyncRequest(request);
		// No cookie here, as this test's client never called /hello; content and type arrive as
		// they were set.
		assertEquals("POST|null|application/json|{\"a\":1}", new String(response.getContent(), StandardCharsets.UTF_8));
		assertTrue(response.getHttpPerformanceData().getRequestSendTime() >= 0);
		assertTrue(client.getTotalBytesSent() > 0 && client.getTotalBytesReceived() > 0);
	}
	
	@Test
	void asyncWithHandler() throws Exception
	{
		CountDownLatch latch = new CountDownLatch(3);
		// Each response goes to the handler and counts the latch down once; the await below bounds
		// the wait at 10 seconds.
		client.setAsyncResponseHandler(response -> latch.countDown());
		for (int i = 0; i < 3; i++)
		{
			client.sendAsyncRequest(client.newRequest("GET", base + "/hello"));
		}
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		// With a handler set, getNextResponse throws HTTPClientException.
		assertThrows(HTTPClientException.class, () -> client.getNextResponse());
	}
	
	@Test
	void asyncWaitAndGetResponse() throws Exception
	{
		HTTPRequest request = client.newRequest("GET", base + "/hello");
		long id = client.sendAsyncRequest(request);
		// A request already sent and still outstanding cannot be sent again.
		assertThrows(HTTPClientException.class, () -> client.sendAsyncRequest(request));
		assertEquals(200, client.waitAndGetResponse(id).getStatusCode());
		long id2 = client.sendAsyncRequest(client.newRequest("GET", base + "/echo"));
		// waitResponse only waits; getResponse then fetches by id, and the response's request
		// carries the id sendAsyncRequest returned.
		client.waitResponse(id2);
		assertEquals(id2, client.getResponse(id2).getHttpRequest().getId());
	}
	
	@Test
	void asyncGetNextResponseAfterWaitAll() throws Exception
	{
		for (int i = 0; i < 4; i++)
		{
			client.sendAsyncRequest(client.newRequest("GET", base + "/hello"));
		}
		// After waitAllResponses nothing is outstanding, the four answers are taken one by one
		// with getNextResponse, and a fifth call gives null.
		client.waitAllResponses();
		assertEquals(0, client.getNumOutstandingRequest());
		for (int i = 0; i < 4; i++)
		{
			assertEquals(200, client.getNextResponse().getStatusCode());
		}
		assertNull(client.getNextResponse());
	}
	
	@Test
	void refusedConnectionIsRequestError() throws Exception
	{
		int port;
		// Binding a free port and closing the socket at once leaves a port with nothing listening,
		// so the connect is refused.
		try (ServerSocket unused = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = unused.getLocalPort();
		}
		HTTPResponse response = client.sendSyncRequest(client.newRequest("GET", "http://127.0.0.1:" + port + "/"));
		// The ConnectException is stored on the request instead of being thrown, and counted as a
		// failed connection.
		assertInstanceOf(java.net.ConnectException.class, response.getHttpRequest().getErrorException());
		assertEquals(1, client.getConnectionStatistic().getNumFailedConnections());
	}
	
	@Test
	void processingTimeoutIsRequestError() throws Exception
	{
		// 500 ms against the 3 second /slow handler: the read times out with
		// SocketTimeoutException, and the 2500 ms bound shows the client gave up before the answer
		// came.
		client.setHTTPProcessingTimeout(500);
		long start = System.currentTimeMillis();
		HTTPResponse response = client.sendSyncRequest(client.newRequest("GET", base + "/slow"));
		assertInstanceOf(SocketTimeoutException.class, response.getHttpRequest().getErrorException());
		assertTrue(System.currentTimeMillis() - start < 2500);
	}
}
