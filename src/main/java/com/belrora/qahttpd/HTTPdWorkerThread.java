/*
 * Takes each connection from the queue and runs a new HTTPdProcessEngine per request on it,
 * looping while the connection is kept alive, then closes it in every case. The volatile fields
 * are shared with the watchdog thread, which reads them in verifyTimeouts and can interrupt this
 * thread and close its connection. Per request, setStartBusyTimestamp starts the busy and
 * execution clocks, the override methods may change them, and resetRequestState clears them before
 * the next request. Errors map to log levels, and only invalid headers (400) and oversized
 * requests (413) get an error answer.
 */
package com.belrora.qahttpd;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Takes connections from the connection queue and processes their requests, one after the other
 * while the connection is kept alive. The server's watchdog interrupts it when a request stays
 * busy past its timeouts, or a WebSocket past the maximum connect time.
 */
public class HTTPdWorkerThread extends Thread {

    private final QAHTTPd qaHTTPd;
    private final QAHTTPdContext httpdContext;
    private final QAHTTPdProperties httpdProperties;
    private final HTTPdLogAdapterInterface log;
    private final HTTPdConnectionQueue connectionQueue;
    /**
     * Reused for every request; calcSHA256 resets it before each digest.
     */
    private final MessageDigest sha256Digest;
    private final HTTPdWebSocketRandom webSocketRandom = new HTTPdWebSocketRandom();

    /**
     * Null while waiting on the queue, so verifyTimeouts then has no connection to close.
     */
    private volatile HTTPdConnection connection = null;
    private volatile String processingInfo = "";
    /**
     * Zero means no request is being read or executed, and verifyTimeouts then does nothing.
     */
    private volatile long startBusyTimestamp = 0;
    private volatile long executionStartTimestamp = 0;
    /**
     * Loaded from the properties by resetRequestState, so an override lasts only for the current
     * request.
     */
    private volatile int busyTimeoutSeconds;
    private volatile int executionTimeoutSeconds;
    private volatile boolean webSocketExecution = false;
    private volatile long webSocketStartTimestamp = 0;
    private volatile boolean maxWebSocketConnectTimeExpired = false;

