package com.belrora.qahttpd;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Session id of anonymous sessions: 16 random bytes followed by an 8-byte creation time in milliseconds.
 * <p>
 * The cookie value is the session id encrypted with AES/GCM under a key that is generated once per JVM,
 * as Base64 (URL-safe, without padding) of the 12-byte IV followed by the cipher text and the 16-byte
 * authentication tag. Cookies therefore become invalid when the server restarts.
 */
public class HTTPdSessionIdGenerator {

    public static final int SESSION_ID_BYTE_LENGTH = 24;
    public static final int SESSION_ID_RANDOM_LENGTH = 16;

    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;

    private static final SecureRandom random = new SecureRandom();
    private static final SecretKey key;

    static {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, random);
            key = keyGenerator.generateKey();
        } catch (GeneralSecurityException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private byte[] sessionIdRandom = null;
    private long sessionTimeStamp = -1;
    private String encryptedSessionId = null;
    private boolean formallyValid = false;

    /**
     * Generate a new session id.
     */
    public HTTPdSessionIdGenerator() {
        sessionIdRandom = new byte[SESSION_ID_RANDOM_LENGTH];
        random.nextBytes(sessionIdRandom);
        sessionTimeStamp = System.currentTimeMillis();
        byte[] sessionId = ByteBuffer.allocate(SESSION_ID_BYTE_LENGTH)
                .put(sessionIdRandom).putLong(sessionTimeStamp).array();
        byte[] iv = new byte[GCM_IV_LENGTH];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(sessionId);
            byte[] combinedArray = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
            encryptedSessionId = Base64.getUrlEncoder().withoutPadding().encodeToString(combinedArray);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Failed to encrypt session id", ex);
        }
        formallyValid = true;
    }

    /**
     * Parse a session id cookie value. Never throws on bad input; any decoding, decryption, authentication
     * or timestamp failure leaves {@link #isFormallyValid()} false.
     *
     * @param encryptedSessionId the cookie value
     */
    public HTTPdSessionIdGenerator(String encryptedSessionId) {
        try {
            byte[] combinedArray = Base64.getUrlDecoder().decode(encryptedSessionId);
            if (combinedArray.length != GCM_IV_LENGTH + SESSION_ID_BYTE_LENGTH + GCM_TAG_BITS / 8) {
                return;
            }
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, combinedArray, 0, GCM_IV_LENGTH));
            // throws AEADBadTagException if the data was not encrypted with the key of this JVM or was changed
            byte[] sessionId = cipher.doFinal(combinedArray, GCM_IV_LENGTH, combinedArray.length - GCM_IV_LENGTH);
            ByteBuffer sessionIdBuffer = ByteBuffer.wrap(sessionId);
            byte[] parsedRandom = new byte[SESSION_ID_RANDOM_LENGTH];
            sessionIdBuffer.get(parsedRandom);
            long parsedTimeStamp = sessionIdBuffer.getLong();
            if (parsedTimeStamp > System.currentTimeMillis()) {
                return; // timestamp in the future
            }
            sessionIdRandom = parsedRandom;
            sessionTimeStamp = parsedTimeStamp;
            this.encryptedSessionId = encryptedSessionId;
            formallyValid = true;
        } catch (Exception ex) {
            // invalid Base64, wrong length, failed decryption or authentication
        }
    }

    /**
     * Get the cookie value.
     *
     * @return the encrypted session id, or {@code null} if a parsed value was not valid
     */
    public String getEncryptedSessionId() {
        return encryptedSessionId;
    }

    /**
     * @return the random part of the session id, or {@code null} if a parsed value was not valid
     */
    public byte[] getSessionIdRandom() {
        return sessionIdRandom;
    }

    /**
     * @return the creation time of the session id in milliseconds, or -1 if a parsed value was not valid
     */
    public long getSessionTimeStamp() {
        return sessionTimeStamp;
    }

    /**
     * @return {@code true} if the session id was generated here or parsed, decrypted and authenticated
     *         successfully and its timestamp is not in the future
     */
    public boolean isFormallyValid() {
        return formallyValid;
    }

}
