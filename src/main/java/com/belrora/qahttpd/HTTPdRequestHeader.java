package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class reads and parses the header of one HTTP request (request line and header fields) from the input stream of a connection.<br>
 * 
 * Besides the parsed request line, header fields, query parameters and cookies, it carries the sessions found or created for the request
 * and the session cookie values that the response header has to send to the client.
 */
public class HTTPdRequestHeader {

  /**
   * Maximum size in bytes of a request header, counted from the first byte up to and including the terminating empty line.
   */
  private static final int MAX_REQUEST_HEADER_SIZE = 64 * 1024;

  private static final AtomicLong requestHeaderIdCounter = new AtomicLong(0);

  private final long requestHeaderId = requestHeaderIdCounter.incrementAndGet();

  private long firstReceivedByteTimeStamp = -1;

  private long requestHeaderFullyReceivedTimeStamp = -1;

  private String[] headerLines;

  private String requestMethod;

  private String requestPath;

  private String httpVersion;

  /**
   * Header fields, key is the lower case field name. Repeated fields are joined with ", " (cookies with "; ").
   */
  private HashMap<String, String> headerFieldMap = new HashMap<String, String>();

  private HashMap<String, String> queryParamMap = new HashMap<String, String>();

  private HashMap<String, String> cookieMap = new HashMap<String, String>();

  private HTTPdAuthenticatedSession authenticatedSession = null;

  private String newAuthenticatedSessionCookieValue = null;

  private boolean forceDeleteAuthenticatedSession = false;

  private HTTPdAnonymousSession anonymousSession = null;

  private String newAnonymousSessionCookieValue = null;

  /**
   * Read and parse one HTTP request header from the input stream of the connection.<br>
   * 
   * The call blocks until the first byte of the request arrives. Lines end with CRLF or LF, the header ends with the first empty line.
   * Empty lines before the request line are skipped.
   * 
   * @param httpdProperties
   *          Server properties
   * @param connection
   *          Connection to read the request header from
   * @param workerThread
   *          Worker thread processing the connection, marked busy once the first byte arrived
   * @throws EOFException
   *           The client closed the connection cleanly before sending any byte of a new request
   * @throws HTTPdInvalidRequestHeaderException
   *           Malformed request line or header field line, incomplete header or header larger than 64 KB
   * @throws IOException
   *           Error reading from the connection
   */
  public HTTPdRequestHeader(QAHTTPdProperties httpdProperties, HTTPdConnection connection, HTTPdWorkerThread workerThread) throws IOException {
    HTTPdCountingPushbackInputStream in = connection.getCountingPushbackInputStream();
    // Wait for the first byte of the request, a clean end of stream here means the client closed an idle connection
    int b = in.read();
    if (b == -1) {
      throw new EOFException("Connection closed by client before a request was received");
    }
    workerThread.setStartBusyTimestamp();
    firstReceivedByteTimeStamp = System.currentTimeMillis();

    // Read the request line and the header field lines up to the empty line
    ArrayList<String> lineList = new ArrayList<String>();
    ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(256);
    int headerSize = 0;
    while (true) {
      if (b == -1) {
        throw new HTTPdInvalidRequestHeaderException("Connection closed by client within the request header");
      }
      headerSize++;
      if (headerSize > MAX_REQUEST_HEADER_SIZE) {
        throw new HTTPdInvalidRequestHeaderException("Request header larger than " + MAX_REQUEST_HEADER_SIZE + " bytes");
      }
      if (b == '\n') {
        String line = bytesToLine(lineBuffer.toByteArray());
        lineBuffer.reset();
        if (line.length() == 0) {
          if (lineList.size() > 0) {
            break;
          }
          // Empty line before the request line, ignored
        }
        else {
          lineList.add(line);
        }
      }
      else {
        lineBuffer.write(b);
      }
      b = in.read();
    }
    requestHeaderFullyReceivedTimeStamp = System.currentTimeMillis();
    headerLines = lineList.toArray(new String[lineList.size()]);

    parseRequestLine(headerLines[0]);
    for (int x = 1; x < headerLines.length; x++) {
      parseHeaderFieldLine(headerLines[x]);
    }
    parseCookies();
  }

