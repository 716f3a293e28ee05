/*
 * Starts the agent controller web server: it reads a properties file named by a system property,
 * builds a ServerContext and a QAHTTPdProperties object from its values, then creates and starts
 * the QAHTTPd server. loadAgentControllerProperties must run before the ServerContext is built,
 * because it sets the static config directory that the constructor receives. Logging is wired only
 * after the QAHTTPd object exists, by reading the log adapter back from the properties and casting
 * it to the combined adapter class named earlier. After start, the server context is placed in the
 * httpd hash map; main then polls for startup completion and blocks on join, and any Throwable is
 * printed rather than rethrown.
 */
package com.galnemex.agentcontroller.internal;

import com.belrora.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.belrora.qahttpd.HTTPdCombinedLogAdapter;
import com.belrora.qahttpd.HTTPdCryptoLib;
import com.belrora.qahttpd.HTTPdLogAdapter;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdSQLConnectionPoolSettings;
import com.belrora.qahttpd.QAHTTPd;
import com.belrora.qahttpd.QAHTTPdProperties;
import com.galnemex.tools.lib.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

public class StartAgentController
{
   /**
    * Stays null until loadAgentControllerProperties sets it to the canonical parent directory of
    * the properties file.
    */
   private static File agentControllerConfigDirectory = null;
   
