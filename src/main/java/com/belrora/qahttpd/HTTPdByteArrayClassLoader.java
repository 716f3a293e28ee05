package com.belrora.qahttpd;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * This class is used to load Java bytecodes or Java classes
 * at runtime.
 * <p>
 * Bytecodes are defined by method {@link #defineClass(byte[])} and
 * a second method {@link #getDefinedClass(String)} is available to return an
 * already defined {@code Class} instance without re-defining the class in the
 * class loader.
 *
 */
public class HTTPdByteArrayClassLoader extends ClassLoader {

    /**
     * One digest instance is shared by all callers, so its use is synchronized; MessageDigest
     * keeps internal state between calls.
     */
    private MessageDigest sha256Digest;
    private HashMap<String, Class> definedClazzMap = new HashMap<> ();

    public HTTPdByteArrayClassLoader(ClassLoader parent) {
        super(parent);
        try {
            // Every Java platform must provide SHA-256; if it is missing, the JVM exits.
            sha256Digest = MessageDigest.getInstance("SHA-256");
        } catch (Throwable tr) {
            tr.printStackTrace();
            // this should never happen, unless your Java installation has major problems
            System.exit(1);
        }
    }

    /**
     * Define a class from a bytecode array.
     * @param classData bytecodes
     *
     * @return {@code Class} instance
     */
    public Class defineClass(byte[] classData) {
        String hashStr;
        synchronized(sha256Digest) {
            // The reset clears any leftover state before hashing.
            sha256Digest.reset();
            hashStr = HTTPdUtils.bytesToHex(sha256Digest.digest(classData));
        }
        return defineClass(classData, hashStr);
    }

    /**
     * Define a class from a bytecode array with a given hash value.
     * @param classData bytecodes
     * @param hashStr hash value for caching defined class
     * @return {@code Class} instance
     */
    public Class defineClass(byte[] classData, String hashStr) {
        // The cache is keyed by the hash, so the same bytes return the same Class. Defining a
        // class name twice in one loader throws LinkageError. With a caller-given hash, other
        // bytes under a known hash return the cached class. The null name lets the name come from
        // the bytecode.
        synchronized (definedClazzMap) {
            // if already defined, return certain class instance
            Class clazz = definedClazzMap.get(hashStr);
            if (clazz != null) {
                return clazz;
            } else {
                // otherwise define a new class
                clazz = super.defineClass(null, classData, 0, classData.length);
                definedClazzMap.put(hashStr, clazz);
                return clazz;
            }
        }
    }

    /**
     * Return an already defined class and return {@code null} if not defined
     * @param hashStr the hash value used for defining the class
     * @return {@code Class} instance if defined, {@code null} otherwise
     */
    public Class getDefinedClass(String hashStr) {
        synchronized (definedClazzMap) {
            return definedClazzMap.get(hashStr);
        }
    }
}
