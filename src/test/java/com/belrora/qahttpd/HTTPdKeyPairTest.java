/*
 * Checks that a key pair written to JSON and read back is the same key pair, by signing with one
 * and verifying with the other.
 */
package com.belrora.qahttpd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.junit.jupiter.api.Test;

class HTTPdKeyPairTest {

  @Test
  void keyPairReadBackFromJsonIsTheSameKeyPair() throws Exception {
    HTTPdKeyPair first = new HTTPdKeyPair();
    HTTPdKeyPair readBack = new HTTPdKeyPair(first.toJsonObject());
    byte[] data = "session id".getBytes(StandardCharsets.UTF_8);

    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(readBack.getPrivate());
    signature.update(data);
    byte[] signed = signature.sign();
    // Verifying with the original public key succeeds only if the read-back private key matches
    // it.
    signature.initVerify(first.getPublic());
    signature.update(data);
    assertTrue(signature.verify(signed));
  }
}
