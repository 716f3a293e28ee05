/*
 * Holds the state that the server, worker and service threads share: properties, session maps, key
 * pair, blacklist thread, SQL pools by nickname and statistics. Socket checks combine the
 * blacklist with the per-address count in the shared connection list, while request checks use the
 * blacklist alone. Session creation signs an id with the server key pair, then registers the
 * session in the map and the request header. The three CPU and GC sample buffers are static, so
 * every server in one JVM shares them. The server constructor sets the blacklist thread and the
 * SQL pools after the context exists.
 */
package com.belrora.qahttpd;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared context of all server threads: properties, sessions, security, SQL pools and statistics.
 */
public class QAHTTPdContext {

    private static final HTTPdStatisticIntSampleBuffer osCpuLoadStatistic = new HTTPdStatisticIntSampleBuffer();
    private static final HTTPdStatisticIntSampleBuffer jvmProcessCpuLoadStatistic = new HTTPdStatisticIntSampleBuffer();
    private static final HTTPdStatisticIntSampleBuffer numGcRunsStatistic = new HTTPdStatisticIntSampleBuffer();

    private final QAHTTPdProperties httpdProperties;
    private final HTTPdConnectionList connectionList;
    private final HTTPdKeyPair httpdKeyPair = new HTTPdKeyPair();
    private final HTTPdHashMap hashMap = new HTTPdHashMap();
    private final HTTPdAuthenticatedSessionMap authenticatedSessionMap = new HTTPdAuthenticatedSessionMap();
    private final HTTPdAnonymousSessionMap anonymousSessionMap = new HTTPdAnonymousSessionMap();
    private final HTTPdInternalStatisticStatusCodeMap httpStatusCodeStatistic = new HTTPdInternalStatisticStatusCodeMap();
    /**
     * Returned as is by getAllOsCpuLoadMeasuringSubscribers, so callers add to this list directly.
     */
    private final ArrayList<HTTPdOsCpuLoadMeasuringInterface> osCpuLoadMeasuringSubscribers = new ArrayList<>();
    /**
     * Filled by the server constructor through addSQLConnectionPool and looked up by nickname
     * afterwards.
     */
    private final HashMap<String, HTTPdSQLConnectionPool> sqlConnectionPoolMap = new HashMap<>();
    /**
     * Atomic because many worker threads add to it at once.
     */
    private final AtomicLong totalBytesReceived = new AtomicLong();
    /**
     * Null until the server constructor calls setIpBlacklistThread; the report and verify methods
     * dereference it.
     */
    private HTTPdIpBlacklistThread ipBlacklistThread;

    QAHTTPdContext(QAHTTPdProperties httpdProperties, HTTPdConnectionList connectionList) {
        this.httpdProperties = httpdProperties;
        this.connectionList = connectionList;
    }

    void setIpBlacklistThread(HTTPdIpBlacklistThread ipBlacklistThread) {
        this.ipBlacklistThread = ipBlacklistThread;
    }

    /**
     * HashMap put, so a second pool with the same nickname replaces the first.
     */
    void addSQLConnectionPool(String nickname, HTTPdSQLConnectionPool connectionPool) {
        sqlConnectionPoolMap.put(nickname, connectionPool);
    }

    public QAHTTPdProperties getProperties() {
        return httpdProperties;
    }

    public HTTPdLogAdapterInterface getLogAdapter() {
        return httpdProperties.getLogAdapter();
    }

    public HTTPdHashMap getHashMap() {
        return hashMap;
    }

    public HTTPdKeyPair getHttpdKeyPair() {
        return httpdKeyPair;
    }

    public HTTPdAuthenticatedSessionMap getAuthenticatedSessionMap() {
        return authenticatedSessionMap;
    }

    public HTTPdAnonymousSessionMap getAnonymousSessionMap() {
        return anonymousSessionMap;
    }

    public HTTPdIpBlacklistThread getIpBlacklistThread() {
        return ipBlacklistThread;
    }

    public HTTPdInternalStatisticStatusCodeMap getHttpStatusCodeStatistic() {
        return httpStatusCodeStatistic;
    }

    public static HTTPdStatisticIntSampleBuffer getOsCpuLoadStatistic() {
        return osCpuLoadStatistic;
    }

    public static HTTPdStatisticIntSampleBuffer getJvmProcessCpuLoadStatistic() {
        return jvmProcessCpuLoadStatistic;
    }

