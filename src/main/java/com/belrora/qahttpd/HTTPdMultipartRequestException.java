package com.belrora.qahttpd;

/**
 * This exception is thrown for a malformed multipart/form-data request: missing boundary parameter or content not enclosed by the boundary
 * delimiters.
 */
public class HTTPdMultipartRequestException extends Exception {

  /**
   * Constructor with message.
   * 
   * @param message
   *          Description of the malformed request
   */
  public HTTPdMultipartRequestException(String message) {
    super(message);
  }

}
