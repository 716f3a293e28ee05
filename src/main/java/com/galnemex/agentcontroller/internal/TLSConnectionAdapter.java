/*
 * Accepts HTTPS client connections for the QAHTTPd server on a TLS server socket. init must run
 * first: it stores the context, port adapter and connection list and creates the listening socket
 * from the factory carried by the port adapter. getNextConnection then blocks on accept, applies
 * linger, the access check and the read timeout, and wraps the socket in an HTTPdConnection, while
 * shutdown closes the listening socket. Both later methods depend on fields set by init.
 */
package com.galnemex.agentcontroller.internal;

import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdConnectionAdapterInterface;
import com.belrora.qahttpd.HTTPdConnectionList;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.QAHTTPdIpPortAdapter;
import com.belrora.qahttpd.QAHTTPdProperties;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class TLSConnectionAdapter implements HTTPdConnectionAdapterInterface
{
   private QAHTTPdContext httpdContext;
   private QAHTTPdIpPortAdapter ipPortAdapter;
   private HTTPdConnectionList connectionList;
   private QAHTTPdProperties httpdProperties;
   private HTTPdLogAdapterInterface log;
   private SSLServerSocket sslServerSocket = null;
   /**
    * Replaces the factory's default protocol list, so only these two versions are enabled on the
    * listening socket.
    */
   private final static String[] ENABLED_SSL_PROTOCOLS = new String[] { "TLSv1.1", "TLSv1.2" };
   
   @Override
   public int getProtocol()
   {
      return PROTOCOL_HTTPS;
   }
   
   @Override
   public void init(final QAHTTPdContext httpdContext, final QAHTTPdIpPortAdapter ipPortAdapter, final HTTPdConnectionList connectionList) throws IOException
   {
      this.httpdContext = httpdContext;
      this.ipPortAdapter = ipPortAdapter;
      this.connectionList = connectionList;
      
      this.httpdProperties = httpdContext.getProperties();
      this.log = httpdProperties.getLogAdapter();
      
      // Use 2048-bit ephemeral Diffie-Hellman keys
      System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
      
      final SSLServerSocketFactory sslServerSocketfactory = ipPortAdapter.getSslServerSocketFactory();
      
      log.message(HTTPdLogAdapterInterface.LOG_INFO, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server starting at port " + ipPortAdapter.getInternalServerPort());
      
      // Without a bind address the socket listens on all local addresses.
      if (ipPortAdapter.getBindAddress() == null)
      {
         sslServerSocket = (SSLServerSocket)sslServerSocketfactory.createServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog());
      }
      else
      {
         sslServerSocket = (SSLServerSocket)sslServerSocketfactory.createServerSocket(ipPortAdapter.getInternalServerPort(), ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
      }
      
      // Enable TLS protocol versions 1.1 and 1.2 on the server socket
      sslServerSocket.setEnabledProtocols(ENABLED_SSL_PROTOCOLS);
      
      log.message(HTTPdLogAdapterInterface.LOG_DEBUG, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server listening on port " + ipPortAdapter.getInternalServerPort());
      
   }
   
   @Override
   public HTTPdConnection getNextConnection() throws IOException
   {
      
      // Blocks until a client connects; the TLS handshake takes place on the first read or write,
      // not here.
      final SSLSocket sslSocket = (SSLSocket)sslServerSocket.accept();
      
      // Set SO-LINGER according to properties setting
      if (httpdProperties.getClientSocketsSoLingerSeconds() >= 0)
      {
         sslSocket.setSoLinger(true, httpdProperties.getClientSocketsSoLingerSeconds());
      }
      
      // Verify that client socket is accepted, may reject IP-address
      if (!this.verifySocketAccept(sslSocket))
      {
         // Client socket rejected -> ignore
         return null;
      }
      
      // Set Read Timeout on socket
      sslSocket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);
      
      // Create HTTPd Connection with socket
      final HTTPdConnection httpdConnection = new HTTPdConnection(connectionList, sslSocket, getProtocol(), ipPortAdapter.getExternalServerPort(), ipPortAdapter.getInternalServerPort(), System.currentTimeMillis(), httpdContext);
      
      // Log new connection
      log.message(HTTPdLogAdapterInterface.LOG_DEBUG, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " client connected from " + httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());
      
      return httpdConnection;
   }
   
   @Override
   public boolean verifySocketAccept(final Socket s)
   {
      // The accept decision is delegated to the shared httpd context.
      return httpdContext.verifySocketAccept(s);
   }
   
   @Override
   public void shutdown() throws IOException
   {
      sslServerSocket.close();
   }
   
}
