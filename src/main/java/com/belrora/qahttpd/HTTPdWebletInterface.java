package com.belrora.qahttpd;

import java.io.IOException;

/**
 * The HTTP processing unit interface. Means a common application unit. Optionally may be expanded to the WebSocketProcesslet interface.
 */
public interface HTTPdWebletInterface {

    /**
     * Main program entry point. Must be implemented by all the application units.
     *
     * @param request request
     * @param response response
     * @param httpdContext QAHTTPd server context
     * @throws IOException
     * @throws InterruptedException
     */
    void execute(HTTPdRequest request, HTTPdResponse response, QAHTTPdContext httpdContext) throws IOException, InterruptedException;

    /**
     * Returns an array of supported HTTP request methods. (Or null if the object is to support any request method).
     * @return array of supported HTTP request methods. (Or null if the object is to support any request method).
     */
    String[] getAllowedHTTPRequestMethods();

    /**
     * Optionally may override a global setting maxProcessingTime of QAHTTPdProperties. Default method returns null, and the global setting will apply. May return instead a preferred integer amount of seconds to process the request.
     * @return processing time seconds or null if unset
     */
    default Integer overrideMaxProcessingTime() { return null; }
}