    HTTPdWorkerThread(QAHTTPd qaHTTPd, QAHTTPdContext httpdContext, HTTPdConnectionQueue connectionQueue) throws NoSuchAlgorithmException {
        this.qaHTTPd = qaHTTPd;
        this.httpdContext = httpdContext;
        this.httpdProperties = httpdContext.getProperties();
        this.log = httpdProperties.getLogAdapter();
        this.connectionQueue = connectionQueue;
        this.sha256Digest = MessageDigest.getInstance("SHA-256");
        // Loads the default timeouts before the first request, so verifyTimeouts never sees zero
        // timeout values.
        resetRequestState();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // An interrupt while waiting is ignored and the thread goes on waiting; the loop
                // never ends.
                connection = connectionQueue.getConnection();
            } catch (InterruptedException ie) {
                continue;
            }
            processConnection(connection);
            // Cleared so the watchdog cannot close this connection after it is finished.
            connection = null;
            // An interrupt meant for the finished connection must not hit the next one
            Thread.interrupted();
        }
    }

    private void processConnection(HTTPdConnection connection) {
        try {
            while (true) {
                // One engine per request; the connection and its stream are reused across
                // keep-alive requests.
                HTTPdProcessEngine processEngine = new HTTPdProcessEngine(qaHTTPd, this, connection, httpdContext);
                HTTPdResponseHeader responseHeader = processEngine.execute();
                int statusCode = responseHeader.getStatusCode();
                // 101 is the WebSocket protocol switch, kept out of the status code statistic.
                if (statusCode != 101) {
                    httpdContext.getHttpStatusCodeStatistic().addResponseCode(statusCode);
                }
                httpdContext.addToTotalBytesReceived(connection.getCountingPushbackInputStream().getByteCount());
                log.message(HTTPdLogAdapterInterface.LOG_DEBUG, processingInfo + " -> " + statusCode);
                if (statusCode >= 500) {
                    log.logHttpServerError(responseHeader.getRequestHeader().getHeaderLines(), statusCode);
                } else if (statusCode >= 400) {
                    log.logHttpClientError(responseHeader.getRequestHeader().getHeaderLines(), statusCode);
                }
                // Done before waiting for the next request, so idle keep-alive time is not
                // measured as busy time.
                resetRequestState();
                // isInterrupted is true after a watchdog timeout, which ends the keep-alive loop.
                if (responseHeader.isConnectionClose() || connection.isClosed() || isInterrupted()) {
                    return;
                }
            }
        } catch (EOFException | SocketTimeoutException ie) {
            // End of stream or a read timeout is the normal end of a keep-alive connection.
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Connection from " + connection.getRemoteAddress() + " ended");
        } catch (HTTPdInvalidRequestHeaderException ihe) {
            log.message(HTTPdLogAdapterInterface.LOG_WARN, "Invalid request header from " + connection.getRemoteAddress() + ": " + ihe.getMessage());
            answerError(connection, 400);
        } catch (HTTPdRequestSizeLimitExceededException rse) {
            log.message(HTTPdLogAdapterInterface.LOG_WARN, rse.getMessage() + ", client " + connection.getRemoteAddress());
            answerError(connection, 413);
        } catch (HTTPdPreprocessRequestFilterAbortConnectionException ace) {
            log.message(HTTPdLogAdapterInterface.LOG_WARN, "Connection aborted by preprocess request filter: " + ace.getMessage());
        } catch (IOException ie) {
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Connection from " + connection.getRemoteAddress() + " closed: " + ie);
        } catch (Throwable tr) {
            log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Internal error processing " + processingInfo, tr);
        } finally {
            // Runs after every outcome, including the error answers, so the connection is closed
            // exactly here.
            connection.close();
            resetRequestState();
        }
    }

    /**
     * Answers a request that could not be read, then the connection is closed.
     */
    private void answerError(HTTPdConnection connection, int statusCode) {
        try {
            byte[] content = new HTTPdErrorResponseContent(statusCode).getHTML().getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count of the page, not its character count.
            String header = "HTTP/1.1 " + statusCode + " " + HTTPdResponseHeader.statusCodeToText(statusCode) + "\r\nContent-Type: text/html\r\nContent-Length: "
                    + content.length + "\r\nConnection: close\r\n\r\n";
            connection.writeContent(header.getBytes(StandardCharsets.US_ASCII));
            connection.writeContent(content);
            httpdContext.getHttpStatusCodeStatistic().addResponseCode(statusCode);
        } catch (IOException ie) {
            // the client is gone
        }
    }

    private void resetRequestState() {
        startBusyTimestamp = 0;
        executionStartTimestamp = 0;
        busyTimeoutSeconds = httpdProperties.getWorkerThreadBusyTimeoutSeconds();
        executionTimeoutSeconds = httpdProperties.getWorkerThreadExecutionTimeoutSeconds();
        webSocketExecution = false;
        maxWebSocketConnectTimeExpired = false;
        processingInfo = "";
    }

    /**
     * Called by the watchdog about once a second.
     */
    void verifyTimeouts() {
        HTTPdConnection busyConnection = connection;
        long now = System.currentTimeMillis();
        // WebSocket executions are checked only against the max connect time; the busy and
        // execution timeouts do not apply.
        if (webSocketExecution) {
            if (!maxWebSocketConnectTimeExpired && now - webSocketStartTimestamp > httpdProperties.getMaxWebSocketConnectTimeSeconds() * 1000L) {
                // The flag makes the interrupt happen once; the connection is left open so the
                // handler can see isMaxWebSocketConnectTimeExpired and end it itself.
                maxWebSocketConnectTimeExpired = true;
                interrupt();
            }
            return;
        }
        // Copied once because the worker can reset the field while this runs.
        long busySince = startBusyTimestamp;
        // Either clock can expire; e.g. with a busy timeout of 60 s and an execution timeout of 30
        // s, a request busy for 31 s is stopped unless overrideWorkerThreadExecutionTimeoutSeconds
        // restarted its execution clock.
        if (busySince > 0 && busyConnection != null
                && (now - busySince > busyTimeoutSeconds * 1000L || now - executionStartTimestamp > executionTimeoutSeconds * 1000L)) {
            log.message(HTTPdLogAdapterInterface.LOG_WARN, getName() + " busy timeout expired: " + processingInfo);
            // Zeroed so the next watchdog run neither logs nor interrupts this request again.
            startBusyTimestamp = 0;
            interrupt();
            // Closed as well as interrupted, since an interrupt alone does not end a blocking
            // socket read.
            busyConnection.close();
        }
    }

    /**
     * Called when the first byte of a request has arrived.
     */
    void setStartBusyTimestamp() {
        startBusyTimestamp = System.currentTimeMillis();
        // The execution clock starts with the busy clock and is restarted only by an execution
        // timeout override.
        executionStartTimestamp = startBusyTimestamp;
    }

    public long getStartBusyTimestamp() {
        return startBusyTimestamp;
    }

    public void overrideWorkerThreadBusyTimeoutSeconds(int busyTimeoutSeconds) {
        this.busyTimeoutSeconds = busyTimeoutSeconds;
    }

    public void overrideWorkerThreadExecutionTimeoutSeconds(int executionTimeoutSeconds) {
        // The new timeout counts from now, not from the start of the request.
        this.executionStartTimestamp = System.currentTimeMillis();
        this.executionTimeoutSeconds = executionTimeoutSeconds;
    }

    public void setWebSocketExecution() {
        // The start time is written before the flag, so the watchdog never reads the flag with a
        // stale start time.
        webSocketStartTimestamp = System.currentTimeMillis();
        webSocketExecution = true;
    }

    public boolean isMaxWebSocketConnectTimeExpired() {
        return maxWebSocketConnectTimeExpired;
    }

    public String getProcessingInfo() {
        return processingInfo;
    }

    public void setProcessingInfo(String processingInfo) {
        this.processingInfo = processingInfo;
    }

    public HTTPdWebSocketRandom getWebSocketRandom() {
        return webSocketRandom;
    }

    public String calcSHA256(byte[] data) {
        // Clears any state left in the digest before a new one is computed.
        sha256Digest.reset();
        return HTTPdUtils.bytesToHex(sha256Digest.digest(data));
    }

    public String calcSHA256(String s) {
        return calcSHA256(s.getBytes(StandardCharsets.UTF_8));
    }

}
