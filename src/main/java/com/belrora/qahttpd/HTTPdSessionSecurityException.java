package com.belrora.qahttpd;

/**
 * Thrown when a session is used in a way that points to a stolen or shared session cookie, for example when
 * the User-Agent changes too often or too many remote addresses use the same session. The session has been
 * removed when this exception is thrown.
 */
public class HTTPdSessionSecurityException extends RuntimeException {

    /**
     * @param message the detail message
     */
    public HTTPdSessionSecurityException(String message) {
        super(message);
    }

}
