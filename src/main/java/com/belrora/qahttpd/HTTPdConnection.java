/*
 * Wraps one accepted socket, keeping its addresses, ports and streams, and registers itself in the
 * shared connection list. Readers take the counting pushback stream. Writers go through
 * writeContent, which serialises whole writes, so HTTP responses and WebSocket frames from
 * different threads do not interleave. A WebSocket upgrade switches the read timeout off and back
 * on, and close releases the socket and list entry exactly once.
 */
package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * One client connection. It registers itself in the connection list when created and removes
 * itself when closed.
 */
public class HTTPdConnection {

    private final HTTPdConnectionList connectionList;
    private final Socket socket;
    private final int protocol;
    private final int externalServerPort;
    private final int internalServerPort;
    private final long createTimestamp;
    private final String remoteAddress;
    private final int remotePort;
    private final int readTimeoutMillis;
    /**
     * Allows up to 64 bytes to be pushed back after reading ahead, and counts the bytes read.
     */
    private final HTTPdCountingPushbackInputStream countingPushbackInputStream;
    private final OutputStream out;
    private volatile long webSocketUpgradeTimestamp = -1;
    private volatile boolean closed = false;

    public HTTPdConnection(HTTPdConnectionList connectionList, Socket socket, int protocol, int externalServerPort, int internalServerPort, long createTimestamp, QAHTTPdContext httpdContext) throws IOException {
        this.connectionList = connectionList;
        this.socket = socket;
        this.protocol = protocol;
        this.externalServerPort = externalServerPort;
        this.internalServerPort = internalServerPort;
        this.createTimestamp = createTimestamp;
        this.remoteAddress = socket.getInetAddress().getHostAddress();
        this.remotePort = socket.getPort();
        // The socket's timeout at creation is saved so reEnableReadTimeout can restore it after a
        // WebSocket phase.
        this.readTimeoutMillis = socket.getSoTimeout();
        this.countingPushbackInputStream = new HTTPdCountingPushbackInputStream(new BufferedInputStream(socket.getInputStream()), 64);
        this.out = socket.getOutputStream();
        // Registration is the last step, so a failure in an earlier step leaves no entry in the
        // list.
        connectionList.addConnection(this);
    }

    public HTTPdCountingPushbackInputStream getCountingPushbackInputStream() {
        return countingPushbackInputStream;
    }

    /**
     * @return 1 for plain HTTP, 2 for TLS
     */
    public int getProtocol() {
        return protocol;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * Writes and flushes raw bytes; one writer at a time.
     */
    public void writeContent(byte[] data) throws IOException {
        // Locking on the stream makes each write and flush atomic towards other writers on this
        // connection.
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    public void writeWebSocketFrame(Frame frame) throws IOException {
        writeContent(frame.toBytes());
    }

    /**
     * A WebSocket waits for frames as long as it lives.
     */
    public void disableReadTimeout() throws SocketException {
        // A timeout of 0 makes reads block without limit.
        socket.setSoTimeout(0);
    }

    public void reEnableReadTimeout() throws SocketException {
        socket.setSoTimeout(readTimeoutMillis);
    }

    public void setWebSocketUpgradeTimestamp() {
        webSocketUpgradeTimestamp = System.currentTimeMillis();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the socket and removes the connection from the list; a second call does nothing.
     */
    public void close() {
        // The check and set run under the lock so only the first caller goes on; closing and
        // removal happen outside it.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException ie) {
            // already closed by the client
        }
        // Runs even when socket.close failed, so the list never keeps a closed connection.
        connectionList.removeConnection(this);
    }

}
