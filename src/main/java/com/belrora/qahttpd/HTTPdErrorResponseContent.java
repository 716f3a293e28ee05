package com.belrora.qahttpd;

/**
 * This class provides the HTML page sent as content of a HTTP error response.
 */
public class HTTPdErrorResponseContent {

  private int statusCode;

  /**
   * Constructor of the error page for a HTTP status code.
   * 
   * @param statusCode
   *          HTTP status code
   */
  public HTTPdErrorResponseContent(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Get the error page.
   * 
   * @return HTML page showing the status code and its reason phrase
   */
  public String getHTML() {
    String title = statusCode + " " + HTTPdResponseHeader.statusCodeToText(statusCode);
    return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>" + title + "</title>\n</head>\n<body>\n<h1>" + title
        + "</h1>\n</body>\n</html>\n";
  }

}
