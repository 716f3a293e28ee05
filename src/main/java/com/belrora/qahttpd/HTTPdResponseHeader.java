package com.belrora.qahttpd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class builds and transmits the header of a HTTP response: status line, Date and Server fields, the added header fields, the session
 * cookies of the request and the Connection field.
 */
public class HTTPdResponseHeader {

  private static final DateTimeFormatter HTTP_DATE_FORMATTER = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

  private static final String COOKIE_DELETE_ATTRIBUTES = "; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly";

  private HTTPdRequestHeader requestHeader;

  private QAHTTPdProperties httpdProperties;

  private boolean suppressSessionCookies;

  private boolean secureCookies;

  private int statusCode = 200;

  private String httpVersion;

  private ArrayList<HTTPdHeaderField> headerFieldList = new ArrayList<HTTPdHeaderField>();

  private boolean disableClientCache = false;

  private boolean forceDeleteAuthenticatedSession = false;

  /**
   * Constructor of a response header with session cookies. The cookies get the Secure flag when the connection uses TLS.
   * 
   * @param requestHeader
   *          Header of the request to respond to
   * @param connection
   *          Connection of the request
   * @param httpdProperties
   *          Server properties
   */
  public HTTPdResponseHeader(HTTPdRequestHeader requestHeader, HTTPdConnection connection, QAHTTPdProperties httpdProperties) {
    this.requestHeader = requestHeader;
    this.httpdProperties = httpdProperties;
    this.suppressSessionCookies = false;
    this.secureCookies = (connection != null && connection.getProtocol() == HTTPdConnectionAdapterInterface.PROTOCOL_HTTPS);
    this.httpVersion = requestHeader.getHttpVersion();
  }

  /**
   * Constructor of a response header without connection. Session cookies, if not suppressed, have no Secure flag.
   * 
   * @param requestHeader
   *          Header of the request to respond to
   * @param suppressSessionCookies
   *          True to send no session cookies at all
   * @param httpdProperties
   *          Server properties
   */
  public HTTPdResponseHeader(HTTPdRequestHeader requestHeader, boolean suppressSessionCookies, QAHTTPdProperties httpdProperties) {
    this.requestHeader = requestHeader;
    this.httpdProperties = httpdProperties;
    this.suppressSessionCookies = suppressSessionCookies;
    this.secureCookies = false;
    this.httpVersion = requestHeader.getHttpVersion();
  }

  /**
   * Get the header of the request this response answers.
   * 
   * @return Request header
   */
  public HTTPdRequestHeader getRequestHeader() {
    return requestHeader;
  }

  /**
   * Set the HTTP status code (default 200).
   * 
   * @param statusCode
   *          HTTP status code
   */
  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Get the HTTP status code.
   * 
   * @return HTTP status code
   */
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Set the HTTP version of the status line (default the version of the request).
   * 
   * @param httpVersion
   *          Version without "HTTP/", for example "1.1"
   */
  public void setHttpVersion(String httpVersion) {
    this.httpVersion = httpVersion;
  }

  /**
   * Add a header field. Fields are transmitted in the order they were added.
   * 
   * @param name
   *          Header field name
   * @param value
   *          Header field value
   */
  public void addHeaderField(String name, String value) {
    headerFieldList.add(new HTTPdHeaderField(name, value));
  }

  /**
   * Disable caching of the response at client side (Cache-Control, Pragma and Expires fields).
   */
  public void setDisableClientCache() {
    disableClientCache = true;
  }

  /**
   * Let this response delete the authenticated session cookie at client side.
   */
  public void setForceDeleteAuthenticatedSession() {
    forceDeleteAuthenticatedSession = true;
  }

  /**
   * Verify whether the connection is closed after this response.
   * 
   * @return True if a "Connection: close" field was added or the request is not keep-alive
   */
  public boolean isConnectionClose() {
    for (HTTPdHeaderField headerField : headerFieldList) {
      if (headerField.getName().equalsIgnoreCase("Connection") && headerField.getValue().toLowerCase(Locale.ROOT).contains("close")) {
        return true;
      }
    }
    return !requestHeader.isKeepAlive();
  }

