package com.belrora.qahttpd;

/**
 * WebSocket unauthorized access exception class.
 * Used when the requested operation is rejected by the logic of the WebSocket application code.
 * It is commonly used with respect to the authorization settings of the user who submitted the WebSocket request.
 */
public class HTTPdWebSocketUnauthorizedAccessException extends SecurityException {

    /**
     * Constructs a {@code HTTPdWebSocketUnauthorizedAccessException} with no detail message.
     */
    public HTTPdWebSocketUnauthorizedAccessException() {
        // This is an unchecked SecurityException, so processlets may throw it without declaring
        // it. The receiver thread reports the remote address for unauthorized access, counts a
        // rejected frame, pauses 50 ms and closes the connection.
        super();
    }

    /**
     * Constructs a {@code HTTPdWebSocketUnauthorizedAccessException} with the
     * specified detail message.
     *
     * @param message
     *        the detail message
     */
    public HTTPdWebSocketUnauthorizedAccessException(String message) {
        // The message appears in the receiver's log line after the processlet class name.
        super(message);
    }

    /**
     * Constructs a {@code HTTPdWebSocketUnauthorizedAccessException} with the
     * specified detail message and cause.
     *
     * <p> Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message
     *        the detail message
     *
     * @param cause
     *        the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A <tt>null</tt>) value is
     *        permitted, and indicates that the cause is nonexistent or
     *        unknown.)
     */
    public HTTPdWebSocketUnauthorizedAccessException(String message, Throwable cause) {
        // The receiver logs only the message, so details carried in the cause are not written to
        // that log line.
        super(message, cause);
    }

    /**
     * Constructs a {@code HTTPdWebSocketUnauthorizedAccessException} with the
     * specified cause and a detail message of
     * {@code (cause==null ? null : cause.toString())}
     * (which typically contains the class and detail message of {@code cause}).
     * This constructor is useful for UnauthorizedAccess exceptions
     * that are little more than wrappers for other throwables.
     *
     * @param cause
     *        the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method).  (A <tt>null</tt> value is
     *        permitted, and indicates that the cause is nonexistent or
     *        unknown.)
     */
    public HTTPdWebSocketUnauthorizedAccessException(Throwable cause) {
        super(cause);
    }


}
