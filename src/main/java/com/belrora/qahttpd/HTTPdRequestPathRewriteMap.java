package com.belrora.qahttpd;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps exact request paths to other paths. A "?" in the new path also replaces the query.
 */
public class HTTPdRequestPathRewriteMap {

    private final ConcurrentHashMap<String, String> rewriteMap = new ConcurrentHashMap<>();

    public void addRewritePath(String requestPath, String rewritePath) {
        rewriteMap.put(requestPath, rewritePath);
    }

    /**
     * @return the new path, or null if no rule matches the path exactly
     */
    public String getRewritePath(String requestPath) {
        return rewriteMap.get(requestPath);
    }

}
