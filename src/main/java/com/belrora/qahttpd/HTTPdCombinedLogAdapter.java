package com.belrora.qahttpd;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A log adapter that passes every call to all log adapters added with
 * {@link #addLogAdapter(HTTPdLogAdapterInterface)}. Each added adapter filters the messages by its own log
 * level; {@link #setLogLevel(int)} sets the level of this adapter and of all added ones.
 */
public class HTTPdCombinedLogAdapter implements HTTPdLogAdapterInterface {

    private final CopyOnWriteArrayList<HTTPdLogAdapterInterface> logAdapterList = new CopyOnWriteArrayList<>();

    // the default log level is LOG_OFF until init or setLogLevel is called
    private volatile int currentLogLevel = LOG_OFF;

    private QAHTTPdContext httpdContext = null;

    public HTTPdCombinedLogAdapter() {
    }

    /**
     * Initialise this adapter and all adapters already added, with the log level of the properties.
     *
     * @param httpdContext the HTTPd context
     */
    @Override
    public synchronized void init(QAHTTPdContext httpdContext) {
        this.httpdContext = httpdContext;
        this.currentLogLevel = httpdContext.getProperties().getLogLevel();
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.init(httpdContext);
            logAdapter.setLogLevel(currentLogLevel);
        }
    }

    /**
     * Add a log adapter. If this adapter is initialised, the added one is initialised with the same context.
     * The added adapter gets the log level of this adapter.
     *
     * @param logAdapter the log adapter to add
     */
    public synchronized void addLogAdapter(HTTPdLogAdapterInterface logAdapter) {
        if (httpdContext != null) {
            logAdapter.init(httpdContext);
        }
        logAdapter.setLogLevel(currentLogLevel);
        logAdapterList.add(logAdapter);
    }

    @Override
    public synchronized void setLogLevel(int logLevel) {
        this.currentLogLevel = logLevel;
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.setLogLevel(logLevel);
        }
    }

    @Override
    public int getLogLevel() {
        return currentLogLevel;
    }

    @Override
    public void message(int logLevel, String message) {
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, message);
        }
    }

    @Override
    public void message(int logLevel, String context, String message) {
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, context, message);
        }
    }

    @Override
    public void message(int logLevel, String message, Throwable throwable) {
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, message, throwable);
        }
    }

    @Override
    public void message(int logLevel, String context, String message, Throwable throwable) {
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, context, message, throwable);
        }
    }

    @Override
    public void logHttpClientError(String[] requestHeader, int httpStatusCode) {
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.logHttpClientError(requestHeader, httpStatusCode);
        }
    }

    @Override
    public void logHttpServerError(String[] requestHeader, int httpStatusCode) {
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.logHttpServerError(requestHeader, httpStatusCode);
        }
    }

    @Override
    public void clearLog() {
        for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.clearLog();
        }
    }

}
