/*
 * Checks that a signed session id made with a key pair is accepted when it is read back with the
 * same pair, and that it gives the same random bytes. A changed bit, another key pair, a short
 * string or an old timestamp make it invalid. The second test builds the signed form itself: id
 * bytes with an 8-byte timestamp right after the random part, then a SHA256withRSA signature
 * appended, and the whole Base64-encoded without padding.
 */
package com.belrora.qahttpd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class HTTPdSecureSessionIdGeneratorTest {

  private static final HTTPdKeyPair KEY_PAIR = new HTTPdKeyPair();

  @Test
  void signedIdVerifiesAndTamperedOrForeignIdDoesNot() {
    HTTPdSecureSessionIdGenerator generated = new HTTPdSecureSessionIdGenerator(KEY_PAIR);
    String signed = generated.getSignedSessionId();

    HTTPdSecureSessionIdGenerator verified = new HTTPdSecureSessionIdGenerator(KEY_PAIR, signed);
    assertTrue(verified.isFormallyValid());
    assertArrayEquals(generated.getSessionIdRandom(), verified.getSessionIdRandom());

    byte[] bytes = Base64.getDecoder().decode(signed);
    // One flipped bit in the signed bytes must break verification.
    bytes[3] ^= 1;
    String tampered = Base64.getEncoder().withoutPadding().encodeToString(bytes);
    assertFalse(new HTTPdSecureSessionIdGenerator(KEY_PAIR, tampered).isFormallyValid());
    assertFalse(new HTTPdSecureSessionIdGenerator(new HTTPdKeyPair(), signed).isFormallyValid());
    assertFalse(new HTTPdSecureSessionIdGenerator(KEY_PAIR, "short").isFormallyValid());
  }

  @Test
  void idSignedWithTooOldTimestampIsNotValid() throws Exception {
    byte[] sessionId = new byte[HTTPdSecureSessionIdGenerator.SESSION_ID_BYTE_LENGTH];
    // The extra 60000 ms keeps the timestamp past the allowed age even if the check runs a little
    // later.
    long tooOld = System.currentTimeMillis() - HTTPdSecureSessionIdGenerator.SESSION_ID_MAX_PAST_TIMESTAMP_MILLIS - 60000;
    System.arraycopy(HTTPdUtils.longToBytes(tooOld), 0, sessionId, HTTPdSecureSessionIdGenerator.SESSION_ID_RANDOM_LENGTH, 8);
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(KEY_PAIR.getPrivate());
    signature.update(sessionId);
    byte[] sig = signature.sign();
    byte[] combined = new byte[sessionId.length + sig.length];
    System.arraycopy(sessionId, 0, combined, 0, sessionId.length);
    System.arraycopy(sig, 0, combined, sessionId.length, sig.length);

    String signed = Base64.getEncoder().withoutPadding().encodeToString(combined);
    assertFalse(new HTTPdSecureSessionIdGenerator(KEY_PAIR, signed).isFormallyValid());
  }
}
