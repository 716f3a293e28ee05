package com.galnemex.agentcontroller;

import com.galnemex.agentcontroller.internal.StartAgentController;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the real Agent Controller once per test JVM, with a settings file written into a
 * temporary folder (HTTPS on a free port with a key store made by keytool), and gives the tests a
 * plain HTTP client and a small WebSocket client.
 */
public final class AgentControllerTestServer
{
	public static final String AUTH_TOKEN = "test-auth-token";
	public static final String BASE_URL = "http://127.0.0.1";
	public static final String WS_URL = "ws://127.0.0.1";
	public static final String KEY_STORE_FILE = "agentController.jks";
	public static final String KEY_STORE_PASSWORD = "changeit";
	
	/**
	 * Null until the first start; afterwards it marks the server as started, and it is read and
	 * written only inside the synchronized start.
	 */
	private static Path directory = null;
	public static int httpsPort;
	
	private AgentControllerTestServer()
	{
	}
	
	public static synchronized Path start() throws Exception
	{
		// Later calls, also from other test classes in the same JVM, reuse the running server and
		// its data.
		if (directory != null)
		{
			return directory;
		}
		directory = Files.createTempDirectory("agentController");
		final Path keyStore = directory.resolve(KEY_STORE_FILE);
		final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "agentcontroller", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS", "-keystore", keyStore.toString(), "-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0)
		{
			throw new IllegalStateException("keytool failed");
		}
		// Port 0 lets the system pick a free port, and the socket is closed at once so the
		// controller can bind that port itself.
		try (ServerSocket free = new ServerSocket(0))
		{
			httpsPort = free.getLocalPort();
		}
		final Path settings = directory.resolve("agentController.properties");
		Files.writeString(settings, String.join("\n",
				"ServerName=Agent Controller Test",
				"ServerDNSName=localhost",
				"LogLevel=info",
				"AuthTokenEnabled=true",
				"AuthTokenValue=" + AUTH_TOKEN,
				"InternalDataDirectory=" + directory.resolve("data"),
				"SQLiteDBDirectory=" + directory.resolve("data"),
				"SecurityIpBlacklistBlockTime=60",
				"HTTPSExternalServerPort=" + httpsPort,
				"HTTPSInternalServerPort=" + httpsPort,
				"HTTPSKeyStoreFile=" + keyStore,
				"HTTPSKeyStorePassword=" + KEY_STORE_PASSWORD,
				"MaxWebSocketConnectTimeSeconds=3600",
				"MaxInboundWebSocketTrafficPerConnection=100000000",
				"MaxInboundWebSocketPayloadPerFrame=1000000",
				"MaxInboundWebSocketFramesPerIPTimeFrame=60",
				"MaxInboundWebSocketFramesPerIPLimit=100000",
				"MaxUnwantedWebSocketFramesPerIpTimeFrame=60",
				"MaxUnwantedWebSocketFramesPerIpLimit=3",
				"MaxUnauthorizedWebSocketAccessPerIpTimeFrame=60",
				"MaxUnauthorizedWebSocketAccessPerIpLimit=3",
				""));
		System.setProperty("agentControllerProperties", settings.toString());
		final Thread serverThread = new Thread(() -> StartAgentController.main(new String[0]), "AgentController");
		// A daemon thread does not keep the test JVM alive after the tests end.
		serverThread.setDaemon(true);
		serverThread.start();
		// Up to 300 failed tries 100 ms apart give the server at least 30 seconds; after the first
		// accepted connection, one more second passes before returning.
		for (int x = 0; x < 300; x++)
		{
			try (Socket s = new Socket("127.0.0.1", 80))
			{
				Thread.sleep(1000);
				return directory;
			}
			catch (IOException ie)
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("Agent Controller did not start");
	}
	
	public static HttpClient httpClient()
	{
		return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	}
	
	public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		// The 20 s timeout covers the whole exchange and comes on top of the client's 10 s connect
		// timeout.
		return httpClient().send(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
	}
	
	/**
	 * Logs in with the auth token and returns the session cookie ("name=value").
	 */
	public static String login() throws Exception
	{
		final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(BASE_URL + "/com/galnemex/agentcontroller/publicapi/AuthenticateBrowserWeblet"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"authTokenValue\":\"" + AUTH_TOKEN + "\"}")));
		final String setCookie = response.headers().firstValue("Set-Cookie").orElseThrow();
		// Keeps only name=value by cutting at the first semicolon; a Set-Cookie without one would
		// make indexOf give -1 and substring throw.
		return setCookie.substring(0, setCookie.indexOf(';'));
	}
	
	/**
	 * A WebSocket client that collects the received text messages and the close.
	 */
	public static final class TestWebSocket implements WebSocket.Listener
	{
		/**
		 * Whole text messages in arrival order, plus one CLOSED marker per close or error.
		 */
		public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		public volatile WebSocket webSocket;
		/**
		 * Fragments of the current message, kept until the part marked last arrives.
		 */
		private StringBuilder text = new StringBuilder();
		
		/**
		 * @param headers alternating header names and values
		 */
		public static TestWebSocket open(String pathAndQuery, String... headers) throws Exception
		{
			final TestWebSocket listener = new TestWebSocket();
			final WebSocket.Builder builder = httpClient().newWebSocketBuilder();
			// Headers come in name and value pairs; an odd count throws on the last name.
			for (int x = 0; x < headers.length; x += 2)
			{
				builder.header(headers[x], headers[x + 1]);
			}
			// A refused handshake fails this future, so get throws ExecutionException, which
			// BrowserApiTest checks.
			listener.webSocket = builder.buildAsync(URI.create(WS_URL + pathAndQuery), listener).get(20, TimeUnit.SECONDS);
			return listener;
		}
		
		public void send(String message) throws Exception
		{
			webSocket.sendText(message, true).get(10, TimeUnit.SECONDS);
		}
		
		/**
		 * @return the next message, "CLOSED <code>" after a close, or null after the timeout
		 */
		public String next(int timeoutSeconds) throws InterruptedException
		{
			return messages.poll(timeoutSeconds, TimeUnit.SECONDS);
		}
		
		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
		{
			text.append(data);
			if (last)
			{
				messages.add(text.toString());
				text = new StringBuilder();
			}
			// Without asking for the next message, the client delivers no more.
			webSocket.request(1);
			return null;
		}
		
		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
		{
			// The marker lets a waiting next() return at once after a close.
			messages.add("CLOSED " + statusCode);
			return null;
		}
		
		@Override
		public void onError(WebSocket webSocket, Throwable error)
		{
			messages.add("CLOSED " + error);
		}
	}
}
