/*
 * Runs a background loop that periodically asks the authenticated session map to drop expired
 * sessions and enforce per-IP limits. The constructor reads the context's properties, log adapter
 * and session map once, so the loop keeps using those same objects.
 */
package com.belrora.qahttpd;

/**
 * HTTPd housekeeping thread for the authenticated sessions.
 * <p>
 * It calls the method {@link HTTPdAuthenticatedSessionMap#executeHousekeeping(QAHTTPdContext)} every 30 seconds.
 *
 */
class HTTPdAuthenticatedSessionMapHousekeepingThread extends Thread {

    public static final String THREAD_NAME = "AUTH-SESSION HK";

    private volatile QAHTTPdContext httpdContext = null;
    private QAHTTPdProperties httpdProperties = null;
    private HTTPdLogAdapterInterface log = null;

    private HTTPdAuthenticatedSessionMap authenticatedSessionMap = null;

    protected HTTPdAuthenticatedSessionMapHousekeepingThread(QAHTTPdContext httpdContext) {
        super();
        this.httpdContext = httpdContext;
        this.httpdProperties = httpdContext.getProperties();
        this.log = httpdProperties.getLogAdapter();
        this.authenticatedSessionMap = httpdContext.getAuthenticatedSessionMap();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(30 * 1000);
                // If the configured session timeout exceeds the maximum session time, housekeeping
                // throws; the catch below logs it, and this repeats every cycle.
                authenticatedSessionMap.executeHousekeeping(httpdContext);
            }
            catch (Throwable tr) {
                // Catching Throwable keeps the loop running after any failure, including an
                // interrupt during sleep, so an interrupt alone does not end this thread.
                log.message(HTTPdLogAdapterInterface.LOG_ERROR,
                        "Internal error in housekeeping thread for authenticated sessions", tr);
            }
        }
    }

}
