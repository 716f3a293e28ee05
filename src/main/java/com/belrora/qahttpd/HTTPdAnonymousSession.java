package com.belrora.qahttpd;

/**
 * An anonymous session of a client, identified by the random part of an encrypted session id cookie
 * (see {@link HTTPdSessionIdGenerator}).
 */
public class HTTPdAnonymousSession {

    private final byte[] sessionIdRandom;
    private final long sessionTimeStamp;
    private final String createRemoteAddress;

    private long lastUsedTimestamp;
    private String lastUsedRemoteAddress;
    private String lastUsedUserAgent;

    /**
     * Create a new anonymous session.
     *
     * @param sessionIdRandom the random part of the session id
     * @param sessionTimeStamp the creation time of the session id in milliseconds
     * @param remoteAddress the remote address of the client
     * @param userAgent the User-Agent of the client (may be {@code null})
     */
    HTTPdAnonymousSession(byte[] sessionIdRandom, long sessionTimeStamp, String remoteAddress, String userAgent) {
        this.sessionIdRandom = sessionIdRandom.clone();
        this.sessionTimeStamp = sessionTimeStamp;
        this.createRemoteAddress = remoteAddress;
        this.lastUsedTimestamp = System.currentTimeMillis();
        this.lastUsedRemoteAddress = remoteAddress;
        this.lastUsedUserAgent = userAgent;
    }

    byte[] getSessionIdRandom() {
        return sessionIdRandom.clone();
    }

    synchronized long getLastUsedTimestamp() {
        return lastUsedTimestamp;
    }

    /**
     * Mark the session as used by a request.
     *
     * @param remoteAddress the remote address of the client
     * @param userAgent the User-Agent of the client (may be {@code null})
     */
    synchronized void updateLastUsed(String remoteAddress, String userAgent) {
        lastUsedTimestamp = System.currentTimeMillis();
        lastUsedRemoteAddress = remoteAddress;
        lastUsedUserAgent = userAgent;
    }

}
