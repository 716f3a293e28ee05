package com.galnemex.agentcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.agentcontroller.AgentControllerTestServer.TestWebSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The portal (/PortalApi) and the measuring agents (/AgentApi): replication of the agents, agent
 * connect and refusal, the relay between them by context, the proxies, deletion, the clean-up on
 * close and the refusal of a wrong auth token. Each test uses its own user and agent ids.
 */
class PortalAndAgentApiTest
{
	@BeforeAll
	static void startServer() throws Exception
	{
		AgentControllerTestServer.start();
	}
	
	@Test
	void replicationOfUserAgents() throws Exception
	{
		final TestWebSocket portal = portal(7);
		assertEquals("1.0.2", ask(portal, "{\"action\":\"pingAgentController\"}").getString("productVersion", ""));
		// Three rows go in, and the inbound one has an empty unique id.
		final JsonObject first = replicate(portal, row(701, 7, "outbound", "MA_7_Replica01"), row(702, 7, "outbound", "MA_7_Replica02"),
				row(703, 7, "inbound", ""));
		assertEquals(2, first.getInt("numAddedMeasuringAgents", -1));
		// Sending only 701 updates it and deletes one row; since 702 is the only other row that
		// could be deleted, 703 was never stored.
		final JsonObject second = replicate(portal, row(701, 7, "outbound", "MA_7_Replica01"));
		assertEquals(1, second.getInt("numUpdatedMeasuringAgents", -1));
		assertEquals(1, second.getInt("numDeletedMeasuringAgents", -1));
		assertEquals("[701]", replicatedAgentIds(portal, 7).toString());
		// A row owned by user 8 sent on user 7's portal is an error.
		assertTrue(replicate(portal, row(704, 8, "outbound", "MA_8_Foreign01")).getBoolean("isError", false));
	}
	
	@Test
	void agentConnectsOnlyWhenReplicatedAndRecent() throws Exception
	{
		final TestWebSocket portal = portal(8);
		replicate(portal, row(801, 8, "outbound", "MA_8_Connect01"));
		// The extra header comes back below as a numeric agent property.
		agent(portal, "MA_8_Connect01", "limitMaxUsersPerJob", "50");
		assertTrue(ask(portal, "{\"action\":\"getMeasuringAgentConnectionsMap\"}").toString().contains("\"uniqueAgentId\":\"MA_8_Connect01\""));
		final JsonObject info = ask(portal, "{\"action\":\"getMeasuringAgentConnectionInfo\",\"uniqueAgentId\":\"MA_8_Connect01\"}");
		assertEquals(50, info.get("measuringAgentConnection").asObject().get("measuringAgentProperties").asObject().getLong("limitMaxUsersPerJob", 0));
		assertEquals("[801]", ask(portal, "{\"action\":\"getConnectedMeasuringAgentsIdsOfUser\"}").get("connectedMeasuringAgentIdsArray").toString());
		final String log = ask(portal, "{\"action\":\"getAgentControllerLog\"}").get("logLinesArray").toString();
		// The log masks the unique id after its first five characters, so the full id must not
		// appear.
		assertTrue(log.contains("uniqueAgentId = MA_8_********"));
		assertFalse(log.contains("MA_8_Connect01"));
		
		// refused after the upgrade; another address, so the three refusals stay under its limit
		assertTrue(refused("127.0.0.53", null, "/AgentApi", "uniqueAgentId", "MA_8_Unknown01", "productVersion", "4.5.13"));
		// The known agent is still refused without a productVersion, and below with the older
		// 4.5.12; each refusal is a 101 upgrade closed without a frame.
		assertTrue(refused("127.0.0.53", null, "/AgentApi", "uniqueAgentId", "MA_8_Connect01"));
		assertTrue(refused("127.0.0.53", null, "/AgentApi", "uniqueAgentId", "MA_8_Connect01", "productVersion", "4.5.12"));
	}
	
