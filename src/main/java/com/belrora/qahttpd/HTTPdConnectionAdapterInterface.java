package com.belrora.qahttpd;

import java.io.IOException;
import java.net.Socket;

/**
 * Accepts client sockets on one port and wraps each one in an HTTPdConnection. The server creates
 * an adapter by its class name, calls init once, then getNextConnection in its accept loop.
 */
public interface HTTPdConnectionAdapterInterface {

    int PROTOCOL_HTTP = 1;
    int PROTOCOL_HTTPS = 2;

    static String protocolToString(int protocol) {
        switch (protocol) {
        case PROTOCOL_HTTP : return "HTTP";
        case PROTOCOL_HTTPS : return "HTTPS";
        default : return "???";
        }
    }

    /**
     * @return 1 for plain HTTP, 2 for TLS
     */
    int getProtocol();

    /**
     * Binds the listening socket.
     */
    void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList) throws IOException;

    /**
     * Blocks until a client connects.
     *
     * @return the new connection, or null if the socket was refused
     */
    HTTPdConnection getNextConnection() throws IOException;

    boolean verifySocketAccept(Socket s);

    void shutdown() throws IOException;

}
