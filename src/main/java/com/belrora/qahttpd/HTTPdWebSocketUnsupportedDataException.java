package com.belrora.qahttpd;

/**
 * WebSocket unsupported data exception class.
 * Used when the WebSocket data arrived from client, cannot be parsed and processed by WebSocket application code due to unsupported encoding.
 */
public class HTTPdWebSocketUnsupportedDataException extends UnsupportedOperationException {

    /**
     * Constructs an {@code HTTPdWebSocketUnsupportedDataException} with no
     * detail message.
     */
    public HTTPdWebSocketUnsupportedDataException() {
        // This is an unchecked UnsupportedOperationException. The receiver thread reports the
        // remote address for an unwanted frame, counts a rejected frame, pauses 50 ms and closes
        // the connection.
        super();
    }

    /**
     * Constructs an {@code HTTPdWebSocketUnsupportedDataException} with the
     * specified detail message.
     *
     * @param message
     *        the detail message
     */
    public HTTPdWebSocketUnsupportedDataException(String message) {
        // The message appears in the receiver's log line after the processlet class name.
        super(message);
    }

    /**
     * Constructs a {@code HTTPdWebSocketUnsupportedDataException} with the
     * specified detail message and cause.
     *
     * <p> Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message
     *        the detail message (which is saved for later retrieval
     *        by the {@link #getMessage()} method)
     *
     * @param cause
     *        the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A {@code null} value
     *        is permitted, and indicates that the cause is nonexistent or
     *        unknown.)
     */
    public HTTPdWebSocketUnsupportedDataException(String message, Throwable cause) {
        // The receiver logs only the message, so details carried in the cause are not written to
        // that log line.
        super(message, cause);
    }

    /**
     * Constructs an {@code HTTPdWebSocketUnsupportedDataException} with the
     * specified cause and a detail message of
     * {@code (cause==null ? null : cause.toString())}
     * (which typically contains the class and detail message of {@code cause}).
     * This constructor is useful for exceptions
     * that are little more than wrappers for other throwables.
     *
     * @param cause
     *        the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A {@code null} value is
     *        permitted, and indicates that the cause is nonexistent or
     *        unknown.)
     */
    public HTTPdWebSocketUnsupportedDataException(Throwable cause) {
        super(cause);
    }

}
