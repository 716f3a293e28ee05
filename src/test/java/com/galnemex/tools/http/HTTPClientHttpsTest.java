package com.galnemex.tools.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTPS against a JDK HttpsServer with a self-signed key (made with keytool, for 127.0.0.1) that
 * the client trusts through its trust manager.
 */
class HTTPClientHttpsTest
{
	@Test
	void httpsGetWithOwnTrustManager(@TempDir Path dir) throws Exception
	{
		String keyStoreFile = dir.resolve("key.p12").toString();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "test", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile, "-storepass", "secret").inheritIO().start();
		// Exit code 0 confirms the key store file was written before it is loaded.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile))
		{
			keyStore.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// The server needs only key managers to present its certificate; null trust managers and
		// random source fall back to the defaults.
		serverContext.init(kmf.getKeyManagers(), null, null);
		
		// Port 0 picks a free port, read back from getAddress when the URL is built.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		// Reuses HTTPClientTest.send with 0, so the body goes out with Content-Length.
		server.createContext("/", exchange -> HTTPClientTest.send(exchange, 0, "secure"));
		server.start();
		HTTPClient client = new HTTPClient(null);
		try
		{
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
			// the JVM's default trust store does not know the key
			assertTrue(client.sendSyncRequest(client.newRequest("GET", url)).getHttpRequest().hasErrorException());
			// With the key store's trust managers set, and setLimitSSLVersion given TLSv1.2, the
			// same request must now succeed.
			client.setTrustManager(tmf.getTrustManagers());
			client.setLimitSSLVersion("TLSv1.2");
			HTTPResponse response = client.sendSyncRequest(client.newRequest("GET", url));
			assertNull(response.getHttpRequest().getErrorException());
			assertEquals("secure", new String(response.getContent(), StandardCharsets.UTF_8));
		}
		finally
		{
			// In finally, so the client and server are shut down even when an assertion fails.
			client.closeAbort();
			server.stop(0);
		}
	}
}
