package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.script.ScriptException;

/**
 * This class implements the processing of a HTTP request.<br>
 * 
 * As class member there is only storage of elements that are commonly used, set in the constructor and used by several processing methods. Otherwise
 * everything is a local member resp. return value of the processing methods.
 */
public class HTTPdProcessEngine {

  private static final String JAVA_CLASS_MAGIC_NUMBER = "CAFEBABE";

  private QAHTTPd qaHTTPd;

  private HTTPdWorkerThread workerThread;

  private HTTPdConnection connection;

  private QAHTTPdContext httpdContext;

  private QAHTTPdProperties httpdProperties;

  private HTTPdLogAdapterInterface log;

  /**
   * Stays -1 until execute has parsed a request header.
   */
  private long firstReceivedByteTimeStamp = -1;

  private long startProcessingTimeStamp = -1;

  /**
   * Stays 0 when execute returns before the body is read, for example on 429 or a preprocess
   * filter failure.
   */
  private long requestContentReadTime = 0;

  /**
   * Constructor of process engine class to do the HTTP request processing.<br>
   * 
   * @param qaHTTPd
   *          HTTP server instance, provides the reloadable class loader
   * @param workerThread
   *          Worker thread object
   * @param connection
   *          Connection object based on socket
   * @param httpdContext
   *          Shared context object for all HTTP server threads
   */
  HTTPdProcessEngine(QAHTTPd qaHTTPd, HTTPdWorkerThread workerThread, HTTPdConnection connection, QAHTTPdContext httpdContext) {
    this.qaHTTPd = qaHTTPd;
    this.workerThread = workerThread;
    this.connection = connection;
    this.httpdContext = httpdContext;
    this.httpdProperties = httpdContext.getProperties();
    this.log = httpdProperties.getLogAdapter();
  }

  /**
   * Process a HTTP request by doing the following steps:<br>
   * <ul>
   * <li>Create and parse the HTTP request header from socket input stream</li>
   * <li>Determine the method to process the requested path</li>
   * <li>Create and send the HTTP response message</li>
   * </ul>
   * Java classes addressed by the request path are (re)loaded by the reloadable byte array class loader.<br>
   * 
   * @return HTTP response header
   * @throws HTTPdPreprocessRequestFilterAbortConnectionException
   *           Abort connection exception thrown by preprocess request filter
   */
  public HTTPdResponseHeader execute() throws IOException, HTTPdPreprocessRequestFilterAbortConnectionException {
    // Before creating the new request, reset the previous request bytes received counter
    connection.getCountingPushbackInputStream().resetByteCount();
    // Set connection server security option for maximum request size
    connection.getCountingPushbackInputStream().setMaxByteCountLimit(httpdProperties.getSecurityMaxRequestSize());

    // Create request header object and retrieve request processing timestamps (Start of first and last byte read)
    HTTPdRequestHeader requestHeader = new HTTPdRequestHeader(httpdProperties, connection, workerThread);
    // Both timestamps come from the parsed header, so they are set before any early return below.
    firstReceivedByteTimeStamp = requestHeader.getFirstReceivedByteTimeStamp();
    startProcessingTimeStamp = requestHeader.getRequestHeaderFullyReceivedTimeStamp();

    // Verify whether the server process may process this new HTTP request
    if (!httpdContext.verifyNewHttpRequest(connection.getRemoteAddress())) {
      int httpStatusCode = 429; // Too Many Requests
      HTTPdErrorResponseContent responseContent = new HTTPdErrorResponseContent(httpStatusCode);
      // Content-Length is the byte count of the UTF-8 encoding, not the character count.
      byte[] responseContentBytes = responseContent.getHTML().getBytes("UTF-8");
      HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, true, httpdProperties);
      responseHeader.setStatusCode(httpStatusCode);
      responseHeader.setHttpVersion(requestHeader.getHttpVersion());
      responseHeader.addHeaderField("Connection", "close");
      responseHeader.addHeaderField("Content-Type", "text/html");
      responseHeader.addHeaderField("Content-Length", "" + responseContentBytes.length);
      responseHeader.transmit(connection);
      connection.writeContent(responseContentBytes);
      return responseHeader;
    }

