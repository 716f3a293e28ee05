/*
 * Keeps a process-wide registry, keyed by unique agent id, of all open measuring agent
 * connections, with a list per id because one agent may hold several connections. Every read and
 * write locks on the single static map, so the lists themselves need no other guard. New
 * connections are appended only when all existing connections for that id share its remote
 * address. Lookups return the newest connection, and removal, client queue cleanup, forced
 * disconnect, database-backed filtering of a user's agents and a JSON dump all walk the same map.
 */
package com.galnemex.agentcontroller.product;

import com.galnemex.agentcontroller.agentapi.MeasuringAgentConnectException;
import com.galnemex.agentcontroller.db.UserMeasuringAgent;
import com.galnemex.agentcontroller.db.autogen.UserMeasuringAgentTable;
import com.galnemex.agentcontroller.internal.ServerContext;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * MeasuringAgentConnectionMap
 */
public class MeasuringAgentConnectionMap {
  /**
   * Lists are never removed from the map, so an id may remain as a key with an empty list after
   * its last connection is removed.
   */
  private static final HashMap<String, ArrayList<MeasuringAgentConnection>> agentConnectionsMap;  // new connection added at end of list, synchronized()

  static
  {
    agentConnectionsMap = new HashMap<String, ArrayList<MeasuringAgentConnection>>();
  }

  /**
   private constructor, no instances allowed
   */
  private MeasuringAgentConnectionMap() {
  }

  /**
   Throws if the agent is already connected from another remote IP address
   */
  public static void addMeasuringAgentConnection(MeasuringAgentConnection newMeasuringAgentConnection) throws MeasuringAgentConnectException {
    synchronized(agentConnectionsMap) {
      // The first connection for an id creates its list without any address check.
      if (!agentConnectionsMap.containsKey(newMeasuringAgentConnection.getUniqueAgentId())) {
        ArrayList<MeasuringAgentConnection>measuringAgentConnectionList = new ArrayList<>();
        measuringAgentConnectionList.add(newMeasuringAgentConnection);
        agentConnectionsMap.put(newMeasuringAgentConnection.getUniqueAgentId(), measuringAgentConnectionList);
      } else {
        ArrayList<MeasuringAgentConnection>measuringAgentConnectionList = agentConnectionsMap.get(newMeasuringAgentConnection.getUniqueAgentId());
        for (MeasuringAgentConnection oldMeasuringAgentConnection : measuringAgentConnectionList) {
          if (oldMeasuringAgentConnection.getRemoteIpAddress().compareTo(newMeasuringAgentConnection.getRemoteIpAddress()) != 0) {
            throw new MeasuringAgentConnectException("Connection IP conflict with Measuring Agent Unique ID " +
                newMeasuringAgentConnection.getUniqueAgentId() + " . Connected remote IP address = " +
                oldMeasuringAgentConnection.getRemoteIpAddress() + ", conflicting remote IP address = " +
                newMeasuringAgentConnection.getRemoteIpAddress());
          }
        }
        measuringAgentConnectionList.add(newMeasuringAgentConnection);
      }
    }
  }

  public static boolean removeMeasuringAgentConnection(long agentConnectionId) {
    boolean connectionRemoved = false;
    synchronized(agentConnectionsMap) {
      for (String uniqueAgentId : agentConnectionsMap.keySet()) {
        ArrayList<MeasuringAgentConnection> measuringAgentConnectionList = agentConnectionsMap.get(uniqueAgentId);
        for (MeasuringAgentConnection connection : measuringAgentConnectionList) {
          if (connection.getAgentConnectionId() != agentConnectionId) {
            continue;
          }
          // Client queues are cleared before removal so clients waiting on this connection are no
          // longer reachable through it.
          connection.removeAllClientOutputQueues();
          connectionRemoved = measuringAgentConnectionList.remove(connection);
          // Breaking right after the removal matters: continuing the for-each over a list just
          // modified would throw ConcurrentModificationException.
          if(connectionRemoved) {
            break;
          }
        }
        if (connectionRemoved) {
          break;
        }
      }
    }

    // False when no connection in any list has the given connection id.
    return connectionRemoved;
  }

