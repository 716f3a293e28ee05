package com.belrora.qahttpd;

import java.io.IOException;

/**
 * A request filter runs, newly created for each request, after the request has been read and
 * before it is processed. It may abort the request by setting the response to send instead.
 */
public abstract class HTTPdAbstractRequestFilter {

    private HTTPdResponse abortResponse = null;

    public abstract void filterRequest(HTTPdConnection connection, HTTPdRequest request, QAHTTPdContext httpdContext, String[] configurationArgs) throws IOException;

    /**
     * Aborts the request; the response is transmitted instead of processing it.
     */
    protected void setAbortRequest(HTTPdResponse abortResponse) {
        this.abortResponse = abortResponse;
    }

    public boolean isAbortRequest() {
        return abortResponse != null;
    }

    public HTTPdResponse getAbortResponse() {
        return abortResponse;
    }

}
