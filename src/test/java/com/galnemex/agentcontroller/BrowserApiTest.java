/*
 * All tests share the one server that start() brings up once, so a test that changes server data,
 * such as the replicated agent here, undoes the change in a finally block. The browser gets its
 * session as a cookie from the login POST. It then sends that cookie both on page requests and on
 * the /BrowserApi WebSocket handshake, where action() sends one JSON action and waits for the
 * answer that names it. After logout, the same cookie is redirected to /login and refused at the
 * handshake.
 */
package com.galnemex.agentcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.agentcontroller.AgentControllerTestServer.TestWebSocket;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocketHandshakeException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The browser's jobs: the login through AuthenticateBrowserWeblet, the pages behind AccessFilter,
 * the actions of /BrowserApi and the logout.
 */
class BrowserApiTest
{
	private static final String LOGIN = "/com/galnemex/agentcontroller/publicapi/AuthenticateBrowserWeblet";
	
	@BeforeAll
	static void startServer() throws Exception
	{
		AgentControllerTestServer.start();
	}
	
	@Test
	void loginSetsSessionCookieThatOpensTheMainPage() throws Exception
	{
		// The default of true for isError makes a missing flag fail as well.
		final HttpResponse<String> response = login("application/json", "{\"authTokenValue\":\"" + AgentControllerTestServer.AUTH_TOKEN + "\"}");
		assertEquals(200, response.statusCode());
		assertFalse(Json.parse(response.body()).asObject().getBoolean("isError", true));
		final String setCookie = response.headers().firstValue("Set-Cookie").orElseThrow();
		assertTrue(setCookie.startsWith("AgentControllerAuthSessionId="));
		assertTrue(setCookie.contains("; Path=/") && setCookie.contains("HttpOnly"));
		
		// Only the name=value part of the cookie goes back, as a browser would send it.
		final HttpResponse<String> page = get("/", setCookie.substring(0, setCookie.indexOf(';')));
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("acLoad(\"getAllReplicatedMeasuringAgents\")"));
	}
	
	@Test
	void loginRefusesWrongTokenAndWrongInput() throws Exception
	{
		final HttpResponse<String> wrongToken = login("application/json", "{\"authTokenValue\":\"wrong\"}");
		// A wrong token still answers 200; the refusal is in the JSON flags, and no cookie is set.
		assertEquals(200, wrongToken.statusCode());
		final JsonObject answer = Json.parse(wrongToken.body()).asObject();
		assertTrue(answer.getBoolean("isError", false));
		assertTrue(answer.getBoolean("authTokenValueError", false));
		assertFalse(wrongToken.headers().firstValue("Set-Cookie").isPresent());
		
		// The right token in a body sent as text/plain is refused with 400, and so is a JSON array
		// in place of an object.
		final HttpResponse<String> text = login("text/plain", "{\"authTokenValue\":\"" + AgentControllerTestServer.AUTH_TOKEN + "\"}");
		assertEquals(400, text.statusCode());
		assertFalse(text.headers().firstValue("Set-Cookie").isPresent());
		assertEquals(400, login("application/json", "[\"" + AgentControllerTestServer.AUTH_TOKEN + "\"]").statusCode());
	}
	
	@Test
	void eachActionAnswersWithItsData() throws Exception
	{
		// the portal replicates an agent of user 4004 and that agent connects; both are undone below
		final TestWebSocket portal = TestWebSocket.open("/PortalApi", "authToken", AgentControllerTestServer.AUTH_TOKEN, "userId", "4004");
		portal.send(replicate("[{\"agentId\":40041,\"ownerUserId\":4004,\"agentActive\":true,\"agentDescription\":\"Browser test agent\","
				+ "\"agentHost\":\"agent.test\",\"agentPort\":7993,\"connectionType\":\"outbound\",\"uniqueAgentId\":\"BROWSER-TEST-AGENT\"}]"));
		assertTrue(portal.next(20).contains("\"numAddedMeasuringAgents\":1"));
		final TestWebSocket agent = TestWebSocket.open("/AgentApi", "uniqueAgentId", "BROWSER-TEST-AGENT", "productVersion", "4.5.13");
		// the agent is registered after its handshake: wait until the portal sees it
		for (int x = 0; x < 50; x++)
		{
			portal.send("{\"action\":\"getMeasuringAgentConnectionInfo\",\"uniqueAgentId\":\"BROWSER-TEST-AGENT\"}");
			// Each poll waits up to 20 s for the answer; if the agent never shows up in 50 polls,
			// the loop just ends and the connectedToController check below fails.
			if (portal.next(20).contains("\"isError\":false"))
			{
				break;
			}
			Thread.sleep(100);
		}
		// The finally block removes the agent and its replication even when an assertion fails, so
		// later tests on the shared server do not see them.
		try
		{
			// A fresh login gives this socket its own session cookie.
			final TestWebSocket browser = TestWebSocket.open("/BrowserApi", "Cookie", AgentControllerTestServer.login());
			
			final JsonObject agents = action(browser, "getAllReplicatedMeasuringAgents");
			assertTrue(agents.get("replicatedMeasuringAgentsArray").asArray().values().stream().map(JsonValue::asObject)
					.anyMatch(a -> a.getString("uniqueAgentId", "").equals("BROWSER-TEST-AGENT") && a.getBoolean("connectedToController", false)));
			
			final JsonObject connections = action(browser, "getMeasuringAgentConnectionsMap");
			assertTrue(connections.get("measuringAgentConnectionsMap").asObject().get("measuringAgentConnectionsMapArray").asArray().values().stream()
					.anyMatch(c -> c.asObject().getString("uniqueAgentId", "").equals("BROWSER-TEST-AGENT")));
			
			final JsonObject threads = action(browser, "getAllCurrentJavaThreads");
			assertTrue(threads.get("threadListArray").asArray().values().stream()
					.anyMatch(t -> t.asObject().getString("threadClassName", "").equals("com.belrora.qahttpd.HTTPdWorkerThread")));
			
			// The controller logs this line when a login creates a session, and login() above has
			// just done so.
			final JsonObject log = action(browser, "getInternalLog");
			assertTrue(log.get("logLinesArray").asArray().values().stream().anyMatch(l -> l.asString().contains("New authenticated session created")));
			
			final JsonObject about = action(browser, "getAboutAgentController");
			assertEquals("1.0.2", about.getString("agentControllerProductVersion", null));
			assertTrue(about.get("agentControllerPropertiesFileLinesArray").asArray().values().contains(Json.value("AuthTokenEnabled=true")));
			// abort drops the socket at once, without a closing handshake.
			browser.webSocket.abort();
		}
		finally
		{
			agent.webSocket.abort();
			// Replicating an empty array removes user 4004's agents, and waiting for the answer
			// makes sure that is done before the portal goes away.
			portal.send(replicate("[]"));
			portal.next(20);
			portal.webSocket.abort();
		}
	}
	
	@Test
	void unknownActionClosesTheWebSocket() throws Exception
	{
		final TestWebSocket browser = TestWebSocket.open("/BrowserApi", "Cookie", AgentControllerTestServer.login());
		browser.send("{\"action\":\"getSomethingElse\"}");
		// The server closes the socket on an unknown action, so the next queued item is the close
		// marker rather than an answer.
		assertTrue(browser.next(20).startsWith("CLOSED"));
	}
	
	@Test
	void logoutDeletesTheCookieAndEndsTheSession() throws Exception
	{
		final String cookie = AgentControllerTestServer.login();
		assertEquals(200, get("/about", cookie).statusCode());
		
		final HttpResponse<String> logout = get("/com/galnemex/agentcontroller/publicapi/LogoutWeblet", cookie);
		assertEquals(302, logout.statusCode());
		assertEquals("/", logout.headers().firstValue("Location").orElse(null));
		final String setCookie = logout.headers().firstValue("Set-Cookie").orElseThrow();
		assertTrue(setCookie.startsWith("AgentControllerAuthSessionId=;") && setCookie.contains("Max-Age=0"));
		
		// The old cookie is sent again so that the check covers the session on the server, not
		// only the cookie in the browser.
		final HttpResponse<String> again = get("/", cookie);
		assertEquals(307, again.statusCode());
		assertEquals("/login", again.headers().firstValue("Location").orElse(null));
		// The refused handshake fails the buildAsync future, so get wraps a
		// WebSocketHandshakeException in an ExecutionException.
		final ExecutionException refused = assertThrows(ExecutionException.class, () -> TestWebSocket.open("/BrowserApi", "Cookie", cookie));
		assertInstanceOf(WebSocketHandshakeException.class, refused.getCause());
	}
	
	private static HttpResponse<String> login(String contentType, String body) throws Exception
	{
		return AgentControllerTestServer.send(HttpRequest.newBuilder(URI.create(AgentControllerTestServer.BASE_URL + LOGIN))
				.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)));
	}
	
	private static HttpResponse<String> get(String path, String cookie) throws Exception
	{
		return AgentControllerTestServer.send(HttpRequest.newBuilder(URI.create(AgentControllerTestServer.BASE_URL + path)).header("Cookie", cookie));
	}
	
	private static String replicate(String measuringAgentsArray)
	{
		// Builds the portal message that replaces all replicated agents of the portal's user with
		// the given JSON array.
		return "{\"action\":\"receiveReplicatedMeasuringAgentsOfUser\",\"measuringAgentsArray\":" + measuringAgentsArray + "}";
	}
	
	/**
	 * Sends the action on the open socket and returns its answer, which must name the action.
	 */
	private static JsonObject action(TestWebSocket browser, String action) throws Exception
	{
		browser.send("{\"action\":\"" + action + "\"}");
		// Waits up to 20 s; the answer must name the same action and have isError false, and a
		// missing flag counts as an error.
		final JsonObject answer = Json.parse(browser.next(20)).asObject();
		assertEquals(action, answer.getString("action", null));
		assertFalse(answer.getBoolean("isError", true));
		return answer;
	}
}