	@Test
	void relayBetweenPortalAndAgentByContext() throws Exception
	{
		final TestWebSocket portal = portal(9);
		replicate(portal, row(901, 9, "outbound", "MA_9_Relay0001"));
		final TestWebSocket agent = agent(portal, "MA_9_Relay0001");
		String context = null;
		// Each action reaches the agent with the portal's userId 9 and a context, and the agent's
		// answer, sent back with that context, reaches the portal.
		for (String action : new String[] {"pingGetAgentInfo", "getAgentLog", "startTestjobStatesMonitoring", "apiV1_getAllTestjobsOfUser"})
		{
			portal.send("{\"action\":\"" + action + "\",\"uniqueAgentId\":\"MA_9_Relay0001\"}");
			final JsonObject request = next(agent);
			assertEquals(action, request.getString("action", ""));
			assertEquals(9, request.getLong("userId", 0));
			context = request.getString("context", "");
			agent.send("{\"action\":\"" + action + "\",\"context\":\"" + context + "\",\"answer\":\"" + action + "\"}");
			assertEquals(action, next(portal).getString("answer", ""));
		}
		assertFalse(context.isEmpty());
		// An error answer from the agent passes through to the portal together with its text.
		portal.send("{\"action\":\"apiV1_submitNewTestjob\",\"uniqueAgentId\":\"MA_9_Relay0001\",\"submitFilesArray\":[]}");
		agent.send("{\"action\":\"apiV1_submitNewTestjob\",\"context\":\"" + next(agent).getString("context", "") + "\",\"isError\":true,\"genericErrorText\":\"refused\"}");
		assertEquals("refused", next(portal).getString("genericErrorText", ""));
		// An answer with a context nobody asked for reaches no portal within 1 s and leaves a
		// not-found line in the controller log.
		agent.send("{\"action\":\"getAgentLog\",\"context\":\"noSuchContext\"}");
		assertNull(portal.next(1));
		assertTrue(ask(portal, "{\"action\":\"getAgentControllerLog\"}").toString().contains("'noSuchContext' not found"));
	}
	
	@Test
	void realtimeAndSyntheticMonitoringProxies() throws Exception
	{
		final TestWebSocket portal = portal(10);
		replicate(portal, row(1001, 10, "outbound", "MA_10_Proxy001"));
		final TestWebSocket agent = agent(portal, "MA_10_Proxy001");
		portal.send("{\"action\":\"startMonitorRealtimeProxy\",\"uniqueAgentId\":\"MA_10_Proxy001\",\"remoteTestjobId\":3}");
		final String realtimeContext = next(agent).getString("context", "");
		// A realtime request marked isMonitorRealtimeAction uses the context opened by
		// startMonitorRealtimeProxy, not a new one.
		portal.send("{\"action\":\"getRealtimeData\",\"isMonitorRealtimeAction\":true,\"uniqueAgentId\":\"MA_10_Proxy001\"}");
		assertEquals(realtimeContext, next(agent).getString("context", ""));
		agent.send("{\"action\":\"realtimeData\",\"isMonitorRealtimeAction\":true,\"context\":\"" + realtimeContext + "\"}");
		assertEquals("realtimeData", next(portal).getString("action", ""));
		
		// Opening the synthetic monitoring socket alone makes the controller send
		// startSyntheticMonitoringProxy to the named agent; steps then travel under that context,
		// and the answers come back to this socket.
		final TestWebSocket synthetic = TestWebSocket.open("/PortalApi?userId=10&isOutboundSyntheticMonitoring=true",
				"authToken", AgentControllerTestServer.AUTH_TOKEN, "syntheticMonitoringUniqueAgentId", "MA_10_Proxy001");
		final JsonObject start = next(agent);
		assertEquals("startSyntheticMonitoringProxy", start.getString("action", ""));
		final String syntheticContext = start.getString("context", "");
		synthetic.send("{\"action\":\"step\",\"isOutboundSyntheticMonitoring\":true,\"syntheticMonitoringUniqueAgentId\":\"MA_10_Proxy001\"}");
		assertEquals(syntheticContext, next(agent).getString("context", ""));
		agent.send("{\"action\":\"stepDone\",\"isOutboundSyntheticMonitoring\":true,\"context\":\"" + syntheticContext + "\"}");
		assertEquals("stepDone", next(synthetic).getString("action", ""));
		
		// Here the token is in the query and the agent is unknown: the socket still opens, and its
		// first message confirms the connection with isError true.
		final JsonObject unknown = next(TestWebSocket.open("/PortalApi?authToken=" + AgentControllerTestServer.AUTH_TOKEN
				+ "&userId=10&isOutboundSyntheticMonitoring=true", "syntheticMonitoringUniqueAgentId", "MA_10_Absent01"));
		assertEquals("connectionConfirmed", unknown.getString("action", ""));
		assertTrue(unknown.getBoolean("isError", false));
	}
	