  /**
   * Transmit the response header to the client, as one write ending with the empty line.<br>
   * 
   * The session cookies are taken from the request header at this time, so sessions set after the creation of this object are included.
   * 
   * @param connection
   *          Connection to write to
   * @throws IOException
   *           Error writing to the client
   */
  public void transmit(HTTPdConnection connection) throws IOException {
    StringBuilder sb = new StringBuilder(512);
    sb.append("HTTP/").append(httpVersion).append(' ').append(statusCode).append(' ').append(statusCodeToText(statusCode)).append("\r\n");
    appendField(sb, "Date", HTTP_DATE_FORMATTER.format(ZonedDateTime.now(ZoneOffset.UTC)));
    if (httpdProperties.getServerName() != null) {
      appendField(sb, "Server", httpdProperties.getServerName());
    }
    boolean hasConnectionField = false;
    for (HTTPdHeaderField headerField : headerFieldList) {
      appendField(sb, headerField.getName(), headerField.getValue());
      if (headerField.getName().equalsIgnoreCase("Connection")) {
        hasConnectionField = true;
      }
    }
    if (disableClientCache) {
      appendField(sb, "Cache-Control", "no-cache, no-store, must-revalidate");
      appendField(sb, "Pragma", "no-cache");
      appendField(sb, "Expires", "0");
    }
    if (!suppressSessionCookies) {
      String secureAttribute = secureCookies ? "; Secure" : "";
      // Authenticated session cookie: a forced deletion wins over a new session
      String authenticatedCookieName = httpdProperties.getAuthenticatedSessionCookieName();
      if (forceDeleteAuthenticatedSession || requestHeader.isForceDeleteAuthenticatedSession()) {
        appendField(sb, "Set-Cookie", authenticatedCookieName + "=" + COOKIE_DELETE_ATTRIBUTES + secureAttribute);
      }
      else if (requestHeader.getNewAuthenticatedSessionCookieValue() != null) {
        appendField(sb, "Set-Cookie", authenticatedCookieName + "=" + requestHeader.getNewAuthenticatedSessionCookieValue() + "; Path=/; HttpOnly" + secureAttribute);
      }
      // Anonymous session cookie
      if (requestHeader.getNewAnonymousSessionCookieValue() != null) {
        appendField(sb, "Set-Cookie",
            httpdProperties.getAnonymousSessionCookieName() + "=" + requestHeader.getNewAnonymousSessionCookieValue() + "; Path=/; HttpOnly" + secureAttribute);
      }
    }
    if (!hasConnectionField) {
      if (!requestHeader.isKeepAlive()) {
        appendField(sb, "Connection", "close");
      }
      else if (requestHeader.getHttpVersion().equals("1.0")) {
        appendField(sb, "Connection", "keep-alive");
      }
    }
    sb.append("\r\n");
    connection.writeContent(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Append one header field line.
   * 
   * @param sb
   *          Header text
   * @param name
   *          Header field name
   * @param value
   *          Header field value
   */
  private static void appendField(StringBuilder sb, String name, String value) {
    sb.append(name).append(": ").append(value).append("\r\n");
  }

  /**
   * Get the reason phrase of a HTTP status code.
   * 
   * @param statusCode
   *          HTTP status code
   * @return Reason phrase, for example "Not Found", or "Unknown" for an unknown status code
   */
  public static String statusCodeToText(int statusCode) {
    switch (statusCode) {
      case 100: return "Continue";
      case 101: return "Switching Protocols";
      case 200: return "OK";
      case 201: return "Created";
      case 202: return "Accepted";
      case 203: return "Non-Authoritative Information";
      case 204: return "No Content";
      case 205: return "Reset Content";
      case 206: return "Partial Content";
      case 300: return "Multiple Choices";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 303: return "See Other";
      case 304: return "Not Modified";
      case 305: return "Use Proxy";
      case 307: return "Temporary Redirect";
      case 308: return "Permanent Redirect";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 402: return "Payment Required";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 406: return "Not Acceptable";
      case 407: return "Proxy Authentication Required";
      case 408: return "Request Timeout";
      case 409: return "Conflict";
      case 410: return "Gone";
      case 411: return "Length Required";
      case 412: return "Precondition Failed";
      case 413: return "Payload Too Large";
      case 414: return "URI Too Long";
      case 415: return "Unsupported Media Type";
      case 416: return "Range Not Satisfiable";
      case 417: return "Expectation Failed";
      case 421: return "Misdirected Request";
      case 422: return "Unprocessable Entity";
      case 426: return "Upgrade Required";
      case 428: return "Precondition Required";
      case 429: return "Too Many Requests";
      case 431: return "Request Header Fields Too Large";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      case 505: return "HTTP Version Not Supported";
      default: return "Unknown";
    }
  }

}
