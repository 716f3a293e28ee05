package com.belrora.qahttpd;

import java.io.IOException;

/**
 * A class that writes its response itself, header and content, directly to the connection.
 */
public interface HTTPdStreamletInterface {

    /**
     * @param responseHeader prepared header, with client caching disabled
     * @return the response header that was transmitted
     */
    HTTPdResponseHeader execute(HTTPdRequest request, HTTPdResponseHeader responseHeader, HTTPdConnection connection, QAHTTPdContext httpdContext) throws IOException, InterruptedException;

    String[] getAllowedHTTPRequestMethods();

}
