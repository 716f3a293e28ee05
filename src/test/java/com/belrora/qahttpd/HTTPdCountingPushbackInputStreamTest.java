/*
 * Checks that the counting pushback stream counts bytes once each, even when they are pushed back
 * and read again.
 */
package com.belrora.qahttpd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class HTTPdCountingPushbackInputStreamTest {

  @Test
  void wholeArrayReadAndUnreadCountEachByteOnce() throws Exception {
    HTTPdCountingPushbackInputStream in = new HTTPdCountingPushbackInputStream(new ByteArrayInputStream(new byte[10]), 10);
    in.setMaxByteCountLimit(10);
    byte[] buffer = new byte[6];
    assertEquals(6, in.read(buffer));
    assertEquals(6, in.getByteCount());
    // Unreading the six bytes takes them off the count again.
    in.unread(buffer);
    assertEquals(0, in.getByteCount());
    // Ten bytes come back: the six pushed back plus the four still unread in the source, exactly
    // reaching the limit of 10.
    assertEquals(10, in.read(new byte[10]));
    assertEquals(10, in.getByteCount());
  }
}
