package com.belrora.qahttpd;

/**
 * A WebSocket processlet that is running under an authenticated session.
 * <p>
 * {@link HTTPdAuthenticatedSessionMap} keeps these entries by request header id, so that removing a session
 * can stop the WebSocket connections that use it.
 */
class HTTPdAuthenticatedSessionExecutedWebSocketProcesslet {

    private final long requestHeaderId;
    private final HTTPdAuthenticatedSession authenticatedSession;
    private final HTTPdWebSocketReceiverThread webSocketReceiverThread;

    /**
     * @param requestHeaderId the id of the request header that started the WebSocket connection
     * @param authenticatedSession the authenticated session of the request
     * @param webSocketReceiverThread the thread that receives the frames of the connection
     */
    HTTPdAuthenticatedSessionExecutedWebSocketProcesslet(long requestHeaderId,
                                                         HTTPdAuthenticatedSession authenticatedSession,
                                                         HTTPdWebSocketReceiverThread webSocketReceiverThread) {
        this.requestHeaderId = requestHeaderId;
        this.authenticatedSession = authenticatedSession;
        this.webSocketReceiverThread = webSocketReceiverThread;
    }

    long getRequestHeaderId() {
        return requestHeaderId;
    }

    HTTPdAuthenticatedSession getAuthenticatedSession() {
        return authenticatedSession;
    }

    HTTPdWebSocketReceiverThread getWebSocketReceiverThread() {
        return webSocketReceiverThread;
    }

}
