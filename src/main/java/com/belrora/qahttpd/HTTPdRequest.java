package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * This class represents a complete HTTP request: the parsed request header and the request content (body).<br>
 * 
 * The content is read from the connection by the length given in the Content-Length header field. A multipart/form-data body is verified
 * to be enclosed by its boundary delimiters.
 */
public class HTTPdRequest {

  private HTTPdRequestHeader requestHeader;

  private String remoteAddress;

  private byte[] content;

  private String contentType;

  private long requestContentReadTime;

  /**
   * Read the request content of a request whose header was read before.
   * 
   * @param requestHeader
   *          Request header of the request
   * @param connection
   *          Connection to read the request content from
   * @param httpdProperties
   *          Server properties
   * @throws HTTPdInvalidRequestHeaderException
   *           Invalid Content-Length or unsupported Transfer-Encoding header field
   * @throws HTTPdRequestSizeLimitExceededException
   *           The announced content is larger than the remaining request size limit
   * @throws IOException
   *           Error reading from the connection, or the connection was closed before the content was complete
   * @throws HTTPdMultipartRequestException
   *           Malformed multipart/form-data request
   */
  public HTTPdRequest(HTTPdRequestHeader requestHeader, HTTPdConnection connection, QAHTTPdProperties httpdProperties)
      throws IOException, HTTPdMultipartRequestException {
    this.requestHeader = requestHeader;
    this.remoteAddress = connection.getRemoteAddress();
    String contentTypeField = requestHeader.getHeaderField("Content-Type");
    this.contentType = (contentTypeField == null) ? "" : contentTypeField;

    long startReadTimeStamp = System.currentTimeMillis();
    // Only bodies with a Content-Length are supported, a chunked body would be read as the next request otherwise
    String transferEncoding = requestHeader.getHeaderField("Transfer-Encoding");
    if (transferEncoding != null && !transferEncoding.equalsIgnoreCase("identity")) {
      throw new HTTPdInvalidRequestHeaderException("Unsupported Transfer-Encoding in request: " + transferEncoding);
    }
    long contentLength = 0;
    String contentLengthField = requestHeader.getHeaderField("Content-Length");
    if (contentLengthField != null) {
      try {
        contentLength = Long.parseLong(contentLengthField);
      }
      catch (NumberFormatException nfe) {
        throw new HTTPdInvalidRequestHeaderException("Invalid Content-Length in request: " + contentLengthField);
      }
      if (contentLength < 0 || contentLengthField.startsWith("+")) {
        throw new HTTPdInvalidRequestHeaderException("Invalid Content-Length in request: " + contentLengthField);
      }
    }
    HTTPdCountingPushbackInputStream in = connection.getCountingPushbackInputStream();
    // Refuse too large content before reading (and buffering) any of it
    if (contentLength > in.getRemainingByteCount() || contentLength > Integer.MAX_VALUE - 8) {
      throw new HTTPdRequestSizeLimitExceededException("HTTP request content of " + contentLength + " bytes exceeds the request size limit");
    }
    if (contentLength > 0) {
      // A client waiting for the interim response receives it only when the content is accepted
      String expect = requestHeader.getHeaderField("Expect");
      if (expect != null && expect.equalsIgnoreCase("100-continue") && !requestHeader.getHttpVersion().equals("1.0")) {
        connection.writeContent("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      }
      // The buffer grows with the received data, so an announced length alone allocates at most 64 KB
      ByteArrayOutputStream bout = new ByteArrayOutputStream((int) Math.min(contentLength, 64 * 1024));
      byte[] buffer = new byte[(int) Math.min(contentLength, 16 * 1024)];
      long remaining = contentLength;
      while (remaining > 0) {
        int len = in.read(buffer, 0, (int) Math.min(remaining, buffer.length));
        if (len == -1) {
          throw new EOFException("Connection closed by client after " + (contentLength - remaining) + " of " + contentLength + " request content bytes");
        }
        bout.write(buffer, 0, len);
        remaining -= len;
      }
      content = bout.toByteArray();
    }
    else {
      content = new byte[0];
    }
    requestContentReadTime = System.currentTimeMillis() - startReadTimeStamp;

    verifyMultipartContent();
  }

  /**
   * Verify a multipart/form-data request: the boundary parameter is present, the content starts with the first delimiter and contains the
   * closing delimiter.
   * 
   * @throws HTTPdMultipartRequestException
   *           Malformed multipart/form-data request
   */
  private void verifyMultipartContent() throws HTTPdMultipartRequestException {
    String[] contentTypeParts = contentType.split(";");
    if (!contentTypeParts[0].trim().equalsIgnoreCase("multipart/form-data")) {
      return;
    }
    String boundary = null;
    for (int x = 1; x < contentTypeParts.length; x++) {
      String param = contentTypeParts[x].trim();
      int equalsIndex = param.indexOf('=');
      if (equalsIndex != -1 && param.substring(0, equalsIndex).trim().toLowerCase(Locale.ROOT).equals("boundary")) {
        boundary = param.substring(equalsIndex + 1).trim();
        if (boundary.length() >= 2 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
          boundary = boundary.substring(1, boundary.length() - 1);
        }
        break;
      }
    }
    if (boundary == null || boundary.length() == 0) {
      throw new HTTPdMultipartRequestException("Multipart request without boundary from " + remoteAddress + ", Content-Type: " + contentType);
    }
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] closeDelimiter = ("--" + boundary + "--").getBytes(StandardCharsets.ISO_8859_1);
    if (HTTPdUtils.byteArrayIndexOf(content, 0, delimiter) != 0 || HTTPdUtils.byteArrayIndexOf(content, delimiter.length, closeDelimiter) == -1) {
      throw new HTTPdMultipartRequestException("Malformed multipart request content from " + remoteAddress + ", boundary: " + boundary);
    }
  }

  /**
   * Get the request header.
   * 
   * @return Request header
   */
  public HTTPdRequestHeader getRequestHeader() {
    return requestHeader;
  }

  /**
   * Get the current request path, see {@link HTTPdRequestHeader#getRequestPath()}.
   * 
   * @return Request path
   */
  public String getPath() {
    return requestHeader.getRequestPath();
  }

  /**
   * Get the remote IP address of the client.
   * 
   * @return Remote address
   */
  public String getRemoteAddress() {
    return remoteAddress;
  }

  /**
   * Get the request content.
   * 
   * @return Content bytes, an empty array for a request without content
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * Get the Content-Type header field of the request.
   * 
   * @return Content type, or "" if the header field is absent
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * Get the time required to read the request content.
   * 
   * @return Request content reading duration in milliseconds
   */
  public long getRequestContentReadTime() {
    return requestContentReadTime;
  }

}
