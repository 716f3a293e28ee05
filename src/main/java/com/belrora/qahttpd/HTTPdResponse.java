package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This class collects the HTTP response of a weblet: status code, content type and content, sent as one response with client caching
 * disabled.
 */
public class HTTPdResponse {

  private HTTPdRequest request;

  private HTTPdConnection connection;

  private HTTPdResponseHeader responseHeader;

  private String contentType = null;

  private ByteArrayOutputStream content = new ByteArrayOutputStream();

  /**
   * Constructor of a response to a request.
   * 
   * @param request
   *          Request to respond to
   * @param connection
   *          Connection of the request
   * @param httpdContext
   *          Shared context object for all HTTP server threads
   */
  public HTTPdResponse(HTTPdRequest request, HTTPdConnection connection, QAHTTPdContext httpdContext) {
    this.request = request;
    this.connection = connection;
    this.responseHeader = new HTTPdResponseHeader(request.getRequestHeader(), connection, httpdContext.getProperties());
  }

  /**
   * Get the response header, for example to add header fields.
   * 
   * @return Response header
   */
  public HTTPdResponseHeader getResponseHeader() {
    return responseHeader;
  }

  /**
   * Set the HTTP status code (default 200).
   * 
   * @param statusCode
   *          HTTP status code
   */
  public void setStatusCode(int statusCode) {
    responseHeader.setStatusCode(statusCode);
  }

  /**
   * Set the content type of the response. Without it no Content-Type field is sent.
   * 
   * @param contentType
   *          Content type, for example "application/json"
   */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * Append text to the response content.
   * 
   * @param s
   *          Text, appended UTF-8 encoded
   */
  public void print(String s) {
    content.writeBytes(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Transmit the response header and (except for HEAD requests) the content to the client.
   * 
   * @throws IOException
   *           Error writing to the client
   */
  public void transmit() throws IOException {
    byte[] contentBytes = content.toByteArray();
    if (contentType != null) {
      responseHeader.addHeaderField("Content-Type", contentType);
    }
    responseHeader.addHeaderField("Content-Length", "" + contentBytes.length);
    responseHeader.setDisableClientCache();
    responseHeader.transmit(connection);
    if (request.getRequestHeader().getRequestMethod().equalsIgnoreCase("HEAD") == false && contentBytes.length > 0) {
      connection.writeContent(contentBytes);
    }
  }

}
