package com.belrora.qahttpd;

import java.io.IOException;

/**
 * Thrown when more bytes are read from a connection than its limit allows.
 */
public class HTTPdRequestSizeLimitExceededException extends IOException {

    public HTTPdRequestSizeLimitExceededException(String message) {
        super(message);
    }

}
