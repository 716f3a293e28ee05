package com.belrora.qahttpd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Objects;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * An authenticated session of a client, identified by the random part of a signed session id.
 * <p>
 * The session remembers when and from which remote address it was created and last used, how often the
 * User-Agent of the client changed and all remote addresses that have used it. The session map uses these
 * values to detect stolen or shared session cookies, see
 * {@link HTTPdAuthenticatedSessionMap#updateLastUsed(byte[], String, String, QAHTTPdContext)}.
 * <p>
 * The methods are synchronized, because a session is updated by the worker threads of parallel requests
 * and by WebSocket traffic.
 */
public class HTTPdAuthenticatedSession {

    private final byte[] sessionIdRandom;
    private final String sessionIdRandomHexStr;
    private final String signedSessionId;

    private final long createTimestamp;
    private final String createRemoteAddress;

    private long lastUsedTimestamp;
    private String lastUsedRemoteAddress;
    private String lastUsedUserAgent;

    private int userAgentChangeCount = 0;

    // every remote address that has used this session, in the order of first use
    private final LinkedHashSet<String> allRemoteAddresses = new LinkedHashSet<>();

    // values stored by applications under their own keys
    private final HashMap<String, Object> sessionStore = new HashMap<>();

    /**
     * Create a new authenticated session.
     *
     * @param sessionIdGenerator a newly generated signed session id; its random part identifies the session
     *                           and its signed form is the value of the session cookie
     * @param remoteAddress the remote address of the client that created the session
     * @param userAgent the User-Agent of the client that created the session (may be {@code null})
     */
    HTTPdAuthenticatedSession(HTTPdSecureSessionIdGenerator sessionIdGenerator, String remoteAddress,
                              String userAgent) {
        this.sessionIdRandom = sessionIdGenerator.getSessionIdRandom().clone();
        this.sessionIdRandomHexStr = HTTPdUtils.bytesToHex(sessionIdRandom);
        this.signedSessionId = sessionIdGenerator.getSignedSessionId();
        this.createTimestamp = sessionIdGenerator.getSessionTimeStamp();
        this.createRemoteAddress = remoteAddress;
        this.lastUsedTimestamp = createTimestamp;
        this.lastUsedRemoteAddress = remoteAddress;
        this.lastUsedUserAgent = userAgent;
        this.allRemoteAddresses.add(remoteAddress);
    }

    /**
     * Get the signed session id, which is the value of the session cookie.
     *
     * @return the signed session id
     */
    public String getSignedSessionId() {
        return signedSessionId;
    }

    /**
     * Get the random part of the session id.
     *
     * @return the random bytes (a copy)
     */
    public byte[] getSessionIdRandom() {
        return sessionIdRandom.clone();
    }

    /**
     * Get the random part of the session id as hex string. This is the key of the session in the session map.
     *
     * @return the hex string
     */
    public String getSessionIdRandomHexStr() {
        return sessionIdRandomHexStr;
    }

    /**
     * Get the time when the session was created.
     *
     * @return the timestamp in milliseconds
     */
    public long getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * Get the remote address of the client that created the session.
     *
     * @return the remote address
     */
    public String getCreateRemoteAddress() {
        return createRemoteAddress;
    }

    /**
     * Get the time when the session was last used.
     *
     * @return the timestamp in milliseconds
     */
    public synchronized long getLastUsedTimestamp() {
        return lastUsedTimestamp;
    }

    /**
     * Get the remote address of the client that used the session last.
     *
     * @return the remote address
     */
    public synchronized String getLastUsedRemoteAddress() {
        return lastUsedRemoteAddress;
    }

    /**
     * Get the number of times the User-Agent of the client changed since the session was created.
     *
     * @return the number of changes
     */
    public synchronized int getUserAgentChangeCount() {
        return userAgentChangeCount;
    }

    /**
     * Get the number of different remote addresses that have used the session, including the creating one.
     *
     * @return the number of remote addresses
     */
    public synchronized int getAllRemoteAddressesCount() {
        return allRemoteAddresses.size();
    }

    /**
     * Mark the session as used by a request.
     * <p>
     * A User-Agent that differs from the one of the previous use counts as one change.
     *
     * @param remoteAddress the remote address of the client
     * @param userAgent the User-Agent of the client (may be {@code null})
     */
    synchronized void updateLastUsed(String remoteAddress, String userAgent) {
        lastUsedTimestamp = System.currentTimeMillis();
        lastUsedRemoteAddress = remoteAddress;
        allRemoteAddresses.add(remoteAddress);
        if (!Objects.equals(lastUsedUserAgent, userAgent)) {
            userAgentChangeCount++;
            lastUsedUserAgent = userAgent;
        }
    }

    /**
     * Mark the session as used now, without a new request (e.g. by WebSocket traffic).
     */
    synchronized void updateLastUsedTimestamp() {
        lastUsedTimestamp = System.currentTimeMillis();
    }

    /**
     * Check whether the session store contains a key.
     *
     * @param sessionStoreKey the key
     * @return {@code true} if the key exists
     */
    public synchronized boolean hasKey(String sessionStoreKey) {
        return sessionStore.containsKey(sessionStoreKey);
    }

    /**
     * Check whether the session store contains a key with a certain value.
     *
     * @param sessionStoreKey the key
     * @param sessionStoreValue the value, compared with {@code equals}
     * @return {@code true} if the key exists and holds the value
     */
    public synchronized boolean hasKeyWithValue(String sessionStoreKey, Object sessionStoreValue) {
        return sessionStore.containsKey(sessionStoreKey)
                && Objects.equals(sessionStore.get(sessionStoreKey), sessionStoreValue);
    }

    /**
     * Get a JSON representation of the session. The values of the session store are not included, only
     * its keys.
     *
     * @return the JSON object
     */
    public synchronized JsonObject toJsonObject() {
        JsonObject sessionObject = new JsonObject();
        sessionObject.add("sessionIdRandom", sessionIdRandomHexStr);
        sessionObject.add("createTimestamp", createTimestamp);
        sessionObject.add("createRemoteAddress", createRemoteAddress);
        sessionObject.add("lastUsedTimestamp", lastUsedTimestamp);
        sessionObject.add("lastUsedRemoteAddress", lastUsedRemoteAddress);
        sessionObject.add("lastUsedUserAgent", lastUsedUserAgent);
        sessionObject.add("userAgentChangeCount", userAgentChangeCount);
        JsonArray remoteAddressesArray = new JsonArray();
        for (String remoteAddress : allRemoteAddresses) {
            remoteAddressesArray.add(remoteAddress);
        }
        sessionObject.add("allRemoteAddresses", remoteAddressesArray);
        JsonArray sessionStoreKeysArray = new JsonArray();
        for (String sessionStoreKey : sessionStore.keySet()) {
            sessionStoreKeysArray.add(sessionStoreKey);
        }
        sessionObject.add("sessionStoreKeys", sessionStoreKeysArray);
        return sessionObject;
    }

    /**
     * Print the session to stdout.
     */
    public synchronized void dump() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        System.out.println("Authenticated session " + sessionIdRandomHexStr);
        System.out.println("  created   = " + dateFormatter.format(new Date(createTimestamp)) + " by " + createRemoteAddress);
        System.out.println("  last used = " + dateFormatter.format(new Date(lastUsedTimestamp)) + " by " + lastUsedRemoteAddress);
        System.out.println("  user agent = " + lastUsedUserAgent + " (changed " + userAgentChangeCount + " times)");
        System.out.println("  remote addresses = " + allRemoteAddresses);
        System.out.println("  session store keys = " + sessionStore.keySet());
    }

}
