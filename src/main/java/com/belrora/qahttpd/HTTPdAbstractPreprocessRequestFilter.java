package com.belrora.qahttpd;

import java.io.IOException;

/**
 * A preprocess request filter runs, newly created for each request, after the request header has
 * been read and before the request content. It may abort the whole connection.
 */
public abstract class HTTPdAbstractPreprocessRequestFilter {

    private String abortMessage = null;

    public abstract void filterRequest(HTTPdConnection connection, HTTPdRequestHeader requestHeader, QAHTTPdContext httpdContext, HTTPdWorkerThread workerThread, String[] configurationArgs) throws IOException;

    /**
     * Aborts the connection without an answer.
     */
    protected void setAbortConnection(String abortMessage) {
        this.abortMessage = abortMessage;
    }

    public boolean isAbortConnection() {
        return abortMessage != null;
    }

    public String getAbortMessage() {
        return abortMessage;
    }

}