  /**
   * Convert the raw bytes of one header line to a string, removing a trailing CR.
   * 
   * @param lineBytes
   *          Line bytes without the LF
   * @return Line text
   * @throws HTTPdInvalidRequestHeaderException
   *           The line contains a CR that does not end it or a NUL byte
   */
  private static String bytesToLine(byte[] lineBytes) throws HTTPdInvalidRequestHeaderException {
    int length = lineBytes.length;
    if (length > 0 && lineBytes[length - 1] == '\r') {
      length--;
    }
    for (int x = 0; x < length; x++) {
      if (lineBytes[x] == '\r' || lineBytes[x] == 0) {
        throw new HTTPdInvalidRequestHeaderException("Invalid control character in request header line");
      }
    }
    return new String(lineBytes, 0, length, StandardCharsets.UTF_8);
  }

  /**
   * Parse the request line "METHOD SP request-target SP HTTP/1.x".
   * 
   * @param requestLine
   *          Request line
   * @throws HTTPdInvalidRequestHeaderException
   *           Malformed request line
   */
  private void parseRequestLine(String requestLine) throws HTTPdInvalidRequestHeaderException {
    String[] parts = requestLine.split(" ", -1);
    if (parts.length != 3 || !isToken(parts[0]) || parts[1].length() == 0) {
      throw new HTTPdInvalidRequestHeaderException("Malformed request line: " + requestLine);
    }
    String version = parts[2];
    if (version.length() != 8 || !version.startsWith("HTTP/1.") || !Character.isDigit(version.charAt(7))) {
      throw new HTTPdInvalidRequestHeaderException("Unsupported HTTP version in request line: " + requestLine);
    }
    requestMethod = parts[0];
    httpVersion = version.substring(5);

    String target = parts[1];
    // Absolute form "http://host/path?query", only the path and query are used
    String lowerTarget = target.toLowerCase(Locale.ROOT);
    if (lowerTarget.startsWith("http://") || lowerTarget.startsWith("https://")) {
      int authorityStart = target.indexOf("//") + 2;
      int pathIndex = target.indexOf('/', authorityStart);
      int queryStart = target.indexOf('?', authorityStart);
      if (pathIndex == -1 || (queryStart != -1 && queryStart < pathIndex)) {
        target = "/" + ((queryStart == -1) ? "" : target.substring(queryStart));
      }
      else {
        target = target.substring(pathIndex);
      }
    }
    // A fragment is never part of the request
    int fragmentIndex = target.indexOf('#');
    if (fragmentIndex != -1) {
      target = target.substring(0, fragmentIndex);
    }
    if (!target.startsWith("/")) {
      throw new HTTPdInvalidRequestHeaderException("Malformed request target in request line: " + requestLine);
    }
    String rawPath = target;
    int queryIndex = target.indexOf('?');
    if (queryIndex != -1) {
      rawPath = target.substring(0, queryIndex);
      setRequestQuery(target.substring(queryIndex + 1));
    }
    requestPath = percentDecode(rawPath, false);
    if (requestPath == null) {
      throw new HTTPdInvalidRequestHeaderException("Malformed percent encoding in request path: " + requestLine);
    }
  }

  /**
   * Parse one header field line "name: value" and add it to the header field map.
   * 
   * @param line
   *          Header field line
   * @throws HTTPdInvalidRequestHeaderException
   *           Malformed header field line
   */
  private void parseHeaderFieldLine(String line) throws HTTPdInvalidRequestHeaderException {
    int colonIndex = line.indexOf(':');
    // The name must be a token directly followed by the colon, so folded lines and names followed by whitespace are rejected
    if (colonIndex <= 0 || !isToken(line.substring(0, colonIndex))) {
      throw new HTTPdInvalidRequestHeaderException("Malformed request header field line: " + line);
    }
    String name = line.substring(0, colonIndex).toLowerCase(Locale.ROOT);
    String value = line.substring(colonIndex + 1).trim();
    String previousValue = headerFieldMap.get(name);
    if (previousValue == null) {
      headerFieldMap.put(name, value);
    }
    else {
      headerFieldMap.put(name, previousValue + (name.equals("cookie") ? "; " : ", ") + value);
    }
  }

