/*
 * Checks that the session map can be iterated while sessions are added to it: iteration sees only
 * the sessions present when it started, and no exception is thrown.
 */
package com.belrora.qahttpd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HTTPdAuthenticatedSessionMapTest {

  private static final HTTPdKeyPair KEY_PAIR = new HTTPdKeyPair();

  @Test
  void listedSessionsStayListableWhileSessionsAreAdded() {
    HTTPdAuthenticatedSessionMap sessionMap = new HTTPdAuthenticatedSessionMap();
    sessionMap.addNewSession(newSession());
    sessionMap.addNewSession(newSession());
    int listed = 0;
    for (String key : sessionMap.getSessionMap().keySet()) {
      sessionMap.addNewSession(newSession());
      listed++;
    }
    // Two sessions existed when the loop began, so exactly two keys are listed even though each
    // pass adds one more.
    assertEquals(2, listed);
    // Two initial sessions plus one added per listed key gives four.
    assertEquals(4, sessionMap.getSessionMap().size());
  }

  private static HTTPdAuthenticatedSession newSession() {
    return new HTTPdAuthenticatedSession(new HTTPdSecureSessionIdGenerator(KEY_PAIR), "127.0.0.1", "test");
  }
}
