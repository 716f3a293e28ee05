/*
 * Represents one live web socket connection from a measuring agent, pairing its identity, reported
 * properties and remote address with the queues used to send it JSON messages. The outbound queue
 * and the socket's handler thread are supplied by the caller, while per-client queues are
 * registered under random ids in a map guarded by its own monitor. abortConnection ends the
 * connection by sending a close frame and interrupting that thread. The static comparator orders
 * connections by connect time, and toJsonObject reports the state of the connection for
 * monitoring.
 */
package com.galnemex.agentcontroller.product;

import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.galnemex.agentcontroller.internal.ServerContext;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Class MeasuringAgentConnection
 */
public class MeasuringAgentConnection {
  private final String uniqueAgentId;
  private final String measuringAgentProductVersion;
  private final ConnectedMeasuringAgentProperties measuringAgentProperties;
  private final long agentConnectionId;
  private final long connectTimestamp;
  private final String remoteIpAddress;
  private final HTTPdWebSocketContext webSocketContext;
  private final Thread webSocketOpenThread;
  private final LinkedBlockingDeque<JsonObject> jsonOutputQueue;
  /**
   * Starts at -1 and stays there until updateLastReceivedWebSocketTimestamp is first called;
   * volatile so a value written by the receiving thread is visible to monitoring threads without
   * locking.
   */
  private volatile long lastReceivedWebSocketTimestamp;
  /**
   * Maps a random queue id to the queue of the client waiting on replies; every access locks on
   * this map itself.
   */
  private final HashMap<String, LinkedBlockingDeque<JsonObject>> clientOutputQueueMap;

  public static class ConnectTimestampComparator implements Comparator<MeasuringAgentConnection>
  {
    @Override
    public int compare(MeasuringAgentConnection o1, MeasuringAgentConnection o2)
    {
      // Ascending order, so after sorting the oldest connection is first and the newest is last.
      return Long.compare(o1.connectTimestamp, o2.connectTimestamp);
    }
  }

  public MeasuringAgentConnection(ServerContext serverContext,
                                  String uniqueAgentId,
                                  String measuringAgentProductVersion,
                                  ConnectedMeasuringAgentProperties measuringAgentProperties,
                                  long agentConnectionId,
                                  HTTPdWebSocketContext webSocketContext,
                                  Thread webSocketOpenThread,
                                  LinkedBlockingDeque<JsonObject> jsonOutputQueue) {
    this.lastReceivedWebSocketTimestamp = -1L;
    this.clientOutputQueueMap = new HashMap<String, LinkedBlockingDeque<JsonObject>>();  // synchronized!

    this.uniqueAgentId = uniqueAgentId;
    this.measuringAgentProductVersion = measuringAgentProductVersion;
    this.measuringAgentProperties = measuringAgentProperties;
    this.agentConnectionId = agentConnectionId;
    // Connect time is taken at construction in epoch milliseconds, not from the web socket.
    this.connectTimestamp = System.currentTimeMillis();
    // The remote address is captured once here and later compared to detect the same agent id
    // connecting from a different address.
    this.remoteIpAddress = webSocketContext.getConnection().getRemoteAddress();
    this.webSocketContext = webSocketContext;
    this.webSocketOpenThread = webSocketOpenThread;
    this.jsonOutputQueue = jsonOutputQueue;
  }

  /**
   Getters
   */
  public String getUniqueAgentId() {
    return this.uniqueAgentId;
  }

  public String getMeasuringAgentProductVersion() {
    return this.measuringAgentProductVersion;
  }

  public ConnectedMeasuringAgentProperties getMeasuringAgentProperties() {
    return this.measuringAgentProperties;
  }

  public long getAgentConnectionId() {
    return this.agentConnectionId;
  }

  public long getConnectTimestamp() {
    return this.connectTimestamp;
  }

  public String getRemoteIpAddress() {
    return this.remoteIpAddress;
  }

  public HTTPdWebSocketContext getWebSocketContext() {
    return this.webSocketContext;
  }

  public LinkedBlockingDeque<JsonObject> getJsonOutputQueue() {
    return this.jsonOutputQueue;
  }

  public long getLastReceivedWebSocketTimestamp() {
    return this.lastReceivedWebSocketTimestamp;
  }

  public void updateLastReceivedWebSocketTimestamp() {
    this.lastReceivedWebSocketTimestamp = System.currentTimeMillis();
  }

  /**
   Sends a close frame and always interrupts the web socket thread
   */
  public void abortConnection() {
    try {
      // An IOException while sending the close frame is ignored because the interrupt below still
      // forces the handler thread to stop.
      this.webSocketContext.sendCloseFrame();
    } catch (IOException ignore) {
    } finally {
      // Runs in finally so the thread is interrupted even when sending fails or throws an
      // unchecked exception.
      this.webSocketOpenThread.interrupt();
    }
  }

  public void addClientOutputQueue(String queueRandomId, LinkedBlockingDeque<JsonObject> clientOutputQueue) {
    synchronized(this.clientOutputQueueMap) {
      this.clientOutputQueueMap.put(queueRandomId, clientOutputQueue);
    }
  }

  public LinkedBlockingDeque<JsonObject> getClientOutputQueue(String queueRandomId) {
    synchronized(this.clientOutputQueueMap) {
      return this.clientOutputQueueMap.get(queueRandomId);
    }
  }

  public void removeClientOutputQueue(String queueRandomId)
  {
    synchronized(this.clientOutputQueueMap) {
      this.clientOutputQueueMap.remove(queueRandomId);
    }
  }

  public void removeAllClientOutputQueues() {
    synchronized(this.clientOutputQueueMap) {
      // Called when the connection is removed from the connection map, dropping every client
      // registration at once.
      this.clientOutputQueueMap.clear();
    }
  }

  public JsonObject toJsonObject() {
    JsonObject o = new JsonObject();

    o.add("uniqueAgentId", this.uniqueAgentId);
    o.add("measuringAgentProductVersion", this.measuringAgentProductVersion);
    o.add("agentConnectionId", this.agentConnectionId);
    o.add("connectTimestamp", this.connectTimestamp);
    o.add("remoteIpAddress", this.remoteIpAddress);
    o.add("lastReceivedWebSocketTimestamp", this.lastReceivedWebSocketTimestamp);
    // Reports the number of messages still waiting in the outbound queue; the deque's size needs
    // no external lock.
    o.add("requestQueueLength", this.jsonOutputQueue.size());
    synchronized(this.clientOutputQueueMap)
    {
      // Read under the map lock so the size is consistent with concurrent add and remove calls.
      o.add("numClientQueues", this.clientOutputQueueMap.size());
    }
    o.add("measuringAgentProperties", this.measuringAgentProperties.toJsonObject());

    return o;
  }
}
