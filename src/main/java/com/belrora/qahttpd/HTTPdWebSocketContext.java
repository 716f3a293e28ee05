/*
 * Gives a WebSocket handler a way to send frames on one connection. Every send writes a single
 * final frame through the connection and then refreshes the request's authenticated session, if it
 * has one, so WebSocket traffic keeps that session alive. sendCloseFrame and sendFrame lock this
 * object, refuse to send on a closed connection or after this context has sent a close frame, and
 * record when a close goes out. The text, binary, ping and pong helpers write directly without
 * those checks.
 */
package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class HTTPdWebSocketContext {

    private HTTPdConnection connection;
    private HTTPdRequest httpdRequest;
    private QAHTTPdContext httpdContext;
    private HTTPdLogAdapterInterface log;

    /**
     * Set only inside the synchronized send methods; it is volatile as well, though
     * isCloseFrameSentByContext also reads it under the lock.
     */
    private volatile boolean closeFrameSentByContext = false;

    HTTPdWebSocketContext(
                HTTPdConnection connection,
                HTTPdRequest httpdRequest,
                QAHTTPdContext httpdContext
            )
    {
        this.connection = connection;
        this.httpdRequest = httpdRequest;
        this.httpdContext = httpdContext;
        this.log = httpdContext.getLogAdapter();
    }

    public HTTPdConnection getConnection() {
        return connection;
    }

    public HTTPdRequest getHttpdRequest() {
        return httpdRequest;
    }

    // send a text frame to the client
    public void sendTextFrame(String payload) throws IOException {
        Frame frame = new Frame();
        frame.setFin(true);
        frame.setOpcode((byte) 1);
        frame.setPayload(payload.getBytes(StandardCharsets.UTF_8));

        connection.writeWebSocketFrame(frame);
        updateAuthenticatedSession();

        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, ">> Frame send to client. Opcode = " + Frame.opcodeToString(frame.getOpcode()));

    }

    // send a binary frame to the client
    public void sendBinaryFrame(byte[] payload) throws IOException {
        Frame frame = new Frame();
        frame.setFin(true);
        // Opcode 2 is a WebSocket binary frame; the payload array is passed to the frame as given.
        frame.setOpcode((byte) 2);
        frame.setPayload(payload);

        connection.writeWebSocketFrame(frame);
        updateAuthenticatedSession();

        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, ">> Frame send to client. Opcode = " + Frame.opcodeToString(frame.getOpcode()));

    }

    // send a ping frame to the client
    public void sendPingFrame(byte[] payload) throws IOException {
        Frame frame = new Frame();
        frame.setFin(true);
        // Opcode 9 is a WebSocket ping.
        frame.setOpcode((byte) 9);
        frame.setPayload(payload);

        connection.writeWebSocketFrame(frame);
        updateAuthenticatedSession();

        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, ">> Frame send to client. Opcode = " + Frame.opcodeToString(frame.getOpcode()));

    }

    // send a pong frame to the client
    public void sendPongFrame(byte[] payload) throws IOException {
        Frame frame = new Frame();
        frame.setFin(true);
        // Opcode 10 is a WebSocket pong, normally sent in reply to a ping with the same payload.
        frame.setOpcode((byte) 10);
        frame.setPayload(payload);

        connection.writeWebSocketFrame(frame);
        updateAuthenticatedSession();

        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, ">> Frame send to client. Opcode = " + Frame.opcodeToString(frame.getOpcode()));

    }

    // send a close frame to the client
    public boolean sendCloseFrame() throws IOException {
        // Sends a close frame with no status code or reason.
        return sendCloseFrame(new byte[0]); // empty payload
    }

    // send a close frame to the client
    // returns true if close was sent to the client
    // returns false if connection was already closed or a close frame was already sent from that context
    public boolean sendCloseFrame(byte[] payload) throws IOException {

        // The lock makes the check-then-send-then-flag sequence atomic, so two threads cannot both
        // send a close.
        synchronized (this) {

            if (connection.isClosed()) {
                return false;
            }

            if (closeFrameSentByContext) {
                return false;
            }

            Frame frame = new Frame();
            frame.setFin(true);
            frame.setOpcode((byte) 8);
            frame.setPayload(payload);

            connection.writeWebSocketFrame(frame);
            updateAuthenticatedSession();

            log.message(HTTPdLogAdapterInterface.LOG_DEBUG, ">> Frame send to client. Opcode = " + Frame.opcodeToString(frame.getOpcode()));
            // The flag is set only after the write succeeds; if the write throws, the flag stays
            // false and a later close can be attempted.
            closeFrameSentByContext = true;
            return true;
        }

    } // sendCloseFrame

    // send any frame to the client
    public boolean sendFrame(Frame frame) throws IOException {

        // Follows the same rules as sendCloseFrame, so no frame of any type goes out after this
        // context has sent a close.
        synchronized (this) {

            if (connection.isClosed()) {
                return false;
            }

            if (closeFrameSentByContext) {
                return false;
            }

            connection.writeWebSocketFrame(frame);
            updateAuthenticatedSession();

            log.message(HTTPdLogAdapterInterface.LOG_DEBUG, ">> Frame send to client. Opcode = " + Frame.opcodeToString(frame.getOpcode()));

            // opcode 8 = close frame
            if (frame.getOpcode() == 8) {
                closeFrameSentByContext = true;
            }
            return true;
        }

    } // sendFrame


    public boolean isCloseFrameSentByContext() {
        synchronized (this) {
            return closeFrameSentByContext;
        }
    }


    // WebSocket traffic should also keep active the auth session
    private void updateAuthenticatedSession() {
        if (httpdRequest.getRequestHeader().hasAuthenticatedSession()) {
            httpdRequest.getRequestHeader().getAuthenticatedSession().updateLastUsedTimestamp();
        }
    }
}
