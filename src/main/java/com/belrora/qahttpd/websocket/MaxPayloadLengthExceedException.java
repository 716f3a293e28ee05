package com.belrora.qahttpd.websocket;

/**
 * Thrown while reading a WebSocket frame when the frame announces a payload longer than the
 * allowed maximum. It is raised after the frame header and before any payload byte is read, so
 * the connection is left in the middle of a frame and must be closed.
 * <p>
 * A checked exception that is deliberately not an {@link java.io.IOException}, so that callers can
 * tell it apart from a broken connection.
 */
public class MaxPayloadLengthExceedException extends Exception {

    /**
     * Constructs a {@code MaxPayloadLengthExceedException} with the specified detail message.
     *
     * @param message
     *        the detail message
     */
    public MaxPayloadLengthExceedException(String message) {
        super(message);
    }

}
