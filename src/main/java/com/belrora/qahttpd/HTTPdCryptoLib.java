package com.belrora.qahttpd;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * TLS set-up of the server.
 */
public class HTTPdCryptoLib {

    /**
     * Server socket factory with the key of a JKS key store. Without a key store file the JVM's
     * default context is used, which reads the javax.net.ssl.keyStore system properties.
     *
     * @param protocol SSLContext protocol, e.g. "TLS"
     */
    public static SSLServerSocketFactory getSSLServerSocketFactory(String protocol, String jksKeystoreFilePath, String jksKeystorePassword) throws Exception {
        if (jksKeystoreFilePath == null) {
            return SSLContext.getDefault().getServerSocketFactory();
        }
        char[] password = (jksKeystorePassword == null) ? new char[0] : jksKeystorePassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jksKeystoreFilePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance(protocol);
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext.getServerSocketFactory();
    }

}
