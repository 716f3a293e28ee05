package com.galnemex.agentcontroller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start of the Agent Controller and the server rules its jobs rest on: HTTPS, keep-alive and
 * error answers, the WebSocket handshake, and the blocking of an IP address past its limit.
 */
class ServerRulesTest
{
	/**
	 * Request line ending and WebSocket upgrade headers, appended right after a path; it stops
	 * after a header line without the blank line, because exchange adds the final CRLF and callers
	 * may first add more header lines such as authToken. The handshake derives
	 * Sec-WebSocket-Accept from this key, so a fixed key gives a fixed expected value.
	 */
	private static final String UPGRADE = " HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
			+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n";
	
	/**
	 * Directory returned by the server start; the HTTPS test reads the key store from it and the
	 * first test checks its data folder.
	 */
	private static Path directory;
	
	/**
	 * Runs once before any test, so every test shares one running server and whatever state it
	 * keeps.
	 */
	@BeforeAll
	static void startServer() throws Exception
	{
		directory = AgentControllerTestServer.start();
	}
	
	@Test
	void startServesErrorPagesAndGuardsRestrictedPages() throws Exception
	{
		final HttpResponse<String> notFound = get("/nothing-here");
		assertEquals(404, notFound.statusCode());
		assertEquals("Agent Controller Test", notFound.headers().firstValue("Server").orElse(null));
		assertTrue(notFound.body().contains("<h1>404 Not Found</h1>"));
		// %3C decodes to '<', and a path holding it gets 400 rather than the 404 of an unknown
		// path.
		assertEquals(400, get("/a%3Cb").statusCode());
		final HttpResponse<String> restricted = get("/");
		// Without a login the root page redirects with 307 to /login, which itself is open and
		// answers 200.
		assertEquals(307, restricted.statusCode());
		assertEquals("/login", restricted.headers().firstValue("Location").orElse(null));
		assertEquals(200, get("/login").statusCode());
		// the token comes from the settings, so no token file is kept
		assertFalse(Files.exists(directory.resolve("data").resolve("authToken.dat")));
	}
	
