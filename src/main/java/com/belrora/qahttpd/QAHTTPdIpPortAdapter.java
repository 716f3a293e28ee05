package com.belrora.qahttpd;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * One listening port of the server: the connection adapter class that serves it, and its socket
 * settings.
 */
public class QAHTTPdIpPortAdapter {

    private final String connectionAdapterClass;
    private final SSLServerSocketFactory sslServerSocketFactory;
    private final InetAddress bindAddress;
    private final int externalServerPort;
    private final int internalServerPort;
    private int serverBacklog = 256;

    QAHTTPdIpPortAdapter(String connectionAdapterClass, SSLServerSocketFactory sslServerSocketFactory, InetAddress bindAddress, int externalServerPort, int internalServerPort) {
        this.connectionAdapterClass = connectionAdapterClass;
        this.sslServerSocketFactory = sslServerSocketFactory;
        this.bindAddress = bindAddress;
        this.externalServerPort = externalServerPort;
        this.internalServerPort = internalServerPort;
    }

    String getConnectionAdapterClass() {
        return connectionAdapterClass;
    }

    public SSLServerSocketFactory getSslServerSocketFactory() {
        return sslServerSocketFactory;
    }

    /**
     * @return the local address to listen on, null for all local addresses
     */
    public InetAddress getBindAddress() {
        return bindAddress;
    }

    /**
     * @return the port that clients use, e.g. behind a port forwarding
     */
    public int getExternalServerPort() {
        return externalServerPort;
    }

    /**
     * @return the port the server socket binds
     */
    public int getInternalServerPort() {
        return internalServerPort;
    }

    public int getServerBacklog() {
        return serverBacklog;
    }

}
