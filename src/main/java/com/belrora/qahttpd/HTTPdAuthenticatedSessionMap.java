package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * This is the list of all open authenticated sessions and is used in worker threads to map an sessionId identifier to an
 * instance of class {@link HTTPdAuthenticatedSession}.
 * <p>
 *     An instance of this class can be obtained with method {@link QAHTTPdContext#getAuthenticatedSessionMap()}.
 *
 */
public class HTTPdAuthenticatedSessionMap {

    // the key is the sessionIdRandom as hex string.
    private HashMap<String, HTTPdAuthenticatedSession> sessionMap;

    private CopyOnWriteArrayList<HTTPdAuthenticatedSessionMapListenerInterface> sessionListenerList;

    private HashMap<Long, HTTPdAuthenticatedSessionExecutedWebSocketProcesslet> executedWebSocketProcessletMap =
            new HashMap<>();

    HTTPdAuthenticatedSessionMap() {
        sessionMap = new HashMap<> ();
        sessionListenerList = new CopyOnWriteArrayList<>();
    }

    /**
     * Add a new authenticated session to the list.
     * @param newSession the new session object
     */
    void addNewSession(HTTPdAuthenticatedSession newSession) {
        // The key is the hex form of the random session id bytes, so the byte[] and String
        // overloads of getSession and removeSession address the same entry.
        String key = HTTPdUtils.bytesToHex(newSession.getSessionIdRandom());
        synchronized(sessionMap) {
            // The duplicate check and the put share one lock, so two threads cannot both insert
            // the same id. On a duplicate, the existing session stays and no listener is notified.
            if (sessionMap.containsKey(key)) {
                throw new IllegalArgumentException("Duplicated session id");
            }
            sessionMap.put(key, newSession);
        }

        // Listeners are called after the map lock is released. A listener that throws is printed
        // and skipped; it neither stops the others nor undoes the insertion.
        sessionListenerList.forEach(sessionListener -> {
            try {
                sessionListener.receiveNewAuthenticatedSessionCreated(newSession);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Internal method to get an session object from the map.
     * @param sessionIdRandom the session id
     * @return the session object or {@code null} if not exists
     */
    HTTPdAuthenticatedSession getSession(byte[] sessionIdRandom) {
        // The hex conversion runs before taking the lock, so the lock covers only the lookup.
        String key = HTTPdUtils.bytesToHex(sessionIdRandom);
        HTTPdAuthenticatedSession session;
        synchronized(sessionMap) {
            session = sessionMap.get(key);
        }
        return session;
    }

    /**
     * Get a session object by its session id.
     *
     * @param key the key
     * @return the session object or {@code null} if not exists
     */
    public HTTPdAuthenticatedSession getSession(String key)  {
        HTTPdAuthenticatedSession session;
        synchronized(sessionMap) {
            session = sessionMap.get(key);
        }
        return session;
    }

    /**
     * Create a list of existing authenticated sessions.
     * @param sessionStoreKey the session store key to identify your application
     * @return the list or empty list
     */
    public List<HTTPdAuthenticatedSession> getSessionsBySessionStoreKey(String sessionStoreKey) {
        ArrayList<HTTPdAuthenticatedSession> resultList = new ArrayList<>();
        synchronized(sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();
                // Sessions without the key are skipped. The result is a new list, so callers may
                // change it without touching the map; it is empty when nothing matches.
                if (authenticatedSession.hasKey(sessionStoreKey)) {
                    resultList.add(authenticatedSession);
                }
            }
        }
        return resultList;
    }

    /**
     * Create a list of existing authenticated sessions.
     * @param sessionStoreKey the session store key to identify your application
     * @param sessionStoreValue the value of the key
     * @return the list or empty list
     */
    public List<HTTPdAuthenticatedSession> getSessionsBySessionStoreKeyWithValue(
            String sessionStoreKey, Object sessionStoreValue) {
        ArrayList<HTTPdAuthenticatedSession> resultList = new ArrayList<>();
        synchronized(sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();
                // Same as getSessionsBySessionStoreKey, but a session must also hold the given
                // value for the key.
                if (authenticatedSession.hasKeyWithValue(sessionStoreKey, sessionStoreValue)) {
                    resultList.add(authenticatedSession);
                }
            }
        }
        return resultList;
    }

    /**
     * Remove an authenticated session from the list of open sessions.
     * <p>
     * This method removes the session from the map and closes all open WebSocket communication that use this
     * authenticated session.
     * @param session the session object
     * @return {@code true} on success and {@code false} if the session was not found
     */
    boolean removeSession(HTTPdAuthenticatedSession session) {
        String key = HTTPdUtils.bytesToHex(session.getSessionIdRandom());
        HTTPdAuthenticatedSession removedSession;
        synchronized(sessionMap) {
            // Only the map removal is locked. Closing WebSockets and calling listeners happen
            // afterwards, so they do not block other threads using the map.
            removedSession = sessionMap.remove(key);
        }

        // Only the caller that actually removed the entry terminates WebSockets and notifies
        // listeners, so concurrent removals of one session report it once.
        if (removedSession != null) {
            terminateAuthenticatedWebSocketProcesslets(removedSession);

            sessionListenerList.forEach(sessionListener -> {
                try {
                    sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
        return (removedSession != null);
    }

    /**
     * Remove an authenticated session from the list of open sessions.
     * <p>
     * This method removes the session from the map and closes all open WebSocket communication that use this
     * authenticated session.
     *
     * @param key the key
     * @return {@code true} on success and {@code false} if the session was not found
     */
    boolean removeSession(String key) {
        // The key must be the hex string used as the map key, as returned by
        // getSessionIdRandomHexStr or the map view.
        HTTPdAuthenticatedSession removedSession;
        synchronized(sessionMap) {
            removedSession = sessionMap.remove(key);
        }
        if (removedSession != null) {
            terminateAuthenticatedWebSocketProcesslets(removedSession);

            sessionListenerList.forEach(sessionListener -> {
                try {
                    sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
        return (removedSession != null);
    }

    /**
     * Remove all authenticated sessions that match a certain session store key.
     * @param sessionStoreKey the session store key to identify your application
     * @return the number of removed sessions
     */
    int removeSessionsBySessionStoreKey(String sessionStoreKey) {
        // Keys are collected under the lock and removed afterwards, because the map must not
        // change while it is iterated. The returned count is the number of matches, even if
        // another thread removed some of them in between.
        ArrayList<String> removeList = new ArrayList<>();
        synchronized(sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();
                if (authenticatedSession.hasKey(sessionStoreKey)) {
                    removeList.add(key);
                }
            }
        }

        // remove session by session
        // in order to prevent synchronizing on sessionMap for the whole method
        for (String key : removeList) {
            removeSession(key);
        }
        return removeList.size();
    }

    /**
     * Remove all authenticated sessions that match a certain session store key and value.
     * @param sessionStoreKey the session store key to identify your application
     * @param sessionStoreValue the value of the key
     * @return the number of removed sessions
     */
    int removeSessionsBySessionStoreKeyWithValue(String sessionStoreKey,
                                                        Object sessionStoreValue) {
        ArrayList<String> removeList = new ArrayList<>();
        synchronized(sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();
                if (authenticatedSession.hasKeyWithValue(sessionStoreKey, sessionStoreValue)) {
                    removeList.add(key);
                }
            }
        }

        // remove session by session
        // in order to prevent synchronizing on sessionMap for the whole method
        for (String key : removeList) {
            removeSession(key);
        }

        return removeList.size();
    }

    /**
     * Get an unmodifiable map of the authenticated session map.
     * <p>
     * This method is useful if a list of all active sessions is to be created or if a process must be executed on all
     * active sessions.
     *
     * @return the unmodifiable map
     */
    public Map<String, HTTPdAuthenticatedSession> getSessionMap() {
        // A copy taken under the lock, so callers may iterate it while sessions are added or removed.
        Map<String, HTTPdAuthenticatedSession> map;
        synchronized (sessionMap) {
            map = Collections.unmodifiableMap(new HashMap<>(sessionMap)) ;
        }
        return map;
    }

    /**
     * Refresh the last used time stamp of an authenticated session to prevent session timeout.
     * <p> This method is internally used on each authenticated access.
     *
     * @param sessionIdRandom the id of the authenticated session
     * @param lastUsedRemoteAddress remote IP address of request client
     * @param userAgent User-Agent header
     * @param httpdContext the HTTPd context
     * @return the authenticated session
     * @throws HTTPdSessionSecurityException if attack is detected
     */
    HTTPdAuthenticatedSession updateLastUsed(byte[] sessionIdRandom,
                                             String lastUsedRemoteAddress,
                                             String userAgent,
                                             QAHTTPdContext httpdContext)
            throws HTTPdSessionSecurityException {
        String key = HTTPdUtils.bytesToHex(sessionIdRandom);
        HTTPdAuthenticatedSession session;
        synchronized(sessionMap) {
            // For an unknown id this returns null, and no security check is done.
            session = sessionMap.get(key);
            if (session == null) {
                return null;
            }

            //
            // IMPORTANT:
            //   session.getAllRemoteAddressesCount() and session.getUserAgentChangeCount()
            //   must be called after updateLastUsed() !
            //
            session.updateLastUsed(lastUsedRemoteAddress, userAgent);
        }

        // The checks run only when the IP blacklist is enabled, and a limit counts as exceeded
        // only when strictly greater. The User-Agent check comes first, so when both limits are
        // exceeded only the User-Agent change is reported.
        if (httpdContext.getProperties().isSecurityIpBlacklistEnabled()) {
            if (session.getUserAgentChangeCount() >
                    httpdContext.getProperties().getSecurityMaxUserAgentChangesPerAuthenticatedSessionLimit()) {
                // report to HTTP server
                httpdContext.getIpBlacklistThread().reportAuthenticatedSessionUserAgentChanged(
                        session.getLastUsedRemoteAddress());
                // The session is removed before throwing, so the next request with this id finds
                // no session.
                removeSession(session);
                throw new HTTPdSessionSecurityException("Authenticated session user agent changed");
            }
            if (session.getAllRemoteAddressesCount() >
                    httpdContext.getProperties().getSecurityMaxIpsPerAuthenticatedSessionLimit()) {
                // report to HTTP server
                httpdContext.getIpBlacklistThread().reportTooManyAuthenticatedSessionIPs(
                        session.getLastUsedRemoteAddress());
                removeSession(session);
                throw new HTTPdSessionSecurityException("Too many remote IPs share the same authenticated session");
            }
        }
        return session;
    }

    /**
     * Remove all authenticated sessions that were not used for session timeout or that exist longer than the
     * maximum session time.
     * @param httpdContext the HTTPd context
     */
    void executeHousekeeping(QAHTTPdContext httpdContext) {
        QAHTTPdProperties httpdProperties = httpdContext.getProperties();
        HTTPdLogAdapterInterface log = httpdProperties.getLogAdapter();
        int inactiveTimeSeconds = httpdProperties.getAuthenticatedSessionTimeoutSeconds();
        int maxTimeSeconds = httpdProperties.getAuthenticatedSessionMaxTimeSeconds();
        // This is a configuration precondition. When it fails, every run throws, and the
        // housekeeping thread logs the error every 30 seconds without removing anything.
        if (maxTimeSeconds < inactiveTimeSeconds) {
            throw new IllegalArgumentException("maxTimeSeconds less than inactiveTimeSeconds");
        }
        long currentTime = System.currentTimeMillis();
        // Timeout 900 s at time T gives the limit T - 900000 ms; a session last used earlier than
        // that is removed. The long literal 1000l keeps the product from overflowing int for large
        // second values.
        long inactiveTimeLimit = currentTime - (inactiveTimeSeconds * 1000l);
        long maxTimeLimit = currentTime - (maxTimeSeconds * 1000l);

        HashMap<String, Integer> sessionsPerIPMap = new HashMap<>();

        ArrayList<String> removeList = new ArrayList<>();

        synchronized(sessionMap) {
            for (String sessionIdRandomHexStr : sessionMap.keySet()) {
                HTTPdAuthenticatedSession session = sessionMap.get(sessionIdRandomHexStr);

                // last used timestamp
                if (session.getLastUsedTimestamp() < inactiveTimeLimit) {
                    // remove this session
                    removeList.add(sessionIdRandomHexStr);
                }

                // creation timestamp
                else if (session.getCreateTimestamp() < maxTimeLimit) {
                    // remove this session
                    removeList.add(sessionIdRandomHexStr);
                }

                else {
                    // count sessions per IP
                    Integer sessionsPerIPCounter = sessionsPerIPMap.get(session.getCreateRemoteAddress());
                    // Only sessions that survive both time limits are counted, grouped by the
                    // address that created them, not the one that last used them.
                    if (sessionsPerIPCounter == null) {
                        sessionsPerIPMap.put(session.getCreateRemoteAddress(), 1);
                    }
                    else {
                        sessionsPerIPMap.put(session.getCreateRemoteAddress(), ++sessionsPerIPCounter);
                    }
                }
            }
        }

        // remove session by session
        // in order to prevent synchronizing on sessionMap for the whole method
        for (String sessionIdRandomHexStr : removeList) {
            // Log level 4 is used for each single removal; level 8 is used for the per-IP mass
            // removal below.
            removeSession(sessionIdRandomHexStr);
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG,
                    "Authenticated session removed, internal session ID = " + sessionIdRandomHexStr);
        }

        // check sessions per IP limit
        for (String createRemoteAddress : sessionsPerIPMap.keySet()) {
            Integer sessionsPerIPCounter = sessionsPerIPMap.get(createRemoteAddress);
            // An IP over the limit is neither reported nor cleared while the blacklist is
            // disabled.
            if (sessionsPerIPCounter >
                    httpdProperties.getSecurityMaxAuthenticatedSessionsPerIpLimit()) {
                if (httpdProperties.isSecurityIpBlacklistEnabled()) {
                    // report to HTTP server
                    httpdContext.getIpBlacklistThread().
                            reportTooManyAuthenticatedSessions(createRemoteAddress);
                    // remove all sessions of this IP in order to reduce authenticated sessions server load
                    removeSessionsOfIP(createRemoteAddress, log);
                }
            }
        }
    }

    private void removeSessionsOfIP(String remoteAddress, HTTPdLogAdapterInterface log) {
        ArrayList<String> removeList = new ArrayList<>();

        synchronized(sessionMap) {
            for (String sessionIdRandomHexStr : sessionMap.keySet()) {
                HTTPdAuthenticatedSession session = sessionMap.get(sessionIdRandomHexStr);
                // The comparison ignores case, so addresses that differ only in letter case match
                // here, although sessionsPerIPMap counts them separately.
                if (session.getCreateRemoteAddress().equalsIgnoreCase(remoteAddress)) {
                    removeList.add(sessionIdRandomHexStr);
                }
            }
        }

        // remove session by session
        // in order to prevent synchronizing on sessionMap for the whole method
        for (String sessionIdRandomHexStr : removeList) {
            removeSession(sessionIdRandomHexStr);
        }
        log.message(HTTPdLogAdapterInterface.LOG_WARN,
                "All authenticated sessions of IP address " + remoteAddress + " removed");

    }

    /**
     * Get a JSON representation of the HTTPd authenticated session map.
     *
     * @return the JSON object
     */
    public JsonObject toJsonObject() {
        JsonObject sessionMapObject = new JsonObject();
        sessionMapObject.add("QAHTTPd_VERSION", "1.4-I");
        sessionMapObject.add("timeStamp", System.currentTimeMillis());
        // The whole array is built under the lock, so it reflects one consistent state of the map.
        synchronized(sessionMap) {
            JsonArray sessionMapArray = new JsonArray();
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                String key = mapEntry.getKey();
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();
                JsonObject sessionMapEntry = new JsonObject();
                sessionMapEntry.add("key", key);
                sessionMapEntry.add("authenticatedSession", authenticatedSession.toJsonObject());
                sessionMapArray.add(sessionMapEntry);
            }
            sessionMapObject.add("sessionMap", sessionMapArray);
        }
        return sessionMapObject;
    }

    /**
     * Register a listener to receive message events when authenticated sessions are created or removed.
     * <p>
     * You can optionally fill the listener with all already created authenticated session by setting
     * {@code includeAlreadyCreatedSessions} to {@code true}.
     *
     * @param listenerInterface the listener instance
     * @param includeAlreadyCreatedSessions {@code true} to include all already created authenticated sessions
     */
    public void registerSessionListener(HTTPdAuthenticatedSessionMapListenerInterface listenerInterface,
                                        boolean includeAlreadyCreatedSessions) {

        // register current sessions to a new listener if needed
        // don't allow access to sessionMap
        // new sessions are recognised after registration
        // old sessions are recognised before registration
        synchronized (sessionMap) {
            // Building the list and adding the listener happen under the same lock as the put in
            // addNewSession. The list is a copy, so the listener may keep or change it.
            if (includeAlreadyCreatedSessions) {
                ArrayList<HTTPdAuthenticatedSession> alreadyAuthenticatedSessionList = new ArrayList<>();
                for (HTTPdAuthenticatedSession authenticatedSession : sessionMap.values()) {
                    alreadyAuthenticatedSessionList.add(authenticatedSession);
                }
                try {
                    listenerInterface.receiveAlreadyCreatedAuthenticatedSessionList(alreadyAuthenticatedSessionList);
                } catch (Exception ex) {
                    // The listener is added only after the call succeeds, so a listener that
                    // throws here is never registered.
                    throw new RuntimeException("Exception in implementation of authenticated session listener", ex);
                }
            }
            sessionListenerList.add(listenerInterface);
        }
    }

    public void deregisterSessionListener(HTTPdAuthenticatedSessionMapListenerInterface listenerInterface) {
        synchronized (sessionMap) {
            // remove uses equals and removes only the first occurrence, so a listener
            // registered twice stays registered once.
            sessionListenerList.remove(listenerInterface);
        }
    }

    protected void authenticatedWebSocketProcessletExecuteStart(long requestHeaderId,
                                                  HTTPdAuthenticatedSession authenticatedSession,
                                                  HTTPdWebSocketReceiverThread webSocketReceiverThread) {
        synchronized (executedWebSocketProcessletMap) {
            // Entries are keyed by request header id; a second start with the same id replaces the
            // earlier entry.
            executedWebSocketProcessletMap.put(requestHeaderId, new HTTPdAuthenticatedSessionExecutedWebSocketProcesslet(
                            requestHeaderId, authenticatedSession, webSocketReceiverThread));
        }
    }

    protected void authenticatedWebSocketProcessletExecuteEnd(long requestHeaderId) {
        synchronized (executedWebSocketProcessletMap) {
            executedWebSocketProcessletMap.remove(requestHeaderId);
        }
    }

    // close all websocketprocesslets using this authenticatedSession
    private void terminateAuthenticatedWebSocketProcesslets(HTTPdAuthenticatedSession authenticatedSession) {
        ArrayList<Long> removeRequestHeaderIdList = new ArrayList<>();
        ArrayList<HTTPdConnection> connectionsToCloseList = new ArrayList<>();
        synchronized (executedWebSocketProcessletMap) {
            for (HTTPdAuthenticatedSessionExecutedWebSocketProcesslet executedWebSocketProcesslet :
                            executedWebSocketProcessletMap.values()) {
                // Sessions are matched by their hex id string, not by object identity.
                if (authenticatedSession.getSessionIdRandomHexStr().compareTo(executedWebSocketProcesslet.
                                                        getAuthenticatedSession().getSessionIdRandomHexStr()) == 0) {
                    // The receiver thread is interrupted while the lock is held, but its
                    // connection is closed later, outside the lock.
                    executedWebSocketProcesslet.getWebSocketReceiverThread().interrupt();

                    // collect connections to close
                    connectionsToCloseList.add(executedWebSocketProcesslet.getWebSocketReceiverThread().
                                                    getWebSocketContext().getConnection());

                    // collect requestHeaderIds to remove from map list
                    removeRequestHeaderIdList.add(executedWebSocketProcesslet.getRequestHeaderId());
                }
            }
        }

        // close collected connections
        for (HTTPdConnection httpdConnection : connectionsToCloseList) {
            // Closing happens outside the lock, so a slow close does not block the start and end
            // registrations of other WebSockets.
            httpdConnection.close();
        }

        // remove closed websocketprocesslets from list
        synchronized (executedWebSocketProcessletMap) {
            for (Long removeRequestHeaderId : removeRequestHeaderIdList) {
                // If authenticatedWebSocketProcessletExecuteEnd already removed an id, this remove
                // does nothing.
                executedWebSocketProcessletMap.remove(removeRequestHeaderId);
            }
        }

    }



    public void dump() {
        // Each session is printed under the map lock, followed by a blank line.
        synchronized(sessionMap) {
            for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
                HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

                authenticatedSession.dump();
                System.out.println();
            }
        }
    }
}