	@Test
	void deletionAndReplicationDisconnectAgents() throws Exception
	{
		final TestWebSocket portal = portal(11);
		replicate(portal, row(1101, 11, "outbound", "MA_11_Delete01"), row(1102, 11, "outbound", "MA_11_Delete02"));
		final TestWebSocket deleted = agent(portal, "MA_11_Delete01");
		final TestWebSocket dropped = agent(portal, "MA_11_Delete02");
		// Deleting agent 1101 closes that agent's socket, and replicating no rows then deletes
		// 1102 and closes the other socket.
		assertFalse(ask(portal, "{\"action\":\"deleteReplicatedMeasuringAgent\",\"agentId\":1101}").getBoolean("isError", true));
		assertTrue(deleted.next(5).startsWith("CLOSED"));
		assertEquals("[1102]", replicatedAgentIds(portal, 11).toString());
		assertEquals(1, replicate(portal).getInt("numDeletedMeasuringAgents", -1));
		assertTrue(dropped.next(5).startsWith("CLOSED"));
	}
	
	@Test
	void closedPortalStopsItsMonitoringOnTheAgent() throws Exception
	{
		final TestWebSocket portal = portal(12);
		replicate(portal, row(1201, 12, "outbound", "MA_12_Close001"));
		final TestWebSocket agent = agent(portal, "MA_12_Close001");
		portal.send("{\"action\":\"startTestjobStatesMonitoring\",\"uniqueAgentId\":\"MA_12_Close001\",\"remoteTestjobId\":4}");
		final String context = next(agent).getString("context", "");
		portal.send("{\"action\":\"startMonitorRealtimeProxy\",\"uniqueAgentId\":\"MA_12_Close001\",\"remoteTestjobId\":4}");
		next(agent);
		// Closing the portal makes the controller stop, on the agent, both monitorings that the
		// portal started: the testjob states first, under the context of their start, then the
		// realtime proxy.
		portal.webSocket.sendClose(1000, "").get();
		final JsonObject stopStates = next(agent);
		assertEquals("stopTestjobStatesMonitoring", stopStates.getString("action", ""));
		assertEquals(context, stopStates.getString("context", ""));
		assertEquals("stopMonitorRealtimeProxy", next(agent).getString("action", ""));
	}
	
	@Test
	void wrongAuthTokenRefusedAfterDelayAndRepeatedRefusalsBlockTheAddress() throws Exception
	{
		final TestWebSocket portal = portal(13);
		replicate(portal, row(1301, 13, "outbound", "MA_13_Keep0001"));
		// four at once from an address of its own: the fourth passes the limit of 3; the action
		// each sends during the delay is never run
		final long start = System.currentTimeMillis();
		// Together the four take at least 5 s, so each refusal comes only after a delay.
		final List<CompletableFuture<Boolean>> refusals = new ArrayList<>();
		for (int x = 0; x < 4; x++)
		{
			refusals.add(CompletableFuture.supplyAsync(() -> refused("127.0.0.52", "{\"action\":\"deleteReplicatedMeasuringAgent\",\"agentId\":1301}",
					"/PortalApi?authToken=wrong")));
		}
		for (CompletableFuture<Boolean> refusal : refusals)
		{
			assertTrue(refusal.get());
		}
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals("[1301]", replicatedAgentIds(portal, 13).toString());
		// The address is now blocked, and even the right token gets no bytes back before the close
		// or reset.
		assertEquals("", answerUntilClosed("127.0.0.52", null, "/PortalApi?authToken=" + AgentControllerTestServer.AUTH_TOKEN));
	}
	
	private static TestWebSocket portal(long userId) throws Exception
	{
		// Portal sockets carry the token and the user id in the query.
		return TestWebSocket.open("/PortalApi?authToken=" + AgentControllerTestServer.AUTH_TOKEN + "&userId=" + userId);
	}
	