    // Optional HTTP cookie-based anonymous session processing
    if (httpdProperties.isEnableAnonymousSessions()
        && !httpdProperties.isAnonymousSessionsExcludePath(requestHeader.getRequestPath())
        && (!httpdProperties.isAnonymousSessionsSecureOnly()
        || (httpdProperties.isAnonymousSessionsSecureOnly() && connection.getProtocol() == HTTPdConnectionAdapterInterface.PROTOCOL_HTTPS))) {
      // Flag new creation of cookie-based session
      boolean createNewAnonymousSession = true;
      // HTTP request header contains anonymous session cookie?
      String anonymousSessionCookieValue = requestHeader.getCookieValue(httpdProperties.getAnonymousSessionCookieName());
      if (anonymousSessionCookieValue != null) {
        // Parse anonymous session cookie
        HTTPdSessionIdGenerator sessionIdGenerator = new HTTPdSessionIdGenerator(anonymousSessionCookieValue);
        // An invalid anonymous cookie is reported, then createNewAnonymousSession stays true, so
        // the client receives a fresh session cookie.
        if (!sessionIdGenerator.isFormallyValid()) {
          // Invalid anonymous session cookie
          log.message(HTTPdLogAdapterInterface.LOG_INFO, "Malformed or invalid anonymous session cookie received");
          // Report possible invalid anonymous session request to IPBlacklistThread
          httpdContext.getIpBlacklistThread().reportInvalidAnonymousSessionRequest(connection.getRemoteAddress());
          // create a new anonymous session
        }
        else {
          // Search for the session id and update last used date
          HTTPdAnonymousSession anonymousSession = httpdContext.getAnonymousSessionMap().updateLastUsed(sessionIdGenerator.getSessionIdRandom(),
              connection.getRemoteAddress(), requestHeader.getUserAgent(), httpdContext);
          if (anonymousSession != null) {
            // Add session info to request header
            requestHeader.setAnonymousSession(anonymousSession, null);
            // Do not create a new session
            createNewAnonymousSession = false;
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG,
                "Anonymous session updated. Session Id random = " + HTTPdUtils.bytesToHex(sessionIdGenerator.getSessionIdRandom()));
          }
          else {
            // Session Id was not found
            // Create a new anonymous session at the end of this processing code (createNewAnonymousSession == true)
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG,
                "Failed to update anonymous session. Session Id random = " + HTTPdUtils.bytesToHex(sessionIdGenerator.getSessionIdRandom()));
          }
        }
      }
      // This runs when there was no cookie, the cookie was invalid, or the session id was unknown.
      if (createNewAnonymousSession == true) {
        // Create a new anonymous session and add it to the session map
        HTTPdSessionIdGenerator sessionIdGenerator = new HTTPdSessionIdGenerator();
        HTTPdAnonymousSession anonymousSession = new HTTPdAnonymousSession(sessionIdGenerator.getSessionIdRandom(),
            sessionIdGenerator.getSessionTimeStamp(), connection.getRemoteAddress(), requestHeader.getUserAgent());
        httpdContext.getAnonymousSessionMap().addNewSession(anonymousSession);
        // Add session info to request header and set session cookie in response header
        requestHeader.setAnonymousSession(anonymousSession, sessionIdGenerator.getEncryptedSessionId());
        log.message(HTTPdLogAdapterInterface.LOG_DEBUG,
            "New anonymous session created. Session Id random = " + HTTPdUtils.bytesToHex(sessionIdGenerator.getSessionIdRandom()));
      }
    }

    // Optional HTTP cookie-based authenticated session processing
    if (httpdProperties.isEnableAuthenticatedSessions()
        && (!httpdProperties.isAuthenticatedSessionsSecureOnly()
        || (httpdProperties.isAuthenticatedSessionsSecureOnly() && connection.getProtocol() == HTTPdConnectionAdapterInterface.PROTOCOL_HTTPS))) {
      // HTTP request header contains authenticated session cookie?
      String authenticatedSessionCookieValue = requestHeader.getCookieValue(httpdProperties.getAuthenticatedSessionCookieName());
      if (authenticatedSessionCookieValue != null) {
        // Parse authenticated session cookie with the server key pair
        HTTPdSecureSessionIdGenerator secureSessionIdGenerator = new HTTPdSecureSessionIdGenerator(httpdContext.getHttpdKeyPair(),
            authenticatedSessionCookieValue);
        // Unlike anonymous sessions, an invalid authenticated cookie never creates a session. The
        // client is only told to delete the cookie.
        if (secureSessionIdGenerator.isFormallyValid() == false) {
          // Invalid cookie
          httpdContext.getIpBlacklistThread().reportInvalidAuthenticatedSessionRequest(connection.getRemoteAddress());
          // Disable session cookie at client side
          requestHeader.setForceDeleteAuthenticatedSession();
          log.message(HTTPdLogAdapterInterface.LOG_WARN, "Malformed or invalid authenticated session cookie received");
        }
        else {
          // Search for the session id and update last used date (only if still valid session entry in map)
          HTTPdAuthenticatedSession authenticatedSession = httpdContext.getAuthenticatedSessionMap().updateLastUsed(
              secureSessionIdGenerator.getSessionIdRandom(), connection.getRemoteAddress(), requestHeader.getUserAgent(), httpdContext);
          if (authenticatedSession != null) {
            // Session entry found and still valid
            // Add session info to request header
            requestHeader.setAuthenticatedSession(authenticatedSession, null);
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG,
                "Authenticated session updated. Session Id random = " + HTTPdUtils.bytesToHex(secureSessionIdGenerator.getSessionIdRandom()));
          }
          else {
            // Session Id is not valid (anymore), deny access
            requestHeader.setForceDeleteAuthenticatedSession();
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG,
                "Failed to update authenticated session. Session Id random = " + HTTPdUtils.bytesToHex(secureSessionIdGenerator.getSessionIdRandom()));
          }
        }
      }
    }

    // Apply URI rewrite rules
    String rewritePath = httpdProperties.getRequestPathRewriteMap().getRewritePath(requestHeader.getRequestPath());
    // A "?" in the rewrite target replaces the request query. For example, "/new/page?x=1" gives
    // path "/new/page" and query "x=1". Without a "?" the original query is kept.
    if (rewritePath != null) {
      int rewriteQueryIndex = rewritePath.indexOf("?");
      if (rewriteQueryIndex != -1) {
        String rewriteQuery = rewritePath.substring(rewriteQueryIndex + 1);
        requestHeader.setRequestQuery(rewriteQuery);
        rewritePath = rewritePath.substring(0, rewriteQueryIndex);
      }
      log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Rewriting URL request: old path = " + requestHeader.getRequestPath() + ", new path = " + rewritePath);
      requestHeader.setRequestPath(rewritePath);
    }

    // Fill worker thread processing info
    workerThread.setProcessingInfo(requestHeader.getRequestMethod() + " " + requestHeader.getRequestPath());
    // Process all registered preprocess request filter element
    for (HTTPdPreprocessRequestFilterElement preprocessRequestFilterElement : httpdProperties.getPreprocessRequestFilterList()) {
      HTTPdAbstractPreprocessRequestFilter preprocessRequestFilter = null;
      try {
        // A new filter instance is created for every request.
        preprocessRequestFilter = preprocessRequestFilterElement.newInstance();
        preprocessRequestFilter.filterRequest(connection, requestHeader, httpdContext, workerThread, preprocessRequestFilterElement.getConfigurationArgs());
      }
      catch (Throwable tr) {
        log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Failed to process preprocess request filter " + preprocessRequestFilterElement.getPreprocessFilterClassName(), tr);
        // Catching Throwable here to prevent unexpected errors from crashing this thread, should return a HTTP 500 Internal Server Error
        return responseError(requestHeader, 500);
      }
      // An abort request from a preprocess filter is thrown as an exception rather than answered,
      // so no response is written here.
      if (preprocessRequestFilter.isAbortConnection()) {
        throw new HTTPdPreprocessRequestFilterAbortConnectionException(preprocessRequestFilter.getAbortMessage());
      }
    }
    // Read HTTP request content
    HTTPdRequest httpdRequest;
    try {
      // The request body is read after the preprocess filters and before the path security check
      // and the request filters. A malformed multipart body ends in 400.
      httpdRequest = new HTTPdRequest(requestHeader, connection, httpdProperties);
      // Save request content reading duration for return in class method
      requestContentReadTime = httpdRequest.getRequestContentReadTime();
    }
    catch (HTTPdMultipartRequestException mre) {
      log.message(HTTPdLogAdapterInterface.LOG_ERROR, mre.getMessage(), mre);
      return responseError(requestHeader, 400);
    }
	
    // Verify that the request path contains only secure chars and text patterns
    if (httpdProperties.isSecureRequestPath(requestHeader.getRequestPath()) == false) {
      log.message(HTTPdLogAdapterInterface.LOG_ERROR,
          "Invalid char or text pattern in HTTP request path. Supported save chars are " + new String(httpdProperties.getSecurityRequestPathSaveCharset()));
      return responseError(requestHeader, 400);
    }

    // Check access to internal server status pages
    if (requestHeader.getRequestPath().startsWith("/com/belrora/qahttpd/demo/")) {
      if (httpdProperties.isServerStatusPageEnabled() == false) {
        log.message(HTTPdLogAdapterInterface.LOG_WARN, "Bad request for disabled internal server status pages");
        return responseError(requestHeader, 400);
      }
      else {
        if (httpdContext.getProperties().isServerStatusPageEnabledIpOrAuthSession(httpdRequest.getRemoteAddress(), httpdRequest) == false) {
          log.message(HTTPdLogAdapterInterface.LOG_WARN, "Access to internal server status pages not allowed from remote IP " + httpdRequest.getRemoteAddress());
          return responseError(requestHeader, 400);
        }
      }
    }

    // Process all registered request filter element
    for (HTTPdRequestFilterElement requestFilterElement : httpdProperties.getRequestFilterList()) {
      // Each request filter is instantiated per request, and any failure ends processing with 500.
      try {
	    HTTPdAbstractRequestFilter requestFilter = requestFilterElement.newInstance();
	    requestFilter.filterRequest(connection, httpdRequest, httpdContext, requestFilterElement.getConfigurationArgs());
		// Return response from request filter if request processing should be aborted
	    if (requestFilter.isAbortRequest()) {
	      HTTPdResponse abortResponse = requestFilter.getAbortResponse();
	      abortResponse.transmit();
          return abortResponse.getResponseHeader();
	    }
      }
      catch (Throwable tr) {
        log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Failed to process request filter " + requestFilterElement.getRequestFilterClassName(), tr);
        // Catching Throwable here to prevent unexpected errors from crashing this thread, should return a HTTP 500 Internal Server Error
        return responseError(requestHeader, 500);
      }
    }

    // Extract path relative to ClassLoader if path starts with "/", then check classpath for filter
    String classLoaderResource = requestHeader.getRequestPath();
    // Class loader resource names carry no leading "/", so it is removed before the lookup.
    if (classLoaderResource.startsWith("/")) {
      classLoaderResource = classLoaderResource.substring(1);
    }
    // An empty path, such as "/" after stripping, is never looked up on the classpath and goes
    // straight to the disk document root.
    if (classLoaderResource.length() > 0 && httpdProperties.isLoadableClasspath(classLoaderResource)) {
      String requestPathFileExtension = requestHeader.getRequestPathFileExtension();
      if (requestPathFileExtension == null) {
        // A path without a file extension is treated as a class name. For example, "/com/x/Foo"
        // becomes the resource "com/x/Foo.class".
        classLoaderResource = classLoaderResource + ".class";
      }
      InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(classLoaderResource);
      // If the resource is not found, processing falls through to the disk document root below
      // instead of returning 404.
      if (in != null) {
        // Stream set up for resource, data can be read
        BufferedInputStream bin = null;
        try {
          bin = new BufferedInputStream(in);
          log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Resource found by class loader: " + classLoaderResource);
          // Check whether addressed class/resource is a Java class file
          if (classLoaderResource.endsWith(".class")) {
            // Read complete class bytecode
            ByteArrayOutputStream inBout = new ByteArrayOutputStream(4096);
            byte[] inBuffer = new byte[4096];
            int inLen = bin.read(inBuffer);
            while (inLen != -1) {
              inBout.write(inBuffer, 0, inLen);
              inLen = bin.read(inBuffer);
            }
            inBout.close();
            byte[] cByteArray = inBout.toByteArray();
            // Check whether class file can be a valid java class by looking for magic bytes 0xCAFEBABE at the beginning
            StringBuilder sb = new StringBuilder();
            // Only the first four bytes are turned into hex, so at most eight characters are
            // compared. With a Byte argument, %02X prints negative values unsigned, so the byte
            // sequence CA FE BA BE yields "CAFEBABE". A file shorter than four bytes gives a
            // shorter string, fails the comparison and ends in 400.
            for (int x = 0; x < cByteArray.length; x++) {
              sb.append(String.format("%02X", cByteArray[x]));
              if (x == 3) {
                break;
              }
            }
            if (sb.toString().compareTo(JAVA_CLASS_MAGIC_NUMBER) == 0) {
              // (Re)load class, overwriting cached class in class loader
              Class<?> clazz = qaHTTPd.getReloadableByteArrayClassLoader().defineClass(cByteArray);
              // Each request creates a fresh instance through the no-argument constructor. A class
              // without an accessible one ends in the catch below with 500.
              if (HTTPdStreamletInterface.class.isAssignableFrom(clazz)) {
                try {
                  HTTPdStreamletInterface streamletInstance = (HTTPdStreamletInterface) clazz.getDeclaredConstructor().newInstance();
                  // First verify whether this streamlet implements the requested HTTP method
                  if (isAllowedHttpMethod(requestHeader.getRequestMethod(), streamletInstance.getAllowedHTTPRequestMethods()) == false) {
                    ArrayList<HTTPdHeaderField> addHeaderFieldList = new ArrayList<HTTPdHeaderField>();
                    addHeaderFieldList.add(new HTTPdHeaderField("Allow", allowedHttpMethodsToString(streamletInstance.getAllowedHTTPRequestMethods())));
                    // A method not listed by the streamlet yields 501 together with an Allow
                    // header naming the methods it does support.
                    return responseError(requestHeader, 501, addHeaderFieldList);
                  }
                  // ---------------------------------
                  // Prepare HTTP response header
                  HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
                  // Streamlet responses start with client caching disabled. The streamlet
                  // transmits the response itself and returns the header it used.
                  responseHeader.setDisableClientCache();
                  // ---------------------------------
                  // Process streamlet object
                  return streamletInstance.execute(httpdRequest, responseHeader, connection, httpdContext);
                }
                catch (Throwable tr) {
                  log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Failed to process streamlet " + classLoaderResource, tr);
                  // Catching Throwable here to prevent unexpected errors from crashing this thread, should return a HTTP 500 Internal Server Error
                  return responseError(requestHeader, 500);
                }
              }
              else if (HTTPdWebletInterface.class.isAssignableFrom(clazz)) {
                try {
                  HTTPdWebletInterface webletInstance = (HTTPdWebletInterface) clazz.getDeclaredConstructor().newInstance();
                  // Verify whether this weblet implements the requested HTTP method
                  if (isAllowedHttpMethod(requestHeader.getRequestMethod(), webletInstance.getAllowedHTTPRequestMethods()) == false) {
                    ArrayList<HTTPdHeaderField> addHeaderFieldList = new ArrayList<HTTPdHeaderField>();
                    addHeaderFieldList.add(new HTTPdHeaderField("Allow", allowedHttpMethodsToString(webletInstance.getAllowedHTTPRequestMethods())));
                    return responseError(requestHeader, 501, addHeaderFieldList);
                  }
                  // Override worker thread timeout values for this special weblet
                  Integer webletMaxProcessingTime = webletInstance.overrideMaxProcessingTime();
                  if (webletMaxProcessingTime != null) {
                    long workerThreadStartBusyTimestamp = workerThread.getStartBusyTimestamp();
                    // The override is applied only when the worker thread reports a positive busy
                    // start timestamp. Otherwise the configured timeouts stay in force.
                    if (workerThreadStartBusyTimestamp > 0) {
                      // The busy timeout is the time already spent plus the weblet's allowance.
                      // For example, 3 seconds busy and an override of 60 give a busy timeout of
                      // 63 seconds and an execution timeout of 60. The division truncates, so 3999
                      // ms counts as 3 seconds.
                      int workerThreadBusySeconds = (int) ((System.currentTimeMillis() - workerThreadStartBusyTimestamp) / 1000);
                      workerThread.overrideWorkerThreadBusyTimeoutSeconds(workerThreadBusySeconds + webletMaxProcessingTime);
                      workerThread.overrideWorkerThreadExecutionTimeoutSeconds(webletMaxProcessingTime);
                    }
                  }
                  // Process "normal" weblet
                  HTTPdResponse httpdResponse = new HTTPdResponse(httpdRequest, connection, httpdContext);
                  webletInstance.execute(httpdRequest, httpdResponse, httpdContext);
                  httpdResponse.transmit();
                  return httpdResponse.getResponseHeader();
                }
                catch (Throwable tr) {
                  log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Failed to process weblet " + classLoaderResource, tr);
                  // Catching Throwable here to prevent unexpected errors from crashing this thread, should return a HTTP 500 Internal Server Error
                  return responseError(requestHeader, 500);
                }
              }
              else if (HTTPdWebSocketProcessletInterface.class.isAssignableFrom(clazz) && requestHeader.isWebSocketUpgradeRequest()) {
                // Upgrade connection to WebSocket communication for RFC 6455
                String secWebSocketKeyB64 = requestHeader.getHeaderField("Sec-WebSocket-Key");
                HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, false, httpdProperties);
                responseHeader.setStatusCode(101);
                responseHeader.addHeaderField("Upgrade", "websocket");
                responseHeader.addHeaderField("Connection", "Upgrade");
                // The accept key is derived from the client's Sec-WebSocket-Key. The 101 response
                // must carry it for the client to accept the upgrade.
                responseHeader.addHeaderField("Sec-WebSocket-Accept", workerThread.getWebSocketRandom().calcServerAcceptKeyB64(secWebSocketKeyB64));
                responseHeader.transmit(connection);
                connection.setWebSocketUpgradeTimestamp();
                // Update received bytes counters (for request header and body)
                httpdContext.addToTotalBytesReceived(connection.getCountingPushbackInputStream().getByteCount());
                connection.getCountingPushbackInputStream().resetByteCount();
                connection.getCountingPushbackInputStream().setMaxByteCountLimit(httpdProperties.getSecurityMaxInboundWebSocketTrafficPerConnection());
                // Update HTTP status code counter (HTTP 101)
                httpdContext.getHttpStatusCodeStatistic().addResponseCode(responseHeader.getStatusCode());
                // Processing a WebSocket connection (RFC 6455)
                log.message(HTTPdLogAdapterInterface.LOG_INFO, "Connection upgraded to WebSocket communication");
                // Create a WebSocket context used for communication
                HTTPdWebSocketContext webSocketContext = new HTTPdWebSocketContext(connection, httpdRequest, httpdContext);
                // WebSocket processlet and helper thread for reading frames from the input stream parallel to the processlet
                HTTPdWebSocketProcessletInterface processletInstance = null;
                HTTPdWebSocketReceiverThread webSocketReceiverThread = null;
                // The authenticated session, if any, is notified of authenticated WebSocket usage
                HTTPdAuthenticatedSession authenticatedSession = requestHeader.getAuthenticatedSession();
                try {
                  // Initiate processlet code
                  processletInstance = (HTTPdWebSocketProcessletInterface) clazz.getDeclaredConstructor().newInstance();
                  // Mark worker thread as WebSocket execution
                  workerThread.setWebSocketExecution();
                  // Name this WebSocket connection in the processing info
                  workerThread.setProcessingInfo(workerThread.getProcessingInfo() + " [WebSocket]");
                  // Disable the read timeout used while reading the request header
                  connection.disableReadTimeout();
                  // Start WebSocket Receiver Thread for parallel reading of frames from socket
                  webSocketReceiverThread = new HTTPdWebSocketReceiverThread(webSocketContext, workerThread, processletInstance, httpdContext);
                  webSocketReceiverThread.setName(Thread.currentThread().getName() + "-WebSocket");
                  webSocketReceiverThread.setDaemon(true);
                  // Notification to authenticated session about start of WebSocket processlet class
                  if (authenticatedSession != null) {
                    // The session is handed the receiver thread together with the request header
                    // id. The same id is used in the finally block to end the registration.
                    httpdContext.getAuthenticatedSessionMap().authenticatedWebSocketProcessletExecuteStart(requestHeader.getRequestHeaderId(), authenticatedSession, webSocketReceiverThread);
                  }
                  // Open, execute and close the WebSocket processlet
                  processletInstance.onOpen(webSocketContext, httpdContext);
                  // The receiver is started once onOpen has passed, so no frame reaches the
                  // processlet before onOpen accepted the connection; it then reads frames in
                  // parallel with execute, which runs in this thread. It is a daemon thread so it
                  // never keeps the JVM alive.
                  webSocketReceiverThread.start();
                  // The execution method of the processlet runs in this thread
                  processletInstance.execute(webSocketContext, httpdContext);
                  // Was sendCloseFrame() used during execution of processlet?  
                  if (webSocketContext.sendCloseFrame()) {
                    // Wait 5 seconds before closing TCP socket
                    try {
                      Thread.sleep(5000);
                    }
                    catch (InterruptedException ie) {
                      // nothing
                    }
                  }
                }
                catch (InterruptedException ie) {
                  // Interrupted, e.g. max connection time expired
                  // Send close frame, with server close code 1001
                  if (workerThread.isMaxWebSocketConnectTimeExpired()) {
                    // A close frame is attempted only while the socket is still open.
                    if (connection.isClosed() == false) {
                      log.message(HTTPdLogAdapterInterface.LOG_INFO,
                          "WebSocket max connection time expired (" + httpdProperties.getMaxWebSocketConnectTimeSeconds() + " seconds) / Send closing frame");
                      // Re-enable read time outs on socket
                      connection.reEnableReadTimeout();
                      // Mark the receiver thread to abort
                      webSocketReceiverThread.setMarkAbort();
                      // Frame with close code and close reason
                      Frame closeFrame = new Frame();
                      closeFrame.setFin(true);
                      // Opcode 8 is the RFC 6455 close frame. FIN is set because the close frame
                      // is sent as a single unfragmented frame.
                      closeFrame.setOpcode((byte) 8);
                      ByteArrayOutputStream bout = new ByteArrayOutputStream();
                      // The close payload starts with a two-byte big-endian close code followed by
                      // a UTF-8 reason, as RFC 6455 defines it. Here 3 * 256 + 233 = 1001.
                      bout.write(3);
                      bout.write(233);
                      bout.write("Max Connection Time Expired".getBytes("UTF-8"));
                      bout.close();
                      closeFrame.setPayload(bout.toByteArray());
                      // Send frame. If the frame was sent out in this moment wait for five seconds so the closing data is transferred
                      if (webSocketContext.sendFrame(closeFrame) == true) {
                        try {
                          Thread.sleep(5000);
                        }
                        catch (InterruptedException ie2) {
                          // nothing
                        }
                      }
                    }
                  }
                }
                catch (HTTPdWebSocketUnsupportedDataException ude) {
                  log.message(HTTPdLogAdapterInterface.LOG_WARN,
                      "Unsupported data received in " + clazz.getName() + ": " + ude.getMessage() + " / WebSocket connection aborted");
                  // Re-enable read time outs on socket
                  connection.reEnableReadTimeout();
                  // Mark the receiver thread to abort
                  webSocketReceiverThread.setMarkAbort();
                  // Add IP to bad guy list
                  httpdContext.getIpBlacklistThread().reportUnwantedWebSocketFrame(connection.getRemoteAddress());
                }
                catch (HTTPdWebSocketUnauthorizedAccessException uae) {
                  log.message(HTTPdLogAdapterInterface.LOG_WARN,
                      "Unauthorized access to " + clazz.getName() + ": " + uae.getMessage() + " / WebSocket connection aborted");
                  // Re-enable read time outs on socket
                  connection.reEnableReadTimeout();
                  // Mark the receiver thread to abort
                  webSocketReceiverThread.setMarkAbort();
                  // Add IP to bad guy list
                  httpdContext.getIpBlacklistThread().reportUnauthorizedWebSocketAccess(connection.getRemoteAddress());
                }
                catch (Throwable tr) {
                  log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Failed to process WebSocket processlet " + classLoaderResource, tr);
                  // Re-enable read time outs on socket
                  connection.reEnableReadTimeout();
                  // Mark the receiver thread to abort (not yet started if the processlet could not be created)
                  if (webSocketReceiverThread != null) {
                    webSocketReceiverThread.setMarkAbort();
                  }
                  // catching Throwable here to prevent unexpected errors from crashing this thread
                  // return a HTTP 500 Internal Server Error not possible here
                  // all data already sent with headers, send a close frame with server close code 1011 - server unexpected condition
                  Frame closeFrame = new Frame();
                  closeFrame.setFin(true);
                  closeFrame.setOpcode((byte) 8);
                  ByteArrayOutputStream bout = new ByteArrayOutputStream();
                  // Same close payload layout as the 1001 frame: 3 * 256 + 243 = 1011, followed by
                  // the UTF-8 reason text.
                  bout.write(3);
                  bout.write(243);
                  bout.write("Internal Server Error".getBytes("UTF-8"));
                  bout.close();
                  closeFrame.setPayload(bout.toByteArray());
                  // Send frame. If the frame was sent out in this moment wait for five seconds so the closing data is transferred
                  if (webSocketContext.sendFrame(closeFrame) == true) {
                    try {
                      Thread.sleep(5000);
                    }
                    catch (InterruptedException ie2) {
                      // nothing
                    }
                  }
                }
                finally {
                  // Execute WebSocketProcesslet class method onClose even when unexpected error or InterruptedException occurred
                  if (processletInstance != null) {
                    processletInstance.onClose(webSocketContext, httpdContext);
                  }
                  // Notify authenticated session about end of WebSocket processlet class, let him remove this connection from the map
                  if (authenticatedSession != null) {
                    httpdContext.getAuthenticatedSessionMap().authenticatedWebSocketProcessletExecuteEnd(requestHeader.getRequestHeaderId());
                  }
                }
                // Try to stop the receiver thread or hope that reading from outputstream has ended
                if (webSocketReceiverThread != null) {
                  webSocketReceiverThread.interrupt();
                }
                // After a WebSocket communication, the connection will be closed
                responseHeader.addHeaderField("Connection", "close");
                return responseHeader;
              }
              else {
                log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Addressed class " + classLoaderResource + " does not implement any supported interface");
                return responseError(requestHeader, 400);
              }
            }
            else {
              log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Addressed class " + classLoaderResource + " is invalid - magic bytes 0x" + JAVA_CLASS_MAGIC_NUMBER + " not found");
              return responseError(requestHeader, 400);
            }
          }
          // No java class, handle as normal class loader resource
          String contentType = HTTPdMimeType.getMimeType(classLoaderResource);
          // Restrict allowed HTTP methods
          if (contentType.equalsIgnoreCase("text/html")) {
            if (requestHeader.getRequestMethod().equalsIgnoreCase("GET") == false && requestHeader.getRequestMethod().equalsIgnoreCase("HEAD") == false
                && requestHeader.getRequestMethod().equalsIgnoreCase("POST") == false) {
              ArrayList<HTTPdHeaderField> addHeaderFieldList = new ArrayList<HTTPdHeaderField>();
              addHeaderFieldList.add(new HTTPdHeaderField("Allow", "GET,HEAD,POST"));
              return responseError(requestHeader, 405, addHeaderFieldList);
            }
          }
          else {
            if (requestHeader.getRequestMethod().equalsIgnoreCase("GET") == false && requestHeader.getRequestMethod().equalsIgnoreCase("HEAD") == false) {
              ArrayList<HTTPdHeaderField> addHeaderFieldList = new ArrayList<HTTPdHeaderField>();
              addHeaderFieldList.add(new HTTPdHeaderField("Allow", "GET,HEAD"));
              return responseError(requestHeader, 405, addHeaderFieldList);
            }
          }
          // Read resource into byte array
          ByteArrayOutputStream inBout = new ByteArrayOutputStream(4096);
          byte[] inBuffer = new byte[4096];
          int inLen = bin.read(inBuffer);
          while (inLen != -1) {
            inBout.write(inBuffer, 0, inLen);
            inLen = bin.read(inBuffer);
          }
          inBout.close();
          byte[] responseContent = inBout.toByteArray();
          // Apply server side include if mime-type configured
          boolean mayContainIncludeFiles = httpdProperties.isServerSideIncludeFilesMimeType(contentType);
          // Includes are expanded before scripts run, so script code inside included content is
          // also executed.
          if (mayContainIncludeFiles) {
            HTTPdClassLoaderIncludeFilesEngine includeFilesEngine = new HTTPdClassLoaderIncludeFilesEngine(httpdRequest, httpdContext, classLoaderResource, responseContent);
            try {
              if (includeFilesEngine.execute()) {
                responseContent = includeFilesEngine.getDocumentOutputData();
              }
            }
            catch (IOException ie) {
              // Bad: unexpected error reading data from class loader 
              log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Processing of server-side include file failed", ie);
              return responseError(requestHeader, 500);
            }
          }
          // Apply server side Nashorn scripts if mime-type configured
          boolean mayContainNashornScript = httpdProperties.isServerSideNashornScriptMimeType(contentType);
          boolean nashornScriptExecuted = false;
          if (mayContainNashornScript) {
            HTTPdScriptingEngine scriptingEngine = new HTTPdScriptingEngine(connection, httpdRequest, httpdContext, responseContent);
            try {
              if (scriptingEngine.execute()) {
                responseContent = scriptingEngine.getDocumentOutputData();
                nashornScriptExecuted = true;
              }
            }
            catch (ScriptException se) {
              log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Execution of server-side script failed, invalid script code in " + requestHeader.getRequestPath(),
                  se);
              return responseError(requestHeader, 500);
            }
          }
          // (Don't) use client caching 
          boolean cacheAllowed = true;
          if (requestHeader.hasAuthenticatedSession()) {
            // WebApp authenticated session used, evaluate whether caching for MIME type is allowed
            cacheAllowed = httpdProperties.isAuthenticatedSessionCacheAllowedMimeType(contentType);
          }
          // Process compression and add response headers
          HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
          // Calculate SHA256 hash of total response content
          String actualEtagHash = calcEtagResponseHeaderField(responseContent);
          // Verify ETag in request and set response status to "304 Not modified"
          if (requestHeader.hasEtag(actualEtagHash) && cacheAllowed) {
            responseHeader.setStatusCode(304);
            responseHeader.transmit(connection);
            return responseHeader;
          }
          // GZip compression if configured
          if (requestHeader.acceptEncodingGzip() && httpdProperties.isContentCompressionMimeType(contentType) == true) {
            // gzip replaces the content, so the Content-Length set below is the compressed length.
            responseContent = HTTPdUtils.gZip(responseContent);
            responseHeader.addHeaderField("Content-Encoding", "gzip");
          }
          // Some mime types needs added charset
          String extendedContentType = contentType + getMimeTypeCharset(contentType);
          responseHeader.addHeaderField("Content-Type", extendedContentType);
          responseHeader.addHeaderField("Content-Length", "" + responseContent.length);
          // Script output or authenticated-session content without cache permission gets no ETag
          // and no max-age.
          if (nashornScriptExecuted || cacheAllowed == false) {
            responseHeader.setDisableClientCache();
          }
          else {
            // Cache-Control with configured max-age and ETag of the response content
            responseHeader.addHeaderField("Cache-Control", "max-age=" + httpdProperties.getStaticContentMaxAgeSeconds());
            responseHeader.addHeaderField("ETag", "\"" + actualEtagHash + "\"");
          }
          responseHeader.transmit(connection);
          // Pass response content for all methods except "HEAD"
          if (requestHeader.getRequestMethod().equalsIgnoreCase("HEAD") == false) {
            connection.writeContent(responseContent);
          }
          return responseHeader;
        }
        finally {
          bin.close();
          in.close();
        }
      }
      // No resource found in class path, handle request in filesystem
    }
    // Next option: Disk file based document-root security filter
    if (httpdProperties.getDiskDocumentRootDirectory() != null) {
      String diskFilePath = httpdProperties.getDiskDocumentRootDirectory() + requestHeader.getRequestPath();
      // Change path separator "/" to "\" on windows servers
      if (File.separatorChar == '\\') {
        // Request paths always use "/". On Windows they are converted so that the File and
        // canonical path operations work.
        diskFilePath = diskFilePath.replace('/', '\\');
      }
      // Directory request, fill with default file
      if (requestHeader.getRequestPath().endsWith("/") && httpdProperties.getDirectoryDefaultFile() != null) {
        diskFilePath = diskFilePath + httpdProperties.getDirectoryDefaultFile();
      }
      log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Request for disk file " + diskFilePath);
      File diskFile = new File(diskFilePath);
      // The canonical path resolves ".." segments, so the containment check below compares
      // resolved locations.
      String diskFileCanonicalPath = diskFile.getCanonicalPath();
      File diskDocumentRootDirectory = new File(httpdProperties.getDiskDocumentRootDirectory());
      String securityCheckFailedMsg = null;
      // Any resolved path outside the document root is answered with 403, whether or not the file
      // exists.
      if (diskFileCanonicalPath.startsWith(diskDocumentRootDirectory.getCanonicalPath()) == false) {
        // Stop this on request path, always forbidden to access files outside document root directory
        securityCheckFailedMsg = "Request for disk file " + diskFileCanonicalPath + " aborted, outside document root directory " + diskDocumentRootDirectory.getCanonicalPath();
      }
      else if (diskFile.exists() == true && diskFile.isDirectory() == true) {
        // Another special case, request is for a directory but no default directory file is configured, return forbidden
        securityCheckFailedMsg = "Request for disk directory-file aborted " + diskFileCanonicalPath;
      }
      if (securityCheckFailedMsg != null) {
        return responseError(requestHeader, 403);
      }
      log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "Disk file canonical path is " + diskFile.getCanonicalPath());
      if (diskFile.exists() == true && diskFile.canRead() == true) {
        if (requestHeader.getRequestMethod().equalsIgnoreCase("GET") || requestHeader.getRequestMethod().equalsIgnoreCase("HEAD")) {
          String contentType = HTTPdMimeType.getMimeType(diskFile);
          // (Don't) use client caching 
          boolean cacheAllowed = true;
          if (requestHeader.hasAuthenticatedSession()) {
            // WebApp authenticated session used, evaluate whether caching for MIME type is allowed
            cacheAllowed = httpdProperties.isAuthenticatedSessionCacheAllowedMimeType(contentType);
          }
          // Server-side include processing enabled for this file and MIME type?
          boolean mayContainIncludeFiles = httpdProperties.isServerSideIncludeFilesMimeType(contentType);
          boolean containIncludeFiles = false;
          // Server-side Nashorn script processing enabled for this MIME type?
          boolean mayContainNashornScript = httpdProperties.isServerSideNashornScriptMimeType(contentType);
          boolean containNashornScripts = false;
          // Byte array data read for maybe included or maybe server-script containing file 
          byte[] responseContent = null;
          boolean responseContentRead = false;
          // The file is read once up front, only when its MIME type allows includes or scripts, to
          // find out whether they are actually present.
          if (mayContainIncludeFiles || mayContainNashornScript) {
            // Only read file one time from disk
            responseContent = Files.readAllBytes(Paths.get(diskFileCanonicalPath));
            responseContentRead = true;
            // Check whether server-side include or script execution required for this file
            if (mayContainIncludeFiles) {
              containIncludeFiles = HTTPdIncludeFilesEngine.documentInputContainsIncludeFiles(responseContent);
            }
            if (mayContainNashornScript) {
              containNashornScripts = HTTPdScriptingEngine.documentInputContainsScripts(responseContent);
            }
          }
          String diskFileEtagHash = null;
          // Calculate hash code for ETags only for files without server-side scripts
          if (containNashornScripts == false) {
            if (containIncludeFiles) {
              Path path = Paths.get(diskFileCanonicalPath);
              String directory = path.getParent().toString();
              HTTPdIncludeFilesEngine includeFilesEngine = new HTTPdIncludeFilesEngine(httpdRequest, httpdContext, responseContent, directory);
              // This pass only collects the list of included files for the ETag. Its output is
              // discarded, and the real expansion happens further down.
              includeFilesEngine.execute(true);
              ArrayList<File> includeFileList = includeFilesEngine.getIncludeFileList();
              // The ETag covers the main file and all included files, so changing an included file
              // also invalidates client caches.
              diskFileEtagHash = calcEtagResponseHeaderField(diskFile, includeFileList);
            }
            else {
              // Main resource is file, can use file attributes of main file for uniqueness
              diskFileEtagHash = calcEtagResponseHeaderField(diskFile);
            }
            // Check for case of valid ETag in request and set response status to "304 Not modified"
            if (requestHeader.hasEtag(diskFileEtagHash) && cacheAllowed) {
              HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
              responseHeader.setStatusCode(304);
              responseHeader.transmit(connection);
              return responseHeader;
            }
          }
          // Read response content from disk in case it has not been read before
          if (responseContentRead == false) {
            responseContent = Files.readAllBytes(Paths.get(diskFileCanonicalPath));
            responseContentRead = true;
          }
          if (containIncludeFiles) {
            Path path = Paths.get(diskFileCanonicalPath);
            String directory = path.getParent().toString();
            HTTPdIncludeFilesEngine includeFilesEngine = new HTTPdIncludeFilesEngine(httpdRequest, httpdContext, responseContent, directory);
            try {
              if (includeFilesEngine.execute(false)) {
                responseContent = includeFilesEngine.getDocumentOutputData();
              }
            }
            catch (IOException ie) {
              // Bad: unexpected disk error reading data
              log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Processing of server-side include file failed", ie);
              return responseError(requestHeader, 500);
            }
          }
          // Apply server-side Nashorn scripts
          if (containNashornScripts) {
            HTTPdScriptingEngine scriptingEngine = new HTTPdScriptingEngine(connection, httpdRequest, httpdContext, responseContent);
            try {
              if (scriptingEngine.execute()) {
                responseContent = scriptingEngine.getDocumentOutputData();
              }
            }
            catch (ScriptException se) {
              log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Execution of server-side script failed, invalid script code in " + requestHeader.getRequestPath(),
                  se);
              return responseError(requestHeader, 500);
            }
          }
          // Process compression and add response headers
          HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
          // Calculate hash for ETags only if not done before
          String resultETagHash = diskFileEtagHash;
          // The ETag is still null only when the file contains scripts, so the hash is taken over
          // the generated output. Such responses still get client caching disabled below.
          if (resultETagHash == null) {
            // Calculate SHA256 hash of total response content
            resultETagHash = calcEtagResponseHeaderField(responseContent);
            // Verify ETag in request and set response status to "304 Not modified"
            if (requestHeader.hasEtag(resultETagHash) && cacheAllowed) {
              responseHeader.setStatusCode(304);
              responseHeader.transmit(connection);
              return responseHeader;
            }
          }
          // GZip compression if configured
          if (requestHeader.acceptEncodingGzip() && httpdProperties.isContentCompressionMimeType(contentType) == true) {
            responseContent = HTTPdUtils.gZip(responseContent);
            responseHeader.addHeaderField("Content-Encoding", "gzip");
          }
          // Some mime types needs added charset
          String extendedContentType = contentType + getMimeTypeCharset(contentType);
          responseHeader.addHeaderField("Content-Type", extendedContentType);
          // Content length
          responseHeader.addHeaderField("Content-Length", "" + responseContent.length);
          // Script output and uncacheable authenticated content get caching disabled. Everything
          // else gets max-age plus an ETag built from file attributes or content.
          if (containNashornScripts || cacheAllowed == false) {
            // Server-side script processing or caching not allowed, disable client caching
            responseHeader.setDisableClientCache();
          }
          else {
            // Cache-Control with configured max-age and unique ETag for disk file
            responseHeader.addHeaderField("Cache-Control", "max-age=" + httpdProperties.getStaticContentMaxAgeSeconds());
            responseHeader.addHeaderField("ETag", "\"" + resultETagHash + "\"");
          }
          // Transmit HTTP response header
          responseHeader.transmit(connection);
          // Transfer HTTP response content (not for HTTP HEAD need)
          if (requestHeader.getRequestMethod().equalsIgnoreCase("HEAD") == false) {
            connection.writeContent(responseContent);
          }
          return responseHeader;
        }
        else {
          ArrayList<HTTPdHeaderField> addHeaderFieldList = new ArrayList<HTTPdHeaderField>();
          addHeaderFieldList.add(new HTTPdHeaderField("Allow", "GET,HEAD"));
          return responseError(requestHeader, 405, addHeaderFieldList);
        }
      }
      else {
        return responseError(requestHeader, 404);
      }
    }
    // Reached when no disk document root is configured and the request was not served from the
    // classpath.
    return responseError(requestHeader, 404);
  }

  /**
   * Get the timestamp of the first received byte of a request.
   *
   * @return Unix time timestamp in milliseconds
   */
  public long getFirstReceivedByteTimeStamp() {
    // Returns -1 if execute has not yet parsed a request header.
    return firstReceivedByteTimeStamp;
  }

  /**
   * Get the timestamp of the request processing starting point.
   *
   * @return Unix time timestamp of completely received HTTP request header
   */
  public long getStartProcessingTimeStamp() {
    return startProcessingTimeStamp;
  }

  /**
   * Get the time in milliseconds required from header read to request content body received. This value can be used to track upload times
   * or slow network clients.
   *
   * @return Request content reading duration in milliseconds
   */
  public long getRequestContentReadTime() {
    return requestContentReadTime;
  }

  /**
   * Verify whether a HTTP request method belongs to a list of allowed http methods.
   *
   * @param requestMethod
   *          HTTP request method string
   * @param allowedMethods
   *         List of allowed http methods to verify request method with
   * @return True if request method is allowed
   */
  private static boolean isAllowedHttpMethod(String requestMethod, String[] allowedMethods) {
    // Search for HTTP request method in list of allowed HTTP request methods
    for (String m : allowedMethods) {
      // The comparison ignores case, so "get" matches "GET". An empty array never matches, which
      // makes every request fail with 501.
      if (m.equalsIgnoreCase(requestMethod)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts an array of allowed HTTP request methods to a comma separated string.
   *
   * @param allowedMethods
   *          List of allowed http methods
   * @return String with list of allowed http request methods
   */
  private static String allowedHttpMethodsToString(String[] allowedMethods) {
    // Construct string with allowed request methods
    StringBuilder sb = new StringBuilder();
    // Methods are joined without spaces and upper-cased. For example, {"get","post"} becomes
    // "GET,POST", and an empty array gives "".
    for (int x = 0; x < allowedMethods.length; x++) {
      if (x > 0) {
        sb.append(',');
      }
      sb.append(allowedMethods[x].toUpperCase());
    }
    return sb.toString();
  }

  /**
   * Return a charset string for a MIME type out of the configured charset strings arraylist.
   *
   * @param mimeType
   *          Content Type / MIME type
   * @return Content Type extension string (if available, else an empty string is returned)
   */
  private String getMimeTypeCharset(String mimeType) {
    // Search for MIME type in list of configured MIME types with defined charsets
    for (String m : httpdProperties.getDefaultCharsetMimeTypes()) {
      // A configured MIME type gets the default charset appended. For example, "text/html" with
      // charset UTF-8 gives "; charset=UTF-8". Unlisted types get "".
      if (m.equalsIgnoreCase(mimeType)) {
        return "; charset=" + httpdProperties.getDefaultCharset();
      }
    }
    return "";
  }

  /**
   * Calculate ETag field for a disk file for a HTTP response header.
   *
   * @param diskFile
   *          File object
   * @return SHA 256 hash of ETag token string for disk file
   * @throws IOException
   *           Throws exception in case the path to the file cannot be read
   */
  private String calcEtagResponseHeaderField(File diskFile) throws IOException {
    // ETag fields for whole file: <canonical path + size + date saved>
    // Expected to change only in case the disk file content changes
    String etagTokenStr = diskFile.getCanonicalPath() + "|" + diskFile.length() + "|" + diskFile.lastModified();
    return workerThread.calcSHA256(etagTokenStr);
  }

  /**
   * Calculate ETag field for a disk file and include files for a HTTP response header.
   *
   * @param diskFile
   *          File object
   * @param includeFileList
   *          List of included files attributes
   * @return SHA 256 hash of ETag token string for disk file
   * @throws IOException
   *           Throws exception in case the path to the file cannot be read
   */
  private String calcEtagResponseHeaderField(File diskFile, ArrayList<File> includeFileList) throws IOException {
    // ETag fields for whole file: <canonical path + size + date saved>
    // Expected to change only in case the disk file content or server-side included files content changes
    StringBuilder sb = new StringBuilder(256);
    sb.append(diskFile.getCanonicalPath());
    sb.append("|");
    sb.append("" + diskFile.length());
    sb.append("|");
    sb.append("" + diskFile.lastModified());
    // Included files are appended in list order, so the same files in a different order produce a
    // different ETag.
    for (File includeFile : includeFileList) {
      sb.append("|");
      sb.append(includeFile.getCanonicalPath());
      sb.append("|");
      sb.append("" + includeFile.length());
      sb.append("|");
      sb.append("" + includeFile.lastModified());
    }
    return workerThread.calcSHA256(sb.toString());
  }

  /**
   * Calculate ETag field for a byte array for a HTTP response header.
   *
   * @param responseContent
   *          Byte array with content
   * @return SHA 256 hash of ETag token string for byte array
   */
  private String calcEtagResponseHeaderField(byte[] responseContent) {
    // Calculate SHA256 hash of total response content
    return workerThread.calcSHA256(responseContent);
  }

  /**
   * Send a http error response.
   *
   * @param requestHeader
   *          Request header of client request
   * @param httpStatusCode
   *          Error http status code
   * @return Http response header object
   * @throws IOException
   *           Exception thrown for errors writing to client
   */
  private HTTPdResponseHeader responseError(HTTPdRequestHeader requestHeader, int httpStatusCode) throws IOException {
    return responseError(requestHeader, httpStatusCode, null);
  }

  /**
   * Send a http error response and provide additional header fields.
   *
   * @param requestHeader
   *          Request header of client request
   * @param httpStatusCode
   *          Error http status code
   * @param addHeaderFieldList
   *          Optional data structure, additional header fields
   * @return Http response header object
   * @throws IOException
   *           Exception thrown for errors writing to client
   */
  private HTTPdResponseHeader responseError(HTTPdRequestHeader requestHeader, int httpStatusCode, ArrayList<HTTPdHeaderField> addHeaderFieldList)
      throws IOException {
    // Extra header fields are added before the status and content fields. The error page is sent
    // regardless of the request method.
    HTTPdResponseHeader responseHeader = new HTTPdResponseHeader(requestHeader, connection, httpdProperties);
    if (addHeaderFieldList != null) {
      for (HTTPdHeaderField headerField : addHeaderFieldList) {
        responseHeader.addHeaderField(headerField.getName(), headerField.getValue());
      }
    }
    // Both HTTP versions receive the same HTML error page with Content-Length in UTF-8 bytes.
    if (requestHeader.getHttpVersion().equalsIgnoreCase("1.0")) {
      HTTPdErrorResponseContent responseContent = new HTTPdErrorResponseContent(httpStatusCode);
      byte[] responseContentBytes = responseContent.getHTML().getBytes("UTF-8");
      responseHeader.setStatusCode(httpStatusCode);
      responseHeader.addHeaderField("Content-Type", "text/html");
      responseHeader.addHeaderField("Content-Length", "" + responseContentBytes.length);
      responseHeader.transmit(connection);
      connection.writeContent(responseContentBytes);
    }
    else {
      HTTPdErrorResponseContent responseContent = new HTTPdErrorResponseContent(httpStatusCode);
      byte[] responseContentBytes = responseContent.getHTML().getBytes("UTF-8");
      responseHeader.setStatusCode(httpStatusCode);
      responseHeader.addHeaderField("Content-Type", "text/html");
      responseHeader.addHeaderField("Content-Length", "" + responseContentBytes.length);
      responseHeader.transmit(connection);
      connection.writeContent(responseContentBytes);
    }
    return responseHeader;
  }

}
