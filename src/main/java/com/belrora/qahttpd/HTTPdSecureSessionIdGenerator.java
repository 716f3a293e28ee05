/*
 * Creates and checks RSA-signed session identifiers. The one-argument constructor builds a 24-byte
 * id from 16 random bytes and an 8-byte millisecond timestamp, then signs it with SHA256withRSA.
 * The two-argument constructor decodes a Base64 string made of id plus signature, rejects
 * timestamps outside a window around the current time, and verifies the signature with the public
 * key. Only a successful check sets formallyValid; every failure path returns early and leaves it
 * false. getSignedSessionId encodes id plus signature in the form the parsing constructor reads.
 */
package com.belrora.qahttpd;

import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class HTTPdSecureSessionIdGenerator {
    
    /**
     * The layout is 16 random bytes at offsets 0 to 15, then 8 timestamp bytes at offsets 16 to
     * 23.
     */
    public static final int SESSION_ID_BYTE_LENGTH = 24;
    public static final int SESSION_ID_RANDOM_LENGTH = 16;
    /**
     * Accepted ages: at most 172800000 ms in the past and at most 60000 ms in the future, the
     * future allowance covering clock differences.
     */
    public static final long SESSION_ID_MAX_PAST_TIMESTAMP_MILLIS = 1000l*60*60*24*2; // 2 days
    public static final long SESSION_ID_MAX_FUTURE_TIMESTAMP_MILLIS = 1000l*60*1;     // +1 minute

    /**
     * A single SecureRandom is shared by all instances; the constructor locks it while drawing
     * bytes.
     */
    private static SecureRandom random = new SecureRandom();
    
    private byte[] sessionId = null;
    private byte[] sessionIdRandom = null;
    private long sessionTimeStamp = -1;
    private byte[] sessionIdSignature = null;
    
    private boolean formallyValid = false;
    
    
    public HTTPdSecureSessionIdGenerator(HTTPdKeyPair httpdKeyPair) {
        
        // generate session parts
        // 16 bytes long random number, then 8 bytes long timestamp in milliseconds
        sessionId = new byte[SESSION_ID_BYTE_LENGTH];
        sessionIdRandom = new byte[SESSION_ID_RANDOM_LENGTH];
        synchronized (random) {
            random.nextBytes(sessionIdRandom);
        }
        System.arraycopy(sessionIdRandom, 0, sessionId, 0, sessionIdRandom.length);
        sessionTimeStamp = System.currentTimeMillis();
        // The copy loop writes timeBytes.length bytes from offset 16, so the 24-byte layout
        // depends on longToBytes returning exactly 8 bytes.
        byte[] timeBytes = HTTPdUtils.longToBytes(sessionTimeStamp);
        for (int x = 0; x < timeBytes.length; x++) {
            sessionId[SESSION_ID_RANDOM_LENGTH+x] = timeBytes[x];
        }
        
        // sign session id
        sessionIdSignature = null;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(httpdKeyPair.getPrivate());
            signature.update(sessionId);
            sessionIdSignature = signature.sign();
        } catch (Throwable tr) {
            // Any signing failure, such as an unusable private key, prints the stack trace and
            // ends the whole process.
            tr.printStackTrace();
            System.exit(1);
        }
        
        formallyValid = true;
    
    }
    
    
    /**
     * Parses and verifies a string from getSignedSessionId. The getters may return partly filled
     * or null fields when isFormallyValid is false.
     */
    public HTTPdSecureSessionIdGenerator(HTTPdKeyPair httpdKeyPair, String signedSessionId) {
        
        byte[] combinedArray = null;
            
        try {
            
            // first 24 bytes are sessionId
            // rest is signature
            combinedArray = Base64.getDecoder().decode(signedSessionId);

            // grab session id
            sessionId = new byte[SESSION_ID_BYTE_LENGTH];
            // Input shorter than 24 bytes throws here, and the catch below turns that into an
            // invalid result.
            System.arraycopy(combinedArray, 0, sessionId, 0, SESSION_ID_BYTE_LENGTH);

            // grab session id random part
            sessionIdRandom = new byte[SESSION_ID_RANDOM_LENGTH];
            System.arraycopy(sessionId, 0, sessionIdRandom, 0, SESSION_ID_RANDOM_LENGTH);

            // grab session time stamp part
            byte[] timeBytes = new byte[8];
            for (int x = 0; x < timeBytes.length; x++) {
                timeBytes[x] = sessionId[SESSION_ID_RANDOM_LENGTH+x];
            }
            sessionTimeStamp = HTTPdUtils.bytesToLong(timeBytes);
            
            // check if ok for minimum timestamp
            if (sessionTimeStamp < (System.currentTimeMillis() - SESSION_ID_MAX_PAST_TIMESTAMP_MILLIS)) {
                return; // session id is older than the oldest accepted one
            }
            
            // check if ok for maximum timestamp
            if (sessionTimeStamp > (System.currentTimeMillis() + SESSION_ID_MAX_FUTURE_TIMESTAMP_MILLIS)) {
                return; // session id is newer than current time plus the max future offset
            }
            
            // grab signature
            sessionIdSignature = new byte[combinedArray.length - SESSION_ID_BYTE_LENGTH];
            System.arraycopy(combinedArray, SESSION_ID_BYTE_LENGTH, sessionIdSignature, 0, combinedArray.length - SESSION_ID_BYTE_LENGTH);
            
        } catch (Exception ex) {
            return; // some parsing error
        }
        
        try {
            
            // verify signature
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(httpdKeyPair.getPublic());
            signature.update(sessionId);
            // The signature must cover exactly the 24 id bytes, matching what the generating
            // constructor signed.
            formallyValid = signature.verify(sessionIdSignature);
            
        } catch (Exception ex) {
            return;
        }
        
    }
    
    public byte[] getSessionId() {
        return sessionId;
    }
    
    public byte[] getSessionIdRandom() {
        return sessionIdRandom;
    }
    
    public long getSessionTimeStamp() {
        return sessionTimeStamp;
    }
    
    public boolean isFormallyValid() {
        return formallyValid;
    }
    
    /**
     * Needs both sessionId and sessionIdSignature to be set, which is always the case after the
     * generating constructor, but not after an early return in the parsing one.
     */
    public String getSignedSessionId() {
        byte[] combinedArray = new byte[sessionId.length + sessionIdSignature.length];
        System.arraycopy(sessionId, 0, combinedArray, 0, sessionId.length);
        System.arraycopy(sessionIdSignature, 0, combinedArray, sessionId.length, sessionIdSignature.length);
        return Base64.getEncoder().withoutPadding().encodeToString(combinedArray);
    }
        
    /**
     * Demo round trip: it generates an id with a new key pair, signs it, encodes it, and parses it
     * back with the same key pair.
     */
    public static void main(String[] args) {
        
        try {
            
            HTTPdKeyPair httpdKeyPair = new HTTPdKeyPair();
            
            HTTPdSecureSessionIdGenerator sessionIdSig = new HTTPdSecureSessionIdGenerator(httpdKeyPair);
            System.out.println("sessionId = " + HTTPdUtils.bytesToHex(sessionIdSig.getSessionId()));
            System.out.println("sessionIdRandom = " + HTTPdUtils.bytesToHex(sessionIdSig.getSessionIdRandom()));
            String signedSessionId = sessionIdSig.getSignedSessionId();
            System.out.println("signedSessionId = " + signedSessionId);
            
            System.out.println("--- verify ---");
            HTTPdSecureSessionIdGenerator sessionIdVer = new HTTPdSecureSessionIdGenerator(httpdKeyPair, signedSessionId);
            System.out.println("formallyValid = " + sessionIdVer.isFormallyValid());
            if (sessionIdVer.isFormallyValid()) {
                System.out.println("sessionId = " + HTTPdUtils.bytesToHex(sessionIdVer.getSessionId()));
                System.out.println("sessionIdRandom = " + HTTPdUtils.bytesToHex(sessionIdVer.getSessionIdRandom()));
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                System.out.println("sessionTimeStamp = " + dateFormatter.format(new Date(sessionIdVer.getSessionTimeStamp())));
            }
        
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    
}