	/**
	 * Connects a measuring agent of product version 4.5.13 and waits until the portal sees it.
	 */
	private static TestWebSocket agent(TestWebSocket portal, String uniqueAgentId, String... headers) throws Exception
	{
		// uniqueAgentId and productVersion come first, followed by the caller's extra name and
		// value pairs.
		final String[] allHeaders = new String[headers.length + 4];
		System.arraycopy(new String[] {"uniqueAgentId", uniqueAgentId, "productVersion", "4.5.13"}, 0, allHeaders, 0, 4);
		System.arraycopy(headers, 0, allHeaders, 4, headers.length);
		final TestWebSocket agent = TestWebSocket.open("/AgentApi", allHeaders);
		// Up to 50 polls 100 ms apart; isError defaults to true, so only an explicit false counts
		// as connected.
		for (int x = 0; x < 50; x++)
		{
			if (!ask(portal, "{\"action\":\"getMeasuringAgentConnectionInfo\",\"uniqueAgentId\":\"" + uniqueAgentId + "\"}").getBoolean("isError", true))
			{
				return agent;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("Agent " + uniqueAgentId + " not connected");
	}
	
	private static JsonObject row(long agentId, long ownerUserId, String connectionType, String uniqueAgentId)
	{
		// agentActive is always true, and agentHost and agentPort are left out.
		return new JsonObject().add("agentId", agentId).add("ownerUserId", ownerUserId).add("agentActive", true)
				.add("agentDescription", "Agent " + agentId).add("connectionType", connectionType).add("uniqueAgentId", uniqueAgentId);
	}
	
	/**
	 * With no rows, the empty array removes all of the user's replicated agents, which
	 * deletionAndReplicationDisconnectAgents relies on.
	 */
	private static JsonObject replicate(TestWebSocket portal, JsonObject... rows) throws Exception
	{
		final JsonArray array = new JsonArray();
		for (JsonObject r : rows)
		{
			array.add(r);
		}
		return ask(portal, new JsonObject().add("action", "receiveReplicatedMeasuringAgentsOfUser").add("measuringAgentsArray", array).toString());
	}
	
	private static List<Long> replicatedAgentIds(TestWebSocket portal, long ownerUserId) throws Exception
	{
		final List<Long> ids = new ArrayList<>();
		// The list covers all users, so rows are filtered by owner, and the ids keep the server's
		// order.
		for (JsonValue agent : ask(portal, "{\"action\":\"getAllReplicatedMeasuringAgents\"}").get("replicatedMeasuringAgentsArray").asArray())
		{
			if (agent.asObject().getLong("ownerUserId", -1) == ownerUserId)
			{
				ids.add(agent.asObject().getLong("agentId", -1));
			}
		}
		return ids;
	}
	
	private static JsonObject ask(TestWebSocket webSocket, String message) throws Exception
	{
		webSocket.send(message);
		return next(webSocket);
	}
	
	private static JsonObject next(TestWebSocket webSocket) throws Exception
	{
		// Waits 5 s; the null returned on a timeout fails the assertion.
		final String message = webSocket.next(5);
		assertNotNull(message);
		return Json.parse(message).asObject();
	}
	
	/**
	 * True when the server upgrades the connection and then closes it without a frame.
	 */
	private static boolean refused(String localAddress, String frame, String pathAndQuery, String... headers)
	{
		try
		{
			final String answer = answerUntilClosed(localAddress, frame, pathAndQuery, headers);
			// A 101 status and a reply that ends with the blank line after its headers mean the
			// server upgraded the connection and then sent nothing more before closing.
			return answer.startsWith("HTTP/1.1 101 ") && answer.endsWith("\r\n\r\n");
		}
		catch (IOException ie)
		{
			// An IOException that escapes answerUntilClosed, such as the 20 s read timeout, counts
			// as not refused.
			return false;
		}
	}
	
	/**
	 * Asks for a WebSocket upgrade from the given local address, sends the text frame (if any, under
	 * 126 bytes, with a zero mask) at once, and reads until the server closes or resets the
	 * connection.
	 */
	private static String answerUntilClosed(String localAddress, String frame, String pathAndQuery, String... headers) throws IOException
	{
		final StringBuilder request = new StringBuilder("GET " + pathAndQuery + " HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\n"
				+ "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n");
		for (int x = 0; x < headers.length; x += 2)
		{
			request.append(headers[x]).append(": ").append(headers[x + 1]).append("\r\n");
		}
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Binding the local end to the given loopback address makes the request come from that
		// address; local port 0 picks any free port.
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 80, InetAddress.getByName(localAddress), 0))
		{
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
			if (frame != null)
			{
				// 0x81 marks a final text frame. The second byte sets the mask bit together with a
				// 7-bit length, which is why a frame must be under 126 bytes, and the zero mask
				// leaves the payload bytes as they are sent.
				socket.getOutputStream().write(new byte[] {(byte)0x81, (byte)(0x80 | frame.length()), 0, 0, 0, 0});
				socket.getOutputStream().write(frame.getBytes(StandardCharsets.US_ASCII));
			}
			// Reads until the server closes; otherwise the 20 s read timeout ends the wait.
			socket.getInputStream().transferTo(answer);
		}
		catch (SocketException se)
		{
			// reset by the server
		}
		// ISO-8859-1 maps every byte to one character, so any bytes read so far, including those
		// read before a reset, turn into a string.
		return answer.toString(StandardCharsets.ISO_8859_1);
	}
}
