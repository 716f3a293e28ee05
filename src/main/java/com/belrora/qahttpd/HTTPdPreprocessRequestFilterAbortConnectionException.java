package com.belrora.qahttpd;

/**
 * Thrown when a preprocess request filter aborts the connection.
 */
public class HTTPdPreprocessRequestFilterAbortConnectionException extends Exception {

    public HTTPdPreprocessRequestFilterAbortConnectionException(String message) {
        super(message);
    }

}