  /**
   * Parse the cookies of the Cookie header field. For a cookie name sent several times the first value is kept.
   */
  private void parseCookies() {
    String cookieHeader = headerFieldMap.get("cookie");
    if (cookieHeader == null) {
      return;
    }
    for (String cookie : cookieHeader.split(";")) {
      int equalsIndex = cookie.indexOf('=');
      if (equalsIndex <= 0) {
        continue;
      }
      String name = cookie.substring(0, equalsIndex).trim();
      String value = cookie.substring(equalsIndex + 1).trim();
      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      if (name.length() > 0 && !cookieMap.containsKey(name)) {
        cookieMap.put(name, value);
      }
    }
  }

  /**
   * Verify whether a string is a HTTP token (method or header field name).
   * 
   * @param s
   *          String to verify
   * @return True if the string is not empty and contains only token characters
   */
  private static boolean isToken(String s) {
    if (s.length() == 0) {
      return false;
    }
    for (int x = 0; x < s.length(); x++) {
      char c = s.charAt(x);
      boolean tokenChar = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "!#$%&'*+-.^_`|~".indexOf(c) != -1;
      if (!tokenChar) {
        return false;
      }
    }
    return true;
  }

  /**
   * Decode a %-encoded string as UTF-8.
   * 
   * @param s
   *          Encoded string
   * @param formEncoded
   *          True to decode "+" as space (query strings)
   * @return Decoded string, or null if a %-sequence or the UTF-8 byte sequence is invalid
   */
  private static String percentDecode(String s, boolean formEncoded) {
    if (s.indexOf('%') == -1 && (!formEncoded || s.indexOf('+') == -1)) {
      return s;
    }
    byte[] sBytes = s.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream bout = new ByteArrayOutputStream(sBytes.length);
    for (int x = 0; x < sBytes.length; x++) {
      byte b = sBytes[x];
      if (b == '%') {
        if (x + 2 >= sBytes.length) {
          return null;
        }
        int high = Character.digit(sBytes[x + 1], 16);
        int low = Character.digit(sBytes[x + 2], 16);
        if (high == -1 || low == -1) {
          return null;
        }
        bout.write((high << 4) | low);
        x += 2;
      }
      else if (b == '+' && formEncoded) {
        bout.write(' ');
      }
      else {
        bout.write(b);
      }
    }
    try {
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bout.toByteArray())).toString();
    }
    catch (CharacterCodingException cce) {
      return null;
    }
  }

  /**
   * Verify whether a comma separated header field contains a token, without regard to case.
   * 
   * @param fieldName
   *          Header field name
   * @param token
   *          Token to search for
   * @return True if the header field is present and lists the token
   */
  private boolean headerFieldContainsToken(String fieldName, String token) {
    String value = getHeaderField(fieldName);
    if (value == null) {
      return false;
    }
    for (String element : value.split(",")) {
      if (element.trim().equalsIgnoreCase(token)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the raw request line and header field lines, for example for error logging.
   * 
   * @return Request line followed by the header field lines, without line terminators
   */
  public String[] getHeaderLines() {
    return headerLines;
  }

  /**
   * Get the request method as sent by the client.
   * 
   * @return Request method, for example "GET"
   */
  public String getRequestMethod() {
    return requestMethod;
  }

  /**
   * Get the %-decoded request path (without query), possibly replaced by a rewrite rule.
   * 
   * @return Request path
   */
  public String getRequestPath() {
    return requestPath;
  }

  /**
   * Replace the request path, for example by a rewrite rule.
   * 
   * @param requestPath
   *          New decoded request path
   */
  public void setRequestPath(String requestPath) {
    this.requestPath = requestPath;
  }

  /**
   * Replace the request query and parse its parameters again.
   * 
   * @param requestQuery
   *          Raw (%-encoded) query string without "?"
   */
  public void setRequestQuery(String requestQuery) {
    HashMap<String, String> newQueryParamMap = new HashMap<String, String>();
    for (String param : requestQuery.split("&")) {
      if (param.length() == 0) {
        continue;
      }
      int equalsIndex = param.indexOf('=');
      String rawName = (equalsIndex == -1) ? param : param.substring(0, equalsIndex);
      String rawValue = (equalsIndex == -1) ? "" : param.substring(equalsIndex + 1);
      // Invalid %-sequences in the query are kept as sent
      String name = percentDecode(rawName, true);
      if (name == null) {
        name = rawName;
      }
      String value = percentDecode(rawValue, true);
      if (value == null) {
        value = rawValue;
      }
      // For a parameter sent several times the first value is kept
      if (!newQueryParamMap.containsKey(name)) {
        newQueryParamMap.put(name, value);
      }
    }
    queryParamMap = newQueryParamMap;
  }

  /**
   * Get the %-decoded value of a query parameter.
   * 
   * @param name
   *          Parameter name (case-sensitive)
   * @return Parameter value ("" for a parameter without "="), or null if the parameter is absent
   */
  public String getQueryParam(String name) {
    return queryParamMap.get(name);
  }

  /**
   * Get the HTTP version of the request.
   * 
   * @return Version without "HTTP/", for example "1.1"
   */
  public String getHttpVersion() {
    return httpVersion;
  }

  /**
   * Get the value of a header field.
   * 
   * @param name
   *          Header field name, without regard to case
   * @return Header field value, or null if the header field is absent
   */
  public String getHeaderField(String name) {
    return headerFieldMap.get(name.toLowerCase(Locale.ROOT));
  }

  /**
   * Get the value of a cookie sent by the client.
   * 
   * @param name
   *          Cookie name
   * @return Cookie value, or null if the cookie is absent
   */
  public String getCookieValue(String name) {
    return cookieMap.get(name);
  }

  /**
   * Get the file extension of the last segment of the request path.
   * 
   * @return Extension without ".", for example "html", or null if the last path segment has no extension
   */
  public String getRequestPathFileExtension() {
    String lastSegment = requestPath.substring(requestPath.lastIndexOf('/') + 1);
    int dotIndex = lastSegment.lastIndexOf('.');
    if (dotIndex <= 0 || dotIndex == lastSegment.length() - 1) {
      return null;
    }
    return lastSegment.substring(dotIndex + 1);
  }

  /**
   * Get the User-Agent header field.
   * 
   * @return User agent, or "" if the header field is absent
   */
  public String getUserAgent() {
    String userAgent = getHeaderField("User-Agent");
    return (userAgent == null) ? "" : userAgent;
  }

  /**
   * Verify whether the request asks for an upgrade to WebSocket communication (RFC 6455).
   * 
   * @return True for a GET request with "Upgrade: websocket", a Connection field listing "Upgrade" and a Sec-WebSocket-Key field
   */
  public boolean isWebSocketUpgradeRequest() {
    String secWebSocketKey = getHeaderField("Sec-WebSocket-Key");
    return requestMethod.equalsIgnoreCase("GET") && headerFieldContainsToken("Upgrade", "websocket") && headerFieldContainsToken("Connection", "Upgrade")
        && secWebSocketKey != null && secWebSocketKey.length() > 0;
  }

  /**
   * Verify whether the client accepts gzip compressed content.
   * 
   * @return True if Accept-Encoding lists gzip without a quality value of 0
   */
  public boolean acceptEncodingGzip() {
    String acceptEncoding = getHeaderField("Accept-Encoding");
    if (acceptEncoding == null) {
      return false;
    }
    for (String element : acceptEncoding.split(",")) {
      String[] parts = element.split(";");
      String coding = parts[0].trim();
      if (coding.equalsIgnoreCase("gzip") || coding.equalsIgnoreCase("x-gzip")) {
        for (int x = 1; x < parts.length; x++) {
          String param = parts[x].trim().toLowerCase(Locale.ROOT);
          if (param.startsWith("q=")) {
            try {
              return Double.parseDouble(param.substring(2).trim()) > 0;
            }
            catch (NumberFormatException nfe) {
              return false;
            }
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Verify whether the client holds the content with the given ETag hash.
   * 
   * @param hash
   *          ETag hash without quotes
   * @return True if If-None-Match lists "\"hash\"" (also as weak tag) or is "*"
   */
  public boolean hasEtag(String hash) {
    String ifNoneMatch = getHeaderField("If-None-Match");
    if (ifNoneMatch == null) {
      return false;
    }
    String quotedHash = "\"" + hash + "\"";
    for (String element : ifNoneMatch.split(",")) {
      String tag = element.trim();
      if (tag.startsWith("W/")) {
        tag = tag.substring(2);
      }
      if (tag.equals("*") || tag.equals(quotedHash)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Verify whether the connection stays open after this request.
   * 
   * @return True for HTTP/1.1 unless "Connection: close", for HTTP/1.0 only with "Connection: keep-alive"
   */
  public boolean isKeepAlive() {
    if (httpVersion.equals("1.0")) {
      return headerFieldContainsToken("Connection", "keep-alive");
    }
    return !headerFieldContainsToken("Connection", "close");
  }

  /**
   * Get the unique id of this request header.
   * 
   * @return Request header id, unique within the server process
   */
  public long getRequestHeaderId() {
    return requestHeaderId;
  }

  /**
   * Get the timestamp of the first received byte of the request.
   * 
   * @return Unix time timestamp in milliseconds
   */
  public long getFirstReceivedByteTimeStamp() {
    return firstReceivedByteTimeStamp;
  }

  /**
   * Get the timestamp at which the request header was completely received.
   * 
   * @return Unix time timestamp in milliseconds
   */
  public long getRequestHeaderFullyReceivedTimeStamp() {
    return requestHeaderFullyReceivedTimeStamp;
  }

  /**
   * Set the authenticated session of this request. A new cookie value cancels a previous forced deletion of the session cookie.
   * 
   * @param authenticatedSession
   *          Authenticated session
   * @param newCookieValue
   *          Cookie value to send to the client for a new session, or null for an existing session
   */
  public void setAuthenticatedSession(HTTPdAuthenticatedSession authenticatedSession, String newCookieValue) {
    this.authenticatedSession = authenticatedSession;
    this.newAuthenticatedSessionCookieValue = newCookieValue;
    if (newCookieValue != null) {
      forceDeleteAuthenticatedSession = false;
    }
  }

  /**
   * Get the authenticated session of this request.
   * 
   * @return Authenticated session, or null if there is none
   */
  public HTTPdAuthenticatedSession getAuthenticatedSession() {
    return authenticatedSession;
  }

  /**
   * Verify whether this request has an authenticated session.
   * 
   * @return True if an authenticated session is set
   */
  public boolean hasAuthenticatedSession() {
    return authenticatedSession != null;
  }

  /**
   * Let the response delete the authenticated session cookie at client side. Removes an authenticated session set before.
   */
  public void setForceDeleteAuthenticatedSession() {
    forceDeleteAuthenticatedSession = true;
    authenticatedSession = null;
    newAuthenticatedSessionCookieValue = null;
  }

  /**
   * Set the anonymous session of this request.
   * 
   * @param anonymousSession
   *          Anonymous session
   * @param newCookieValue
   *          Cookie value to send to the client for a new session, or null for an existing session
   */
  public void setAnonymousSession(HTTPdAnonymousSession anonymousSession, String newCookieValue) {
    this.anonymousSession = anonymousSession;
    this.newAnonymousSessionCookieValue = newCookieValue;
  }

  /**
   * Get the cookie value of a new authenticated session for the response.
   * 
   * @return Cookie value, or null if no new authenticated session was created
   */
  String getNewAuthenticatedSessionCookieValue() {
    return newAuthenticatedSessionCookieValue;
  }

  /**
   * Verify whether the response has to delete the authenticated session cookie.
   * 
   * @return True if the deletion was forced
   */
  boolean isForceDeleteAuthenticatedSession() {
    return forceDeleteAuthenticatedSession;
  }

  /**
   * Get the cookie value of a new anonymous session for the response.
   * 
   * @return Cookie value, or null if no new anonymous session was created
   */
  String getNewAnonymousSessionCookieValue() {
    return newAnonymousSessionCookieValue;
  }

}
