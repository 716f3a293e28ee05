/*
 * Holds an RSA key pair, either freshly generated at 2048 bits or rebuilt from a JsonObject
 * holding Base64 'publicKey' (X.509) and 'privateKey' (PKCS#8) strings, and can write it back to
 * that JSON form. Both constructors print the stack trace and end the JVM with exit code 1 on any
 * failure. main round-trips a generated pair through JSON and compares the private key strings.
 */
package com.belrora.qahttpd;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.eclipsesource.json.JsonObject;

public class HTTPdKeyPair
{
	public static final int RSA_INTERNAL_KEYPAIR_LENGTH = 2048;
	private volatile KeyPair keyPair = null;
	
	public HTTPdKeyPair()
	{
		try
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		    kpg.initialize(RSA_INTERNAL_KEYPAIR_LENGTH);
		    
		    long startTime = System.currentTimeMillis();
		    keyPair = kpg.generateKeyPair();
		    System.out.println("Internal RSA " + RSA_INTERNAL_KEYPAIR_LENGTH + " bit keypair generated in " + (System.currentTimeMillis() - startTime) + " ms");
		    
		    RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
		    // Confirms the generated modulus really has 2048 bits; a mismatch takes the same exit
		    // path as any other failure.
		    if (key.getModulus().bitLength() != RSA_INTERNAL_KEYPAIR_LENGTH)
		    {
		    	throw new SecurityException("Invalid length of internal generated RSA keypair. Expected = " + RSA_INTERNAL_KEYPAIR_LENGTH + " bits, generated = " + key.getModulus().bitLength() + " bits");
		    }
		}
		catch (Throwable tr)
		{
			tr.printStackTrace();
			System.exit(1);
		}
	}
	
	public HTTPdKeyPair(JsonObject jsonObject)
	{
		try
		{
			// A missing field gives null here, which makes the Base64 decode throw, and the JVM
			// then exits.
			String publicKeyB64 = jsonObject.getString("publicKey", null);
			byte[] publicKeyEncoded = Base64.getDecoder().decode(publicKeyB64);
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyEncoded);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey  publicKey = keyFactory.generatePublic(publicKeySpec);
		     
		    String privateKeyB64 = jsonObject.getString("privateKey", null);
		    byte[] privateKeyEncoded = Base64.getDecoder().decode(privateKeyB64);
		    PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyEncoded);
		    PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
		     
		    keyPair =  new KeyPair(publicKey, privateKey);
		}
		catch (Throwable tr)
		{
			tr.printStackTrace();
			System.exit(1);
		}
	}
	
	public KeyPair getKeyPair()
	{
		return keyPair;
	}
	
	public PublicKey getPublic()
	{
		return keyPair.getPublic();
	}
	
	public PrivateKey getPrivate()
	{
		return keyPair.getPrivate();
	}	
	
	public JsonObject toJsonObject()
	{
		// Wrapping the key's encoded bytes in a spec and calling getEncoded again yields the same
		// bytes: X.509 for the public key, PKCS#8 for the private key.
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(getPublic().getEncoded());
		byte[] publicKeyEncoded = x509EncodedKeySpec.getEncoded();
		// Written without '=' padding; the Java Base64 decoder used by the JSON constructor does
		// not require padding, so the two forms stay compatible.
		String publicKeyB64 = Base64.getEncoder().withoutPadding().encodeToString(publicKeyEncoded);
		 
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(getPrivate().getEncoded());
		byte[] privateKeyEncoded = pkcs8EncodedKeySpec.getEncoded();
		String privateKeyB64 = Base64.getEncoder().withoutPadding().encodeToString(privateKeyEncoded);
		
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("QAHTTPd_VERSION", "1.4-I");
		jsonObject.add("timeStamp", System.currentTimeMillis());
		jsonObject.add("publicKey", publicKeyB64);
		jsonObject.add("privateKey", privateKeyB64);
		return jsonObject;
	}
	
	
	public static void main(String[] args)
	{
		try 
		{
			HTTPdKeyPair firstKeypair = new HTTPdKeyPair();
		    System.out.println("Public Key = " + firstKeypair.getPublic());
		    System.out.println();
		    System.out.println("Private Key = " + firstKeypair.getPrivate());
		    System.out.println();
		    JsonObject firstJsonObject = firstKeypair.toJsonObject();
		    System.out.println("jsonObject = " + firstJsonObject.toString());
		    System.out.println();
		    
		    // Rebuilding from the JSON just produced checks that toJsonObject and the JSON
		    // constructor are inverses of each other.
		    HTTPdKeyPair verifyKeypair = new HTTPdKeyPair(firstJsonObject);
		    System.out.println("Verify Public Key = " + verifyKeypair.getPublic());
		    System.out.println();
		    System.out.println("Verify Private Key = " + verifyKeypair.getPrivate());
		    System.out.println();
		    JsonObject verifyJsonObject = verifyKeypair.toJsonObject();
		    
		    // The different defaults ('1' and '2') make a missing field compare as unequal rather
		    // than equal.
		    boolean privateKeysAreEqual = (firstJsonObject.getString("privateKey", "1").compareTo(verifyJsonObject.getString("privateKey", "2")) == 0);
		    System.out.println("privateKeysAreEqual = " + privateKeysAreEqual);
		    
		} catch (Throwable tr) 
		{
			tr.printStackTrace();
		}
	}
}
