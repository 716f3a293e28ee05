package com.belrora.qahttpd;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * WebSocket handshake keys of one worker thread (RFC 6455).
 */
public class HTTPdWebSocketRandom {

    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * The Sec-WebSocket-Accept value: Base64 of the SHA-1 of the client's key and the GUID.
     */
    public String calcServerAcceptKeyB64(String secWebSocketKeyB64) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((secWebSocketKeyB64.trim() + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException nae) {
            // every Java platform has SHA-1
            throw new IllegalStateException(nae);
        }
    }

}