  /**
   Returns the most recent connection of the agent, or null
  */
  public static MeasuringAgentConnection getMeasuringAgentConnection(String uniqueAgentId) {
    synchronized(agentConnectionsMap) {
      ArrayList<MeasuringAgentConnection> measuringAgentConnectionsList = agentConnectionsMap.get(uniqueAgentId);
      if (measuringAgentConnectionsList == null) {
        return null;
      }
      // Covers ids whose connections were all removed, since their key stays in the map.
      if (measuringAgentConnectionsList.size() == 0) {
        return null;
      }
      // Sorts the stored list in place; because List.sort is stable, connections with equal
      // timestamps keep insertion order, so the last one added still ends up last.
      measuringAgentConnectionsList.sort(new MeasuringAgentConnection.ConnectTimestampComparator());

      return measuringAgentConnectionsList.get(measuringAgentConnectionsList.size() - 1);
    }
  }

  public static void removeClientOutputQueueFromAllConnections(String jsonOutputQueueRandomId) {
    synchronized(agentConnectionsMap) {
      for (ArrayList<MeasuringAgentConnection> connectionList : agentConnectionsMap.values()) {
        for (MeasuringAgentConnection measuringAgentConnection : connectionList) {
          measuringAgentConnection.removeClientOutputQueue(jsonOutputQueueRandomId);
        }
      }
    }
  }

  /**
   * Aborts every connection of the agent but leaves them in the map; each stays listed until
   * removeMeasuringAgentConnection is called for its id.
   */
  public static void disconnectMeasuringAgent(String uniqueAgentId) {
    synchronized(agentConnectionsMap) {
      ArrayList<MeasuringAgentConnection> measuringAgentConnectionsList = agentConnectionsMap.get(uniqueAgentId);
      if (measuringAgentConnectionsList != null) {
        for (MeasuringAgentConnection measuringAgentConnection : measuringAgentConnectionsList) {
          measuringAgentConnection.abortConnection();
        }
      }
    }
  }

  public static Set<String> getAllConnectedMeasuringAgentsUniqueAgentIds() {
    HashSet<String> resultSet = new HashSet<>();
    synchronized(agentConnectionsMap) {
      for (ArrayList<MeasuringAgentConnection> measuringAgentConnectionList : agentConnectionsMap.values()) {
        for (MeasuringAgentConnection measuringAgentConnection : measuringAgentConnectionList) {
          // Ids are taken from connection objects, so keys whose lists are empty do not appear in
          // the result.
          resultSet.add(measuringAgentConnection.getUniqueAgentId());
        }
      }
    }

    return resultSet;
  }

  public static Set<Long> getConnectedMeasuringAgentsIdsOfUser(ServerContext serverContext, long userId) throws SQLException {
    // The connected ids are snapshotted first, so the database query below runs without holding
    // the map lock.
    Set<String> allConnectedUniqueAgentIdsSet = MeasuringAgentConnectionMap.getAllConnectedMeasuringAgentsUniqueAgentIds();
    HashSet<Long> resultSet = new HashSet<>();
    for (UserMeasuringAgentTable.Data userMeasuringAgent :
        UserMeasuringAgent.getAllOutboundAgentsOfOwnerUserId(serverContext.getHttpdContext(), userId)) {
      // Returns the database agent ids, not unique agent ids, of the user's outbound agents that
      // currently have at least one connection.
      if (allConnectedUniqueAgentIdsSet.contains(userMeasuringAgent.uniqueAgentId)) {
        resultSet.add(userMeasuringAgent.agentId);
      }
    }

    return resultSet;
  }

  public static JsonObject toJsonObject() {
    JsonObject o = new JsonObject();
    JsonArray measuringAgentConnectionsMapArray = new JsonArray();
    synchronized(agentConnectionsMap) {
      ArrayList<String> uniqueAgentIdsList = new ArrayList<>(agentConnectionsMap.keySet());
      // Keys are sorted so the JSON output has a stable order; each connection list is then sorted
      // oldest first in place.
      Collections.sort(uniqueAgentIdsList);
      for (String uniqueAgentId : uniqueAgentIdsList) {
        JsonObject oo = new JsonObject();
        oo.add("uniqueAgentId", uniqueAgentId);

        ArrayList<MeasuringAgentConnection> measuringAgentConnectionList = agentConnectionsMap.get(uniqueAgentId);
        measuringAgentConnectionList.sort(new MeasuringAgentConnection.ConnectTimestampComparator());

        JsonArray measuringAgentConnectionsArray = new JsonArray();
        for (MeasuringAgentConnection measuringAgentConnection : measuringAgentConnectionList) {
          measuringAgentConnectionsArray.add(measuringAgentConnection.toJsonObject());
        }

        oo.add("measuringAgentConnectionsArray", measuringAgentConnectionsArray);
        measuringAgentConnectionsMapArray.add(oo);
      }

      o.add("measuringAgentConnectionsMapArray", measuringAgentConnectionsMapArray);
    }

    return o;
  }
}
