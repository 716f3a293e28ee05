package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * A manager for open connections.
 * <p>
 * Each connection between a browser session and the HTTPd server is registered in this manager and
 * the statistics are updated as needed.
 */
public class HTTPdConnectionList {

    private ArrayList<HTTPdConnection> connectionList;
    /**
     * There is one counter per remote address. An entry exists only while at least one connection
     * from that address is open.
     */
    private HashMap<String, ConnectionCounter> connectionCounterMap;

    /**
     * The fields are volatile, but every update happens under the connectionList lock.
     */
    private class ConnectionCounter {
        volatile int value;
        volatile long timeStamp;
    }

    public HTTPdConnectionList() {
        super();
        connectionList = new ArrayList<> ();
        connectionCounterMap = new HashMap<> ();
    }

    /**
     * Add a new connection to the list of open connections and update statistics.
     * @param connection the connection object
     */
    public void addConnection(HTTPdConnection connection) {
        // connectionList also guards connectionCounterMap, so the per-IP counts always match the
        // list.
        synchronized(connectionList) {
            connectionList.add(connection);
            ConnectionCounter connectionCounter = connectionCounterMap.get(connection.getRemoteAddress());
            if (connectionCounter == null) {
                connectionCounter = new ConnectionCounter();
                connectionCounter.value = 1;
                // The timestamp is set only when the entry is created, so it marks the oldest of
                // the current connections from that address.
                connectionCounter.timeStamp = System.currentTimeMillis();
                connectionCounterMap.put(connection.getRemoteAddress(), connectionCounter);
            } else {
                connectionCounter.value++;
            }
        }
    }

    /**
     * Remove a connection from the list of open connections and update statistics.
     * @param connection the connection object
     */
    public void removeConnection(HTTPdConnection connection) {
        synchronized(connectionList) {
            ConnectionCounter connectionCounter = connectionCounterMap.get(connection.getRemoteAddress());
            // Precondition: the connection was added before. An address with no counter causes a
            // NullPointerException here.
            connectionCounter.value--;
            // The entry is dropped at zero, so the connected-since time restarts with the next
            // connection from that address.
            if (connectionCounter.value == 0) {
                connectionCounterMap.remove(connection.getRemoteAddress());
            }
            if (!connectionList.remove(connection)){
                throw new RuntimeException("Internal Error: Connection already removed from list");
            }
        }
    }

    /**
     * Return the total size of connection list.
     * @return the list size
     */
    public int getConnectionsCount() {
        synchronized(connectionList) {
            return connectionList.size();
        }
    }

    /**
     * Return an array of all connection objects.
     * @return the array
     */
    public HTTPdConnection[] getConnections() {
        synchronized(connectionList) {
            // This returns a copy; later additions and removals are not reflected in it.
            return connectionList.toArray(new HTTPdConnection[0]);
        }
    }

    /**
     * Return the size of connection list for a single IP address.
     *
     * @param clientIpAddress the client IP address
     * @return the number of open connections
     */
    public int getConnectionsOfIpCount(String clientIpAddress) {
        synchronized(connectionList) {
            ConnectionCounter connectionCounter = connectionCounterMap.get(clientIpAddress);
            if (connectionCounter == null) {
                return 0;
            } else {
                return connectionCounter.value;
            }
        }
    }

    /**
     * Return a map with IP addresses of clients and number of open connections of each client.
     * @return the map
     */
    public HashMap<String, Integer> getConnectionsPerIpMap() {
        HashMap<String, Integer> resultMap = new HashMap<>();
        synchronized(connectionList) {
            String[] ipAddresses = connectionCounterMap.keySet().toArray(new String[0]);
            Arrays.sort(ipAddresses);
            for (String ipAddress : ipAddresses) {
                resultMap.put(new String(ipAddress), connectionCounterMap.get(ipAddress).value);
            }
        }
        return resultMap;
    }


    /**
     * Create a JsonObject from internal data of this object.
     *
     * @return the JsonObject
     */
    public JsonObject getConnectionsPerIpMapJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("objectTimeStamp", System.currentTimeMillis());
        JsonArray ipMapArray = new JsonArray();
        synchronized(connectionList) {
            String[] ipAddresses = connectionCounterMap.keySet().toArray(new String[0]);
            Arrays.sort(ipAddresses);
            for (String ipAddress : ipAddresses) {
                JsonObject mapEntryObject = new JsonObject();
                mapEntryObject.add("ipAddress", ipAddress);
                ConnectionCounter connectionCounter = connectionCounterMap.get(ipAddress);
                mapEntryObject.add("openConnections", connectionCounter.value);
                // This is the time in milliseconds since the first of this address's current
                // connections was opened.
                long sinceMillis = System.currentTimeMillis() - connectionCounter.timeStamp;
                String sinceTime = HTTPdUtils.formatIntervalMMSS(sinceMillis);
                mapEntryObject.add("connectedSinceTime", sinceTime);
                ipMapArray.add(mapEntryObject);
            }
        }
        jsonObject.add("connectionsPerIpList", ipMapArray);
        return jsonObject;
    }
}
