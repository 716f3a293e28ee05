package com.belrora.qahttpd;

/**
 * This class holds one HTTP header field (name and value).
 */
public class HTTPdHeaderField {

  private String name;

  private String value;

  /**
   * Constructor of a header field.
   * 
   * @param name
   *          Header field name
   * @param value
   *          Header field value
   */
  public HTTPdHeaderField(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Get the header field name.
   * 
   * @return Header field name
   */
  public String getName() {
    return name;
  }

  /**
   * Get the header field value.
   * 
   * @return Header field value
   */
  public String getValue() {
    return value;
  }

}
