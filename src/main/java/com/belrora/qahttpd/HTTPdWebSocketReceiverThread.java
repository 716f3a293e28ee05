package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;
import com.belrora.qahttpd.websocket.MaxPayloadLengthExceedException;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/**
 * WebSocket connection incoming messages processing thread. Each WebSocket request creates its own incoming messages processing thread to handle incoming WebSocket traffic.
 */
public class HTTPdWebSocketReceiverThread extends Thread {

    /**
     * The worker thread passed here is interrupted when this receiver ends, unless an abort was
     * marked first.
     */
    public HTTPdWebSocketReceiverThread(HTTPdWebSocketContext webSocketContext, HTTPdWorkerThread workerThread, HTTPdWebSocketProcessletInterface processletInstance, QAHTTPdContext httpdContext) {
        this.webSocketContext = webSocketContext;
        this.workerThread = workerThread;
        this.processletInstance = processletInstance;
        this.httpdContext = httpdContext;
        this.httpdProperties = httpdContext.getProperties();
        this.log = httpdProperties.getLogAdapter();
    }

    @Override
    public void run() {

        // Fetched once for the whole dialog. The finally block closes it on every exit path,
        // including normal close handshakes.
        HTTPdConnection connection = webSocketContext.getConnection();

        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Frame receiveFrame;
                    try {
                        // Blocks until one whole frame is read. It throws if the per-frame payload
                        // limit or the inbound traffic limit is exceeded.
                        receiveFrame = new Frame(connection.getCountingPushbackInputStream(), httpdProperties.getSecurityMaxInboundWebSocketPayloadLengthPerFrame());
                    } catch (HTTPdRequestSizeLimitExceededException rex) {
                        log.message(HTTPdLogAdapterInterface.LOG_WARN, "Max inbound WebSocket traffic exceeded / WebSocket connection aborted");
                        // The remote address is reported before returning so the blacklist thread
                        // can act on it. The finally block still closes the connection.
                        httpdContext.getIpBlacklistThread().reportTooLargeInboundWebSocketTraffic(connection.getRemoteAddress());
                        httpdContext.getIpBlacklistThread().incrementRejectedInboundWebSocketFrames();
                        return; // must stop here
                    } catch (MaxPayloadLengthExceedException ple) {
                        log.message(HTTPdLogAdapterInterface.LOG_WARN, "Inbound frame max. payload length exceeded / WebSocket connection aborted");
                        httpdContext.getIpBlacklistThread().reportTooLargeInboundWebSocketPayload(connection.getRemoteAddress());
                        httpdContext.getIpBlacklistThread().incrementRejectedInboundWebSocketFrames();
                        return; // must stop here
                    } catch (SSLProtocolException spe) {
                        if (Thread.currentThread().isInterrupted()) { // in case this is called because of planned interruption, just exit with a log message
                            log.message(HTTPdLogAdapterInterface.LOG_INFO, "WebSocket SSL connection closed by server");
                        } else { // otherwise
                            log.message(HTTPdLogAdapterInterface.LOG_INFO, "WebSocket SSL connection unexpectedly closed by client");
                        }
                        return; // must stop here
                    } catch (IOException ie) { // likewise, if the connection was closed after we sent a CONN_CLOSE frame it is normal and is by design
                        // A SocketException lands here too, as a subclass of IOException. If
                        // rethrown, it is caught below and the thread exits silently. Other
                        // IOExceptions reach the generic handler.
                        if (webSocketContext.isCloseFrameSentByContext()) {
                            return; // this just means that the client has received the CONN_CLOSE frame and closed the connection
                        }
                        throw ie; // it is a real problem here
                    }

                    // opcodes: 9 = ping, 10 = pong, 8 = connection close
                    if (receiveFrame.getOpcode() == 9 || receiveFrame.getOpcode() == 10 || receiveFrame.getOpcode() == 8) {
                        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "<< Frame received from client. Opcode = " + Frame.opcodeToString(receiveFrame.getOpcode()));
                    } else {
                        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "<< Frame received from client. Opcode = " + Frame.opcodeToString(receiveFrame.getOpcode()));
                    }

                    // flag for safely terminating the WebSocket dialog from the code of the WebSocket dialog processlet
                    if (markAbort) {
                        return;
                    }

                    // count this incoming WebSocket frame
                    if (!httpdContext.getIpBlacklistThread().verifyNumberOfReceivedWebSocketFrames(connection.getRemoteAddress())) { // if an IP is already blacklisted
                        httpdContext.getIpBlacklistThread().incrementRejectedInboundWebSocketFrames(); // then we count that the frame has been rejected
                        return; // and may exit at this point.
                    }

                    // process it according to the opcode
                    if (receiveFrame.getOpcode() == 9) {
                        // received a ping frame, send a pong frame reply here
                        webSocketContext.sendPongFrame(receiveFrame.getPayload());
                        // Counted as accepted only after the pong was sent without an exception.
                        httpdContext.getIpBlacklistThread().incrementAcceptedInboundWebSocketFrames();
                        // as the loop continues, we must wait for the next frame from the client.

                    } else if (receiveFrame.getOpcode() == 8) {
                        // received a close connection confirmation frame, receiver and sender threads can exit their loop now
                        if (webSocketContext.isCloseFrameSentByContext()) {
                            connection.reEnableReadTimeout(); // re-enable the previously disabled housekeeping timeout only after we received a conn. close confirmation
                            log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "<< Close connection confirmation frame received from client");
                            return; // stop here
                        } else {
                            // the client initiated the close, so we reply with a close connection confirmation frame by ourselves

                            Frame closeConfirmationFrame = new Frame();
                            closeConfirmationFrame.setFin(true);
                            closeConfirmationFrame.setOpcode((byte) 8);
                            // An empty or 1-byte close payload gets a confirmation with no
                            // payload.
                            if (receiveFrame.getPayloadLength() >= 2) { // if the initial request was compliant with [RFC6455], having the payload first 2 octets as the status code
                                // then we must echo the status code back
                                // Only the 2-byte status code is echoed. For example, a 10-byte
                                // payload of code plus 8 bytes of reason yields a 2-byte reply.
                                closeConfirmationFrame.setPayload(Arrays.copyOfRange(receiveFrame.getPayload(), 0, 2));
                            }
                            connection.reEnableReadTimeout(); // re-enable the housekeeping timeout immediately before sending the confirmation frame
                            webSocketContext.sendFrame(closeConfirmationFrame);
                                              // closing confirmation has been sent, the receiver thread can exit its loop now
                            return;
                        }

                    } else {
                        // we have received some other frame. Process it by the client code
                        processletInstance.processReceivedFrame(receiveFrame, webSocketContext, httpdContext);
                        // Skipped when the processlet throws, so only frames it handled without
                        // error count as accepted.
                        httpdContext.getIpBlacklistThread().incrementAcceptedInboundWebSocketFrames();
                    }
                } catch (SocketException se) { // it is called naturally if the TCP/IP connection was closed at the other end of communication by the client, just exit here with no exception
                    // Also reached when sending a pong or close frame fails at socket level.
                    return;

                } catch (HTTPdWebSocketUnsupportedDataException ude) {
                    // Only the exception message is logged, not its cause or stack trace.
                    log.message(HTTPdLogAdapterInterface.LOG_WARN, "Unsupported data received in " + processletInstance.getClass().getName() + ": "+ude.getMessage()+" / WebSocket connection aborted");
                    httpdContext.getIpBlacklistThread().reportUnwantedWebSocketFrame(connection.getRemoteAddress());
                    httpdContext.getIpBlacklistThread().incrementRejectedInboundWebSocketFrames();
                    // The 50 ms pause precedes the connection close in the finally block.
                    try { Thread.currentThread().sleep(50); } catch (InterruptedException ie) { /* ignore */ } // give the socket some time before closing
                    return;

                } catch (HTTPdWebSocketUnauthorizedAccessException uae) {
                    log.message(HTTPdLogAdapterInterface.LOG_WARN, "Unauthorized access to " + processletInstance.getClass().getName() + ": " + uae.getMessage() + " / WebSocket connection aborted");
                    httpdContext.getIpBlacklistThread().reportUnauthorizedWebSocketAccess(connection.getRemoteAddress());
                    httpdContext.getIpBlacklistThread().incrementRejectedInboundWebSocketFrames();
                    try { Thread.currentThread().sleep(50); } catch (InterruptedException ie) {/* ignore */} // give the socket some time before closing
                    return;

                } catch (Exception ex) {
                    // Also ends the thread on an IOException rethrown above and on an
                    // InterruptedException from the processlet.
                    log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Error in HTTPdWebSocketReceiverThread", ex);
                    return;
                }
            }
        } finally {
            connection.close();
            log.message(HTTPdLogAdapterInterface.LOG_INFO, "IP connection closed");
            // With markAbort set, the worker thread is not interrupted from here.
            if (workerThread.isAlive() && !markAbort) {
                workerThread.interrupt();
            }
            log.message(HTTPdLogAdapterInterface.LOG_INFO, "[Thread terminated]");
        }

    }

    public HTTPdWebSocketContext getWebSocketContext() {
        return webSocketContext;
    }

    /**
     * Takes effect only after the next frame arrives. A read already blocking is not interrupted.
     */
    public void setMarkAbort() {
        this.markAbort = true;
    }

    private HTTPdWebSocketContext webSocketContext;
    private HTTPdWorkerThread workerThread;
    private HTTPdWebSocketProcessletInterface processletInstance;
    private QAHTTPdContext httpdContext;
    private QAHTTPdProperties httpdProperties;
    private HTTPdLogAdapterInterface log = null;

    /**
     * Volatile so a value set from another thread is seen by the receive loop.
     */
    public volatile boolean markAbort = false;

}