	@Test
	void httpsServesLoginPageWithTheKeyStoresKey() throws Exception
	{
		// The server's own JKS key store serves as the client's trust store, so its certificate is
		// accepted although the JVM's default trust store lacks it; the context gets null key
		// managers since the client presents no key.
		final KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(directory.resolve(AgentControllerTestServer.KEY_STORE_FILE).toFile()))
		{
			keyStore.load(in, AgentControllerTestServer.KEY_STORE_PASSWORD.toCharArray());
		}
		final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
		final HttpResponse<String> login = HttpClient.newBuilder().sslContext(sslContext).build().send(
				HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + AgentControllerTestServer.httpsPort + "/login")).timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, login.statusCode());
		assertTrue(login.body().contains("<title>Agent Controller - Login</title>"));
	}
	
	@Test
	void keepAliveUntilCloseAndMalformedRequestClosed() throws Exception
	{
		// One connection carries three requests: the first two leave it open, and only Connection:
		// close on the third makes the server echo that header and end the connection.
		try (Socket socket = socket(null))
		{
			assertTrue(exchange(socket, "GET /login HTTP/1.1\r\nHost: x\r\n").startsWith("HTTP/1.1 200 "));
			assertTrue(exchange(socket, "GET /nothing-here HTTP/1.1\r\nHost: x\r\n").startsWith("HTTP/1.1 404 "));
			assertTrue(exchange(socket, "GET /login HTTP/1.1\r\nConnection: close\r\n").contains("\r\nConnection: close\r\n"));
			assertTrue(closed(socket));
		}
		try (Socket socket = socket(null))
		{
			// An HTTP/1.0 request without a keep-alive header is answered in HTTP/1.0 and then
			// closed.
			assertTrue(exchange(socket, "GET /login HTTP/1.0\r\n").startsWith("HTTP/1.0 200 "));
			assertTrue(closed(socket));
		}
		try (Socket socket = socket(null))
		{
			// A request line with no version is malformed: 400, then the connection is closed.
			assertTrue(exchange(socket, "GET /login\r\n").startsWith("HTTP/1.1 400 "));
			assertTrue(closed(socket));
		}
	}
	
	@Test
	void errorAnswersCacheAndCompression() throws Exception
	{
		// This path takes only POST, so GET gets 501 with Allow: POST, while DELETE on a file
		// served for GET and HEAD gets 405.
		final HttpResponse<String> notImplemented = get("/com/galnemex/agentcontroller/publicapi/AuthenticateBrowserWeblet");
		assertEquals(501, notImplemented.statusCode());
		assertEquals("POST", notImplemented.headers().firstValue("Allow").orElse(null));
		final HttpResponse<String> notAllowed = AgentControllerTestServer.send(request("/favicon.ico").DELETE());
		assertEquals(405, notAllowed.statusCode());
		assertEquals("GET,HEAD", notAllowed.headers().firstValue("Allow").orElse(null));
		
		final HttpResponse<String> page = get("/login");
		final String etag = page.headers().firstValue("ETag").orElseThrow();
		// Sending the ETag back in If-None-Match yields 304.
		assertEquals(304, AgentControllerTestServer.send(request("/login").header("If-None-Match", etag)).statusCode());
		final HttpResponse<byte[]> gzipped = AgentControllerTestServer.httpClient().send(request("/login").header("Accept-Encoding", "gzip").build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("gzip", gzipped.headers().firstValue("Content-Encoding").orElse(null));
		// The unzipped content must match the plain answer byte for byte.
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped.body())))
		{
			assertArrayEquals(page.body().getBytes(StandardCharsets.UTF_8), in.readAllBytes());
		}
	}
	
	@Test
	void webSocketHandshake() throws Exception
	{
		// Without authorization the handshake is refused with the same 307 redirect as a
		// restricted page, and the failure arrives as the cause of an ExecutionException.
		final ExecutionException refused = assertThrows(ExecutionException.class, () -> AgentControllerTestServer.TestWebSocket.open("/BrowserApi"));
		assertInstanceOf(WebSocketHandshakeException.class, refused.getCause());
		assertEquals(307, ((WebSocketHandshakeException)refused.getCause()).getResponse().statusCode());
		try (Socket socket = socket(null))
		{
			// With the authToken header the raw upgrade to /PortalApi is accepted with 101 and the
			// Accept value that belongs to the fixed key.
			final String answer = exchange(socket, "GET /PortalApi" + UPGRADE + "authToken: " + AgentControllerTestServer.AUTH_TOKEN + "\r\n");
			assertTrue(answer.startsWith("HTTP/1.1 101 "));
			assertTrue(answer.contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		}
	}
	
	@Test
	void ipBlockedAfterUnauthorizedWebSocketLimit() throws Exception
	{
		// Opened and used before the limit is passed, to show that the block also reaches a
		// connection that was already kept alive.
		try (Socket keptAlive = socket("127.0.0.2"))
		{
			assertTrue(exchange(keptAlive, "GET /login HTTP/1.1\r\n").startsWith("HTTP/1.1 200 "));
			// an agent without uniqueAgentId is unauthorized WebSocket access; the limit is 3
			for (int x = 0; x < 4; x++)
			{
				try (Socket socket = socket("127.0.0.2"))
				{
					// Each upgrade itself answers 101 and the server then closes the connection;
					// the fourth attempt passes the limit of 3.
					assertTrue(exchange(socket, "GET /AgentApi" + UPGRADE).startsWith("HTTP/1.1 101 "));
					assertTrue(closed(socket));
				}
			}
			// Now blocked, the kept-alive connection gets 429 even for the open login page.
			assertTrue(exchange(keptAlive, "GET /login HTTP/1.1\r\n").startsWith("HTTP/1.1 429 "));
		}
		try (Socket socket = socket("127.0.0.2"))
		{
			// A new connection from the blocked address is closed without any request being
			// answered.
			assertTrue(closed(socket));
		}
		assertEquals(200, get("/login").statusCode());
	}
	
	private static HttpRequest.Builder request(String path)
	{
		return HttpRequest.newBuilder(URI.create(AgentControllerTestServer.BASE_URL + path));
	}
	
	private static HttpResponse<String> get(String path) throws Exception
	{
		return AgentControllerTestServer.send(request(path));
	}
	
	private static Socket socket(String localAddress) throws IOException
	{
		final Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 80, localAddress == null ? null : InetAddress.getByName(localAddress), 0);
		// Without a read timeout, closed would block forever on a connection the server keeps
		// open; with it, closed returns false after 20 seconds.
		socket.setSoTimeout(20000);
		return socket;
	}
	
	/**
	 * Sends the request header lines and reads one answer: the header and a Content-Length body.
	 */
	private static String exchange(Socket socket, String headerLines) throws IOException
	{
		// The extra CRLF ends the header block, so callers pass only header lines.
		socket.getOutputStream().write((headerLines + "\r\n").getBytes(StandardCharsets.US_ASCII));
		final InputStream in = socket.getInputStream();
		final ByteArrayOutputStream header = new ByteArrayOutputStream();
		// Reads byte by byte so nothing past the blank line is taken; at end of stream it stops
		// and returns whatever arrived, possibly nothing.
		while (!header.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
		{
			final int b = in.read();
			if (b == -1)
			{
				break;
			}
			header.write(b);
		}
		final String text = header.toString(StandardCharsets.ISO_8859_1);
		final int index = text.indexOf("\r\nContent-Length: ");
		if (index != -1)
		{
			// Skips the body so the next exchange on a kept-alive socket starts at the next
			// answer: 18 is the length of the searched prefix, so for "\r\nContent-Length: 42\r\n"
			// the substring is 42 and 42 bytes are read; an answer without that header has no body
			// read.
			in.readNBytes(Integer.parseInt(text.substring(index + 18, text.indexOf('\r', index + 2))));
		}
		return text;
	}
	
	private static boolean closed(Socket socket)
	{
		try
		{
			// -1 means the server closed the connection; a byte read or a timeout means it is
			// still open, and any other IOException, such as a reset, also counts as closed.
			return socket.getInputStream().read() == -1;
		}
		catch (SocketTimeoutException ste)
		{
			return false;
		}
		catch (IOException ie)
		{
			return true;
		}
	}
}
