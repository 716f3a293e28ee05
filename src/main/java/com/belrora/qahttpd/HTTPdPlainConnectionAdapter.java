/*
 * Opens a server socket on the internal port, using the configured backlog and bind address, and
 * then turns each accepted client socket into an HTTPdConnection. init must run first, because
 * getNextConnection and shutdown use the socket, properties and log that it stores. A socket that
 * the context refuses yields null instead of a connection.
 */
package com.belrora.qahttpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts plain HTTP client sockets on the internal port and wraps each one in an HTTPdConnection.
 */
public class HTTPdPlainConnectionAdapter implements HTTPdConnectionAdapterInterface {

    private QAHTTPdContext httpdContext;
    private QAHTTPdIpPortAdapter ipPortAdapter;
    private HTTPdConnectionList connectionList;
    private QAHTTPdProperties httpdProperties;
    private HTTPdLogAdapterInterface log;
    private ServerSocket serverSocket = null;

    @Override
    public int getProtocol() {
        return PROTOCOL_HTTP;
    }

    @Override
    public void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList) throws IOException {
        this.httpdContext = httpdContext;
        this.ipPortAdapter = ipPortAdapter;
        this.connectionList = connectionList;
        this.httpdProperties = httpdContext.getProperties();
        this.log = httpdProperties.getLogAdapter();

        log.message(HTTPdLogAdapterInterface.LOG_INFO, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server starting at port " + ipPortAdapter.getInternalServerPort());
        serverSocket = new ServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server listening on port " + ipPortAdapter.getInternalServerPort());
    }

    @Override
    public HTTPdConnection getNextConnection() throws IOException {
        Socket socket = serverSocket.accept();
        // A negative linger setting leaves SO_LINGER at its default; zero or more enables it with
        // that many seconds.
        if (httpdProperties.getClientSocketsSoLingerSeconds() >= 0) {
            socket.setSoLinger(true, httpdProperties.getClientSocketsSoLingerSeconds());
        }
        // Linger is set before the context check, so it applies even to a refused socket; callers
        // must handle the null return.
        if (!verifySocketAccept(socket)) {
            return null;
        }
        // The read timeout is configured in seconds, so for example 30 becomes 30000 ms.
        socket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);
        // The connection gets both the external and the internal port, and the accept time as its
        // start.
        HTTPdConnection connection = new HTTPdConnection(connectionList, socket, getProtocol(), ipPortAdapter.getExternalServerPort(), ipPortAdapter.getInternalServerPort(), System.currentTimeMillis(), httpdContext);
        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " client connected from " + connection.getRemoteAddress() + " : " + connection.getRemotePort());
        return connection;
    }

    @Override
    public boolean verifySocketAccept(Socket s) {
        return httpdContext.verifySocketAccept(s);
    }

    @Override
    public void shutdown() throws IOException {
        // Closing the server socket makes a thread that is blocked in accept fail with a
        // SocketException.
        serverSocket.close();
    }

}
