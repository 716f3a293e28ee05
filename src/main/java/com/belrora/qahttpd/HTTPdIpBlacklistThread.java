package com.belrora.qahttpd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Blocks remote IP addresses that misbehave.
 * <p>
 * The report methods count events per remote IP address and kind of event. The events of one kind are counted
 * within a time frame that starts with the first event; when more events than the limit of their kind arrive
 * within the time frame, the IP address is blocked for
 * {@link QAHTTPdProperties#getSecurityIpBlacklistBlockTime()} seconds, a warning is logged once, and all its
 * counters start again from zero. The limits of WebSocket frames and unauthorized WebSocket access come from
 * the {@link QAHTTPdProperties}, the others are constants of this class.
 * <p>
 * When {@link QAHTTPdProperties#isSecurityIpBlacklistEnabled()} is {@code false}, nothing is counted and no
 * IP address is ever blocked.
 * <p>
 * The thread itself removes expired counters and blocks every few seconds until it is interrupted.
 */
public class HTTPdIpBlacklistThread extends Thread {

    public static final String THREAD_NAME = "IP-BLACKLIST";

    /**
     * Interval of the thread's housekeeping in milliseconds.
     */
    public static final long HOUSEKEEPING_INTERVAL_MILLIS = 5 * 1000L;

    public static final int FAILED_AUTHENTICATION_TIME_FRAME_SECONDS = 60;
    public static final int FAILED_AUTHENTICATION_LIMIT = 10;

    public static final int ANONYMOUS_FORM_SUBMIT_TIME_FRAME_SECONDS = 60;
    public static final int ANONYMOUS_FORM_SUBMIT_LIMIT = 30;

    public static final int INVALID_SESSION_REQUEST_TIME_FRAME_SECONDS = 60;
    public static final int INVALID_SESSION_REQUEST_LIMIT = 10;

    public static final int TOO_LARGE_INBOUND_WEBSOCKET_DATA_TIME_FRAME_SECONDS = 60;
    public static final int TOO_LARGE_INBOUND_WEBSOCKET_DATA_LIMIT = 3;

    public static final int SESSION_ABUSE_TIME_FRAME_SECONDS = 3600;
    public static final int SESSION_ABUSE_LIMIT = 3;

    // the kinds of counted events
    private enum Reason {
        INBOUND_WEBSOCKET_FRAMES("too many inbound WebSocket frames"),
        UNWANTED_WEBSOCKET_FRAMES("too many unwanted WebSocket frames"),
        UNAUTHORIZED_WEBSOCKET_ACCESS("too many unauthorized WebSocket accesses"),
        FAILED_AUTHENTICATION("too many failed authentication attempts"),
        ANONYMOUS_FORM_SUBMIT("too many anonymous form submits"),
        INVALID_ANONYMOUS_SESSION("too many invalid anonymous session cookies"),
        INVALID_AUTHENTICATED_SESSION("too many invalid authenticated session cookies"),
        TOO_LARGE_INBOUND_WEBSOCKET_TRAFFIC("too much inbound WebSocket traffic per connection"),
        TOO_LARGE_INBOUND_WEBSOCKET_PAYLOAD("too large inbound WebSocket frame payloads"),
        AUTHENTICATED_SESSION_USER_AGENT_CHANGED("authenticated session User-Agent changed too often"),
        TOO_MANY_AUTHENTICATED_SESSION_IPS("too many IP addresses share an authenticated session"),
        TOO_MANY_AUTHENTICATED_SESSIONS("too many authenticated sessions");

        private final String text;

        Reason(String text) {
            this.text = text;
        }
    }

    // events of one kind from one IP address within the current time frame
    private static class EventCounter {
        private final long timeFrameStart;
        private final long timeFrameMillis;
        private int count = 0;

        private EventCounter(long timeFrameStart, long timeFrameMillis) {
            this.timeFrameStart = timeFrameStart;
            this.timeFrameMillis = timeFrameMillis;
        }

        private boolean isExpired(long currentTime) {
            return currentTime - timeFrameStart >= timeFrameMillis;
        }
    }

    private final QAHTTPdContext httpdContext;

    // all access to these two maps is synchronized on blockedIpMap
    // IP address -> end of the block in milliseconds
    private final HashMap<String, Long> blockedIpMap = new HashMap<>();
    // IP address -> counters by reason
    private final HashMap<String, HashMap<Reason, EventCounter>> counterMap = new HashMap<>();

    private final AtomicLong acceptedInboundWebSocketFrames = new AtomicLong();
    private final AtomicLong rejectedInboundWebSocketFrames = new AtomicLong();

    /**
     * @param httpdContext the HTTPd context
     */
    public HTTPdIpBlacklistThread(QAHTTPdContext httpdContext) {
        super(THREAD_NAME);
        this.httpdContext = httpdContext;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(HOUSEKEEPING_INTERVAL_MILLIS);
            } catch (InterruptedException ie) {
                return;
            }
            try {
                removeExpiredEntries();
            } catch (Throwable tr) {
                httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_ERROR, "Internal error in IP blacklist thread", tr);
            }
        }
    }

    private void removeExpiredEntries() {
        long currentTime = System.currentTimeMillis();
        synchronized (blockedIpMap) {
            blockedIpMap.values().removeIf(blockedUntil -> blockedUntil <= currentTime);
            Iterator<HashMap<Reason, EventCounter>> iterator = counterMap.values().iterator();
            while (iterator.hasNext()) {
                HashMap<Reason, EventCounter> ipCounters = iterator.next();
                ipCounters.values().removeIf(counter -> counter.isExpired(currentTime));
                if (ipCounters.isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Check whether a remote IP address is blocked.
     *
     * @param ip the remote IP address
     * @return {@code true} if blocked
     */
    public boolean isBlocked(String ip) {
        if (ip == null || !httpdContext.getProperties().isSecurityIpBlacklistEnabled()) {
            return false;
        }
        synchronized (blockedIpMap) {
            return isBlockedLocked(ip, System.currentTimeMillis());
        }
    }

    // must be called with the lock on blockedIpMap held
    private boolean isBlockedLocked(String ip, long currentTime) {
        Long blockedUntil = blockedIpMap.get(ip);
        return blockedUntil != null && blockedUntil > currentTime;
    }

    /**
     * Count one event of a remote IP address and block the address when the limit is exceeded.
     *
     * @return {@code true} if the IP address is blocked (already or now)
     */
    private boolean countEvent(String ip, Reason reason, int timeFrameSeconds, int limit) {
        QAHTTPdProperties httpdProperties = httpdContext.getProperties();
        if (ip == null || !httpdProperties.isSecurityIpBlacklistEnabled()) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        int blockTimeSeconds;
        synchronized (blockedIpMap) {
            if (isBlockedLocked(ip, currentTime)) {
                return true;
            }
            HashMap<Reason, EventCounter> ipCounters = counterMap.computeIfAbsent(ip, k -> new HashMap<>());
            EventCounter counter = ipCounters.get(reason);
            if (counter == null || counter.isExpired(currentTime)) {
                counter = new EventCounter(currentTime, timeFrameSeconds * 1000L);
                ipCounters.put(reason, counter);
            }
            counter.count++;
            if (counter.count <= limit) {
                return false;
            }
            blockTimeSeconds = httpdProperties.getSecurityIpBlacklistBlockTime();
            blockedIpMap.put(ip, currentTime + blockTimeSeconds * 1000L);
            // start from zero when the block ends
            counterMap.remove(ip);
        }
        httpdContext.getLogAdapter().message(HTTPdLogAdapterInterface.LOG_WARN,
                "IP address " + ip + " blocked for " + blockTimeSeconds + " seconds: " + reason.text);
        return true;
    }

    /**
     * Count one inbound WebSocket frame of a remote IP address.
     *
     * @param ip the remote IP address
     * @return {@code false} if the IP address is blocked (already or now) and the frame must be rejected
     */
    public boolean verifyNumberOfReceivedWebSocketFrames(String ip) {
        QAHTTPdProperties httpdProperties = httpdContext.getProperties();
        return !countEvent(ip, Reason.INBOUND_WEBSOCKET_FRAMES,
                httpdProperties.getSecurityMaxInboundWebSocketFramesPerIpTimeFrame(),
                httpdProperties.getSecurityMaxInboundWebSocketFramesPerIpLimit());
    }

    public void reportUnwantedWebSocketFrame(String ip) {
        QAHTTPdProperties httpdProperties = httpdContext.getProperties();
        countEvent(ip, Reason.UNWANTED_WEBSOCKET_FRAMES,
                httpdProperties.getSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame(),
                httpdProperties.getSecurityMaxUnwantedWebSocketFramesPerIpLimit());
    }

    public void reportUnauthorizedWebSocketAccess(String ip) {
        QAHTTPdProperties httpdProperties = httpdContext.getProperties();
        countEvent(ip, Reason.UNAUTHORIZED_WEBSOCKET_ACCESS,
                httpdProperties.getSecurityMaxUnauthorizedWebSocketAccessPerIpTimeFrame(),
                httpdProperties.getSecurityMaxUnauthorizedWebSocketAccessPerIpLimit());
    }

    public void reportFailedAuthenticationAttempt(String ip) {
        countEvent(ip, Reason.FAILED_AUTHENTICATION,
                FAILED_AUTHENTICATION_TIME_FRAME_SECONDS, FAILED_AUTHENTICATION_LIMIT);
    }

    public void reportAnonymousFormSubmit(String ip) {
        countEvent(ip, Reason.ANONYMOUS_FORM_SUBMIT,
                ANONYMOUS_FORM_SUBMIT_TIME_FRAME_SECONDS, ANONYMOUS_FORM_SUBMIT_LIMIT);
    }

    public void reportInvalidAnonymousSessionRequest(String ip) {
        countEvent(ip, Reason.INVALID_ANONYMOUS_SESSION,
                INVALID_SESSION_REQUEST_TIME_FRAME_SECONDS, INVALID_SESSION_REQUEST_LIMIT);
    }

    public void reportInvalidAuthenticatedSessionRequest(String ip) {
        countEvent(ip, Reason.INVALID_AUTHENTICATED_SESSION,
                INVALID_SESSION_REQUEST_TIME_FRAME_SECONDS, INVALID_SESSION_REQUEST_LIMIT);
    }

    public void reportTooLargeInboundWebSocketTraffic(String ip) {
        countEvent(ip, Reason.TOO_LARGE_INBOUND_WEBSOCKET_TRAFFIC,
                TOO_LARGE_INBOUND_WEBSOCKET_DATA_TIME_FRAME_SECONDS, TOO_LARGE_INBOUND_WEBSOCKET_DATA_LIMIT);
    }

    public void reportTooLargeInboundWebSocketPayload(String ip) {
        countEvent(ip, Reason.TOO_LARGE_INBOUND_WEBSOCKET_PAYLOAD,
                TOO_LARGE_INBOUND_WEBSOCKET_DATA_TIME_FRAME_SECONDS, TOO_LARGE_INBOUND_WEBSOCKET_DATA_LIMIT);
    }

    public void reportAuthenticatedSessionUserAgentChanged(String ip) {
        countEvent(ip, Reason.AUTHENTICATED_SESSION_USER_AGENT_CHANGED,
                SESSION_ABUSE_TIME_FRAME_SECONDS, SESSION_ABUSE_LIMIT);
    }

    public void reportTooManyAuthenticatedSessionIPs(String ip) {
        countEvent(ip, Reason.TOO_MANY_AUTHENTICATED_SESSION_IPS,
                SESSION_ABUSE_TIME_FRAME_SECONDS, SESSION_ABUSE_LIMIT);
    }

    public void reportTooManyAuthenticatedSessions(String ip) {
        countEvent(ip, Reason.TOO_MANY_AUTHENTICATED_SESSIONS,
                SESSION_ABUSE_TIME_FRAME_SECONDS, SESSION_ABUSE_LIMIT);
    }

    /**
     * Count an inbound WebSocket frame that was processed.
     */
    public void incrementAcceptedInboundWebSocketFrames() {
        acceptedInboundWebSocketFrames.incrementAndGet();
    }

    /**
     * Count an inbound WebSocket frame that was rejected.
     */
    public void incrementRejectedInboundWebSocketFrames() {
        rejectedInboundWebSocketFrames.incrementAndGet();
    }

}