    public static HTTPdStatisticIntSampleBuffer getNumGcRunsStatistic() {
        return numGcRunsStatistic;
    }

    public List<HTTPdOsCpuLoadMeasuringInterface> getAllOsCpuLoadMeasuringSubscribers() {
        return osCpuLoadMeasuringSubscribers;
    }

    public void addToTotalBytesReceived(long bytes) {
        totalBytesReceived.addAndGet(bytes);
    }

    /**
     * A new session, signed with the server's key pair, for the client of the request. It is
     * valid once added with addNewAuthenticatedSession.
     */
    public HTTPdAuthenticatedSession createNewAuthenticatedSession(HTTPdRequest request) {
        // Each call builds a fresh id generator from the shared key pair and binds the session to
        // the client's remote address and User-Agent.
        return new HTTPdAuthenticatedSession(new HTTPdSecureSessionIdGenerator(httpdKeyPair), request.getRemoteAddress(), request.getRequestHeader().getUserAgent());
    }

    /**
     * Adds the session to the session map; the response to the request sets its cookie.
     */
    public void addNewAuthenticatedSession(HTTPdAuthenticatedSession authenticatedSession, HTTPdRequest request) {
        // The session goes into the shared map first, then the signed id is handed to the request
        // header along with the session.
        authenticatedSessionMap.addNewSession(authenticatedSession);
        request.getRequestHeader().setAuthenticatedSession(authenticatedSession, authenticatedSession.getSignedSessionId());
        getLogAdapter().message(HTTPdLogAdapterInterface.LOG_INFO, "New authenticated session created for " + request.getRemoteAddress());
    }

    /**
     * Removes the session; its WebSocket connections are closed.
     */
    public void removeAuthenticatedSession(HTTPdAuthenticatedSession authenticatedSession) {
        authenticatedSessionMap.removeSession(authenticatedSession);
    }

    public void reportAnonymousFormSubmit(String remoteAddress) {
        ipBlacklistThread.reportAnonymousFormSubmit(remoteAddress);
    }

    public void reportFailedAuthenticationAttempt(String remoteAddress, String logEntry) {
        // An empty logEntry gives "Failed authentication attempt from <address>"; any other entry
        // is appended after ": ". A null logEntry throws a NullPointerException on isEmpty.
        getLogAdapter().message(HTTPdLogAdapterInterface.LOG_WARN, "Failed authentication attempt from " + remoteAddress + (logEntry.isEmpty() ? "" : ": " + logEntry));
        ipBlacklistThread.reportFailedAuthenticationAttempt(remoteAddress);
    }

    /**
     * @return false if the remote address is blocked
     */
    public boolean verifyNewHttpRequest(String remoteAddress) {
        return !ipBlacklistThread.isBlocked(remoteAddress);
    }

    /**
     * Refuses, and closes, the socket of a blocked remote address or of one that has too many
     * open connections.
     */
    public boolean verifySocketAccept(Socket s) {
        String remoteAddress = s.getInetAddress().getHostAddress();
        // The count check uses >=, so with the default limit of 180 an address with 179 open
        // connections is accepted and one with 180 is refused.
        if (ipBlacklistThread.isBlocked(remoteAddress) || connectionList.getConnectionsOfIpCount(remoteAddress) >= httpdProperties.getSecurityMaxConnectionsPerIpLimit()) {
            getLogAdapter().message(HTTPdLogAdapterInterface.LOG_WARN, "Connection from " + remoteAddress + " refused");
            // The socket is already closed when false is returned, so the caller must not use it
            // afterwards.
            try {
                s.close();
            } catch (IOException ie) {
                // nothing to do
            }
            return false;
        }
        return true;
    }

    public Connection getSQLConnectionFromPool(String nickname) throws SQLException {
        // An unknown nickname throws SQLException instead of returning null.
        HTTPdSQLConnectionPool connectionPool = sqlConnectionPoolMap.get(nickname);
        if (connectionPool == null) {
            throw new SQLException("No SQL connection pool " + nickname);
        }
        return connectionPool.getConnection();
    }

    /**
     * Hands a connection back to its pool; a null connection is ignored.
     */
    public void returnSQLConnectionToPool(String nickname, Connection connection) {
        // An unknown nickname is ignored, so the connection is handed to no pool.
        HTTPdSQLConnectionPool connectionPool = sqlConnectionPoolMap.get(nickname);
        if (connectionPool != null) {
            connectionPool.returnConnection(connection);
        }
    }

}
