package com.belrora.qahttpd;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The list of all open anonymous sessions, keyed by the random part of the session id.
 * <p>
 * A session that was not used for {@link #INACTIVITY_TIMEOUT_SECONDS} expires. Expired sessions are dropped
 * when the map is accessed: the looked up session at once, all others by a sweep that runs at most once
 * every {@link #SWEEP_INTERVAL_MILLIS}.
 */
public class HTTPdAnonymousSessionMap {

    /**
     * An anonymous session expires when it was not used for this time.
     */
    public static final int INACTIVITY_TIMEOUT_SECONDS = 1800;

    /**
     * Minimum time between two sweeps over all sessions.
     */
    public static final long SWEEP_INTERVAL_MILLIS = 60 * 1000L;

    // the key is the sessionIdRandom as hex string.
    private final HashMap<String, HTTPdAnonymousSession> sessionMap = new HashMap<>();

    private long lastSweepTimestamp = System.currentTimeMillis();

    HTTPdAnonymousSessionMap() {
    }

    /**
     * Add a new anonymous session to the list.
     *
     * @param newSession the new session object
     */
    void addNewSession(HTTPdAnonymousSession newSession) {
        String key = HTTPdUtils.bytesToHex(newSession.getSessionIdRandom());
        synchronized (sessionMap) {
            removeExpiredSessions(System.currentTimeMillis());
            if (sessionMap.containsKey(key)) {
                throw new IllegalArgumentException("Duplicated session id");
            }
            sessionMap.put(key, newSession);
        }
    }

    /**
     * Search a session and mark it as used.
     *
     * @param sessionIdRandom the random part of the session id
     * @param lastUsedRemoteAddress the remote address of the client
     * @param userAgent the User-Agent of the client (may be {@code null})
     * @param httpdContext the HTTPd context
     * @return the session or {@code null} if it is unknown or expired
     */
    HTTPdAnonymousSession updateLastUsed(byte[] sessionIdRandom, String lastUsedRemoteAddress, String userAgent,
                                         QAHTTPdContext httpdContext) {
        String key = HTTPdUtils.bytesToHex(sessionIdRandom);
        long currentTime = System.currentTimeMillis();
        synchronized (sessionMap) {
            removeExpiredSessions(currentTime);
            HTTPdAnonymousSession session = sessionMap.get(key);
            if (session == null) {
                return null;
            }
            if (isExpired(session, currentTime)) {
                sessionMap.remove(key);
                httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_DEBUG, "Anonymous session expired, internal session ID = " + key);
                return null;
            }
            session.updateLastUsed(lastUsedRemoteAddress, userAgent);
            return session;
        }
    }

    private static boolean isExpired(HTTPdAnonymousSession session, long currentTime) {
        return session.getLastUsedTimestamp() < currentTime - (INACTIVITY_TIMEOUT_SECONDS * 1000L);
    }

    // must be called with the lock on sessionMap held
    private void removeExpiredSessions(long currentTime) {
        if (currentTime - lastSweepTimestamp < SWEEP_INTERVAL_MILLIS) {
            return;
        }
        lastSweepTimestamp = currentTime;
        Iterator<HTTPdAnonymousSession> iterator = sessionMap.values().iterator();
        while (iterator.hasNext()) {
            if (isExpired(iterator.next(), currentTime)) {
                iterator.remove();
            }
        }
    }

}
