package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;

/**
 * WebSocket processing interface. Means some WebSocket-specific application code. Must be implemented by all WebSocket applications.
 */
public interface HTTPdWebSocketProcessletInterface {
    /**
     *
     * Callback for one-time initialization work tasks, which can be executed right after the WebSocket handshake process completed. <br>
     * Used to send the initial WebSocket frames to the client. Can be omitted if the WebSocket send operations will be done in the following method.
     *
     * @param webSocketContext WebSocket context
     * @param httpdContext QAHTTPd context
     * @throws IOException
     */
    default void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        // do nothing by default
    };

    /**
     *
     * Main execution method of your WebSocket application code must be here. Need to implement it by yourself.
     *
     * @param receivedFrame incoming WebSocket frame from the client
     * @param webSocketContext WebSocket context
     * @param httpdContext QAHTTPd context
     * @throws IOException
     * @throws InterruptedException
     * @throws HTTPdWebSocketUnsupportedDataException
     * @throws HTTPdWebSocketUnauthorizedAccessException
     */
    void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException,
                   HTTPdWebSocketUnsupportedDataException,
                   HTTPdWebSocketUnauthorizedAccessException;

    /**
     *
     * Callback method for the situations when the WebSocket need to send some data to the client itself, asynchronously, out of the normal Request-Response protocol flow.
     *
     * @param webSocketContext WebSocket context
     * @param httpdContext QAHTTPd context
     * @throws IOException
     * @throws InterruptedException
     * @throws HTTPdWebSocketUnsupportedDataException
     * @throws HTTPdWebSocketUnauthorizedAccessException
     */
    void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException,
                   HTTPdWebSocketUnsupportedDataException,
                   HTTPdWebSocketUnauthorizedAccessException;

    /**
     *
     * Callback for the situations when the WebSocket returns a close connection confirmation frame.
     *
     * @param webSocketContext WebSocket context
     * @param httpdContext QAHTTPd context
     * @throws IOException
     */
    default void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
        // do nothing by default
    };
}