   public static void main(final String[] args)
   {
      try
      {
         System.out.println("Agent Controller V" + ProductSettings.PRODUCT_VERSION);
         
         // Show max. heap size
         System.out.println("Max. Java Memory = " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
         
         // Load agentControllerProperties specified in startup argument -DagentControllerProperties=<path to properties-file>
         final Properties agentControllerProperties = loadAgentControllerProperties();
         
         // Initialize server-context
         final ServerContext serverContext = new ServerContext(agentControllerConfigDirectory, agentControllerProperties);
         
         // Initialize QAHTTPd-server
         final QAHTTPdProperties qahttpdProperties = new QAHTTPdProperties();
         
         // Set server name
         final String serverName = agentControllerProperties.getProperty("ServerName");
         // getProperty returns null when ServerName is absent, and that null is passed on
         // unchecked, as is ServerDNSName below.
         qahttpdProperties.setServerName(serverName);
         
         // Set server DNS name
         final String serverDNSName = agentControllerProperties.getProperty("ServerDNSName");
         qahttpdProperties.setServerDNSName(serverDNSName);
         
         // The same LogLevel value is applied again to the combined log adapter further down;
         // change both together or they will disagree.
         qahttpdProperties.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(agentControllerProperties.getProperty("LogLevel")));
         // main later casts getLogAdapter() to HTTPdCombinedLogAdapter, so naming another class
         // here makes that cast throw ClassCastException.
         qahttpdProperties.setLogAdapterClass("com.belrora.qahttpd.HTTPdCombinedLogAdapter");
         
         // The default applies only when the key is missing; a present but non-numeric value
         // throws NumberFormatException, which the outer catch prints before main returns without
         // a server. The default 3600 seconds is one hour.
         qahttpdProperties.setStaticContentMaxAgeSeconds(Integer.parseInt(agentControllerProperties.getProperty("StaticContentMaxAgeTime", "3600")));
         
         // The default 1800 seconds is 30 minutes.
         qahttpdProperties.setSecurityIpBlacklistBlockTime(Integer.parseInt(agentControllerProperties.getProperty("SecurityIpBlacklistBlockTime", "1800")));
         
         // Optionally add TLS/SSL connections
         final String externalServerPortHTTPS = agentControllerProperties.getProperty("HTTPSExternalServerPort", "");
         // HTTPS is configured only when HTTPSExternalServerPort is non-empty; a missing key falls
         // back to "" and skips the block, and no other port adapter is added in this method.
         if (externalServerPortHTTPS.length() > 0)
         {
            final String jksKeystoreFilePath = agentControllerProperties.getProperty("HTTPSKeyStoreFile", null);
            final String jksKeystorePassword = agentControllerProperties.getProperty("HTTPSKeyStorePassword", null);
            // Keystore path and password default to null when missing and go straight to the
            // crypto library.
            final SSLServerSocketFactory sslServerSocketFactory = HTTPdCryptoLib.getSSLServerSocketFactory("TLS", jksKeystoreFilePath, jksKeystorePassword);
            final int externalHttpsPort = Integer.parseInt(externalServerPortHTTPS);
            // HTTPSInternalServerPort has no default, so a missing key makes parseInt(null) throw
            // NumberFormatException.
            final int internalHttpsPort = Integer.parseInt(agentControllerProperties.getProperty("HTTPSInternalServerPort"));
            // TLSConnectionAdapter reads this socket factory back in its init and binds the
            // internal port; the external port is only recorded on each connection.
            qahttpdProperties.addIpPortAdapter("com.galnemex.agentcontroller.internal.TLSConnectionAdapter", sslServerSocketFactory, null, externalHttpsPort, internalHttpsPort);
         }
         
         // None of the WebSocket and per-IP keys below has a default; any missing one throws from
         // parsing and ends main through the outer catch.
         qahttpdProperties.setMaxWebSocketConnectTimeSeconds(Integer.parseInt(agentControllerProperties.getProperty("MaxWebSocketConnectTimeSeconds")));
         
         qahttpdProperties.setSecurityMaxInboundWebSocketTrafficPerConnection(Long.parseLong(agentControllerProperties.getProperty("MaxInboundWebSocketTrafficPerConnection")));
         qahttpdProperties.setSecurityMaxInboundWebSocketPayloadLengthPerFrame(Long.parseLong(agentControllerProperties.getProperty("MaxInboundWebSocketPayloadPerFrame")));
         qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(Integer.parseInt(agentControllerProperties.getProperty("MaxInboundWebSocketFramesPerIPTimeFrame")));
         qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpLimit(Integer.parseInt(agentControllerProperties.getProperty("MaxInboundWebSocketFramesPerIPLimit")));
         qahttpdProperties.setSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame(Integer.parseInt(agentControllerProperties.getProperty("MaxUnwantedWebSocketFramesPerIpTimeFrame")));
         qahttpdProperties.setSecurityMaxUnwantedWebSocketFramesPerIpLimit(Integer.parseInt(agentControllerProperties.getProperty("MaxUnwantedWebSocketFramesPerIpLimit")));
         
         qahttpdProperties.setSecurityMaxUnauthorizedWebSocketAccessPerIpTimeFrame(Integer.parseInt(agentControllerProperties.getProperty("MaxUnauthorizedWebSocketAccessPerIpTimeFrame")));
         qahttpdProperties.setSecurityMaxUnauthorizedWebSocketAccessPerIpLimit(Integer.parseInt(agentControllerProperties.getProperty("MaxUnauthorizedWebSocketAccessPerIpLimit")));
         // Fixed at 180, not read from the properties file.
         qahttpdProperties.setSecurityMaxConnectionsPerIpLimit(180);
         
         // Only authenticated sessions are enabled, tracked by the cookie named below.
         qahttpdProperties.setEnableAnonymousSessions(false);
         qahttpdProperties.setEnableAuthenticatedSessions(true);
         qahttpdProperties.setAuthenticatedSessionCookieName("AgentControllerAuthSessionId");
         
         
         // Indicate where processlet-classes can be found
         qahttpdProperties.addLoadableClassPath("com/galnemex/agentcontroller/agentapi/*");
         qahttpdProperties.addLoadableClassPath("com/galnemex/agentcontroller/portalapi/*");
         qahttpdProperties.addLoadableClassPath("com/galnemex/agentcontroller/browserapi/*");
         qahttpdProperties.addLoadableClassPath("com/galnemex/agentcontroller/publicapi/*");
         qahttpdProperties.addLoadableClassPath("com/galnemex/agentcontroller/htdocs/*");
         
         // Map request paths to the API processlets
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/AgentApi", "/com/galnemex/agentcontroller/agentapi/AgentApiProcesslet");
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/PortalApi", "/com/galnemex/agentcontroller/portalapi/PortalApiProcesslet");
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/BrowserApi", "/com/galnemex/agentcontroller/browserapi/BrowserApiProcesslet");
         
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/favicon.ico", "/com/galnemex/agentcontroller/htdocs/favicon.ico");
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/login", "/com/galnemex/agentcontroller/htdocs/login.html");
         // The bare root path serves the main product page.
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/", "/com/galnemex/agentcontroller/htdocs/product/main.html");
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/connections", "/com/galnemex/agentcontroller/htdocs/product/connections.html");
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/javaThreads", "/com/galnemex/agentcontroller/htdocs/product/javaThreads.html");
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/internal-log", "/com/galnemex/agentcontroller/htdocs/product/internalLog.html");
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/about", "/com/galnemex/agentcontroller/htdocs/product/about.html");
         
         // amCharts
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric.js/fabric.min.js", "/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/fabric/js/fabric.min.js");
         qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver.js/FileSaver.min.js", "/com/belrora/qahttpd/demo/amcharts/plugins/export/libs/FileSaver/js/FileSaver.min.js");
         
         // Add access filter, configured with the login path
         qahttpdProperties.addRequestFilter("com.galnemex.agentcontroller.internal.AccessFilter", new String[] { "/login" }, "Access Filter");
         
         // Configure Java SQL database connections
         final String sqliteDBDirectory = agentControllerProperties.getProperty("SQLiteDBDirectory");
         // Registers one SQLite adapter under the replication nickname; its single argument is the
         // database file path, e.g. directory /var/db yields /var/db plus the separator plus the
         // replication file name.
         qahttpdProperties.addSQLConnectionAdapter(ProductSettings.REPLICATION_DB_NICKNAME, "com.galnemex.agentcontroller.internal.SQLiteDBAdapter", new String[] 
         {
            sqliteDBDirectory + File.separator + ProductSettings.REPLICATION_DB_FILENAME
         }, new HTTPdSQLConnectionPoolSettings());
         
         final QAHTTPd qahttpd = new QAHTTPd(qahttpdProperties);
         
         // Get the combined log adapter
         HTTPdCombinedLogAdapter combinedLogAdapter = (HTTPdCombinedLogAdapter)qahttpdProperties.getLogAdapter();
         
         // Add log output to stdout
         HTTPdLogAdapter stdoutLogAdapter = new HTTPdLogAdapter();
         combinedLogAdapter.addLogAdapter(stdoutLogAdapter);
         
         // Add log output to a circular memory log adapter kept in the server-context
         HTTPdCircularMemoryLogAdapter memoryLogAdapter = new HTTPdCircularMemoryLogAdapter();
         combinedLogAdapter.addLogAdapter(memoryLogAdapter);
         // The memory log is kept in the server context so other threads can read recent log
         // lines.
         serverContext.setMemoryLogAdapter(memoryLogAdapter);
         
         // Set combined log level
         combinedLogAdapter.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(agentControllerProperties.getProperty("LogLevel")));
         // Logged through the combined adapter, so it reaches both stdout and the memory log.
         combinedLogAdapter.message(HTTPdLogAdapterInterface.LOG_INFO, "Time Zone = " + Utils.getCurrentTimeZoneAsString());
         
         // Start server (in separate thread)
         qahttpd.start();
         
         // Put httpdContext to server-context to make it available for the other threads in this process
         serverContext.setHttpdContext(qahttpd.getHttpdContext());
         
         // Put server-context in httpd-hashmap
         qahttpd.getHttpdContext().getHashMap().putObject("ServerContext", serverContext);
         
         // Wait until QAHTTPd is completely started and operating
         int waitCount = 0;
         // Polls once per second; waitCount reaches 61 after the 61st sleep, so the loop gives up
         // after about 61 seconds by throwing a RuntimeException that the outer catch prints.
         while (!qahttpd.isStartCompleted())
         {
            // sleep is static, so calling it through the current thread instance has the same
            // effect.
            Thread.currentThread().sleep(1000);
            
            waitCount++;
            if (waitCount > 60)
            {
               throw new RuntimeException("QAHTTPd not started");
            }
         }
         
         // Wait for QAHTTPd threads to terminate (forever)
         qahttpd.join();
      }
      catch (final Throwable tr)
      {
         // Every failure in main ends here: the stack trace is printed and main returns.
         tr.printStackTrace();
      }
   }
   
   /**
    * Returns the loaded properties, or prints a fatal message and exits with status 1 when the
    * argument is missing, the file does not exist or it cannot be read.
    */
   private static Properties loadAgentControllerProperties() throws IOException
   {
      // Read agentControllerProperties startup-argument
      final String propertiesFile = System.getProperty("agentControllerProperties");
      if (propertiesFile == null)
      {
         System.out.println("Fatal error: Missing java startup argument -DagentControllerProperties=<path to properties-file>");
         // System.exit does not return, so a null path never reaches new File.
         System.exit(1);
      }
      
      final File f = new File(propertiesFile);
      if (!f.exists())
      {
         System.out.println("Fatal error: Agent Controller properties-file " + propertiesFile + " does not exists, set valid value with -DagentControllerProperties=<path to properties-file>");
         System.exit(1);
      }
      // Canonical form resolves relative paths, e.g. conf/ac.properties run from /opt/ac gives
      // /opt/ac/conf.
      agentControllerConfigDirectory = f.getCanonicalFile().getParentFile();
      
      // Load agent-controller-properties from agentControllerProperties file
      try
      {
         
         final Properties agentControllerProperties = new Properties();
         final FileInputStream fin = new FileInputStream(f);
         agentControllerProperties.load(fin);
         fin.close();
         
         // Set system properties defined in agent-controller-properties file with key starting with "javax."
         for (final Enumeration en = agentControllerProperties.keys(); en.hasMoreElements();)
         {
            String key = (String)en.nextElement();
            // Keys such as javax.net.ssl.trustStore are copied into the JVM system properties,
            // before main builds the TLS socket factory.
            if (key.startsWith("javax."))
            {
               String value = agentControllerProperties.getProperty(key);
               System.setProperty(key, value);
               System.out.println("System Property " + key + " defined");
            }
         }
         
         return agentControllerProperties;
      }
      catch (final IOException ie)
      {
         System.out.println("Fatal error: Agent Controller properties-file " + propertiesFile + " cannot be read or loaded, set valid value with -DagentControllerProperties=<path to properties-file>");
         ie.printStackTrace();
         System.exit(1);
         // Never reached after System.exit, but the compiler needs every path to return or throw.
         throw new RuntimeException("Fatal internal error in loadAgentControllerProperties()");
      }
   }
   
}
