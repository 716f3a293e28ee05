package com.belrora.qahttpd;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Server wide objects, shared by all threads under a name.
 */
public class HTTPdHashMap {

    private final ConcurrentHashMap<String, Object> objectMap = new ConcurrentHashMap<>();

    public void putObject(String key, Object object) {
        objectMap.put(key, object);
    }

    /**
     * @return the object, or null if none is stored under the key
     */
    public Object getObject(String key) {
        return objectMap.get(key);
    }

}
