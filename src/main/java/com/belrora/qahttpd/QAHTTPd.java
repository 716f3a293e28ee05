/*
 * Holds one HTTP server as a thread. The constructor builds the log adapter, the IP blacklist
 * thread, the SQL pools, the worker threads and the service threads, and registers the shared
 * parts in the context. run() then creates one connection adapter and one accept thread per
 * configured port. It starts the service and worker threads, then the accept threads. Accepted
 * connections pass through one shared queue that all worker threads read. A watchdog thread checks
 * the workers' timeouts once a second.
 */
package com.belrora.qahttpd;

import java.util.ArrayList;

/**
 * The HTTP server. The constructor builds its parts from the properties; start() makes every
 * connection adapter listen and runs an accept loop per adapter, whose connections the worker
 * threads process. The server thread lives as long as the accept loops.
 */
public class QAHTTPd extends Thread {

    private final QAHTTPdProperties httpdProperties;
    private final QAHTTPdContext httpdContext;
    private final HTTPdLogAdapterInterface log;
    private final HTTPdConnectionList connectionList = new HTTPdConnectionList();
    /**
     * The only hand-off between the accept loops, which add connections, and the worker threads,
     * which each receive this queue at construction.
     */
    private final HTTPdConnectionQueue connectionQueue = new HTTPdConnectionQueue();
    private final HTTPdByteArrayClassLoader reloadableByteArrayClassLoader = new HTTPdByteArrayClassLoader(ClassLoader.getSystemClassLoader());
    private final ArrayList<HTTPdWorkerThread> workerThreadList = new ArrayList<>();
    private final ArrayList<Thread> serviceThreadList = new ArrayList<>();
    /**
     * Volatile because run() sets it on the server thread while other threads poll
     * isStartCompleted.
     */
    private volatile boolean startCompleted = false;

    /**
     * The log adapter is stored in the properties before anything else is built, because the
     * context's getLogAdapter reads it from there. Threads are only created here, not started, so
     * an exception leaves nothing running.
     */
    public QAHTTPd(QAHTTPdProperties httpdProperties) throws Exception {
        super("QAHTTPd");
        this.httpdProperties = httpdProperties;
        this.httpdContext = new QAHTTPdContext(httpdProperties, connectionList);

        HTTPdLogAdapterInterface logAdapter = (HTTPdLogAdapterInterface) Class.forName(httpdProperties.getLogAdapterClass()).getDeclaredConstructor().newInstance();
        httpdProperties.setLogAdapter(logAdapter);
        logAdapter.init(httpdContext);
        this.log = logAdapter;

        HTTPdIpBlacklistThread ipBlacklistThread = new HTTPdIpBlacklistThread(httpdContext);
        httpdContext.setIpBlacklistThread(ipBlacklistThread);

        // Each element gets its own adapter instance and pool, keyed by nickname; a repeated
        // nickname replaces the earlier pool in the context.
        for (QAHTTPdProperties.HTTPdSQLConnectionAdapterElement element : httpdProperties.getSQLConnectionAdapterList()) {
            HTTPdSQLConnectionAdapterInterface adapter = (HTTPdSQLConnectionAdapterInterface) Class.forName(element.adapterClassName).getDeclaredConstructor().newInstance();
            adapter.init(element.nickname, element.configArgs, httpdContext);
            httpdContext.addSQLConnectionPool(element.nickname, new HTTPdSQLConnectionPool(element.nickname, adapter, element.poolSettings, httpdContext));
        }

        // Workers are numbered from 1, so the default of 256 gives HTTPd-1 to HTTPd-256.
        for (int x = 0; x < httpdProperties.getNumWorkerThreads(); x++) {
            HTTPdWorkerThread workerThread = new HTTPdWorkerThread(this, httpdContext, connectionQueue);
            workerThread.setName("HTTPd-" + (x + 1));
            workerThreadList.add(workerThread);
        }

        serviceThreadList.add(ipBlacklistThread);
        serviceThreadList.add(new HTTPdAuthenticatedSessionMapHousekeepingThread(httpdContext));
        serviceThreadList.add(new HTTPdInternalCpuAndGcMeasuringThread(httpdContext));
        serviceThreadList.add(new Thread(this::watchWorkerThreads, "HTTPd WATCHDOG"));
    }

    public QAHTTPdContext getHttpdContext() {
        return httpdContext;
    }

    HTTPdByteArrayClassLoader getReloadableByteArrayClassLoader() {
        return reloadableByteArrayClassLoader;
    }

    /**
     * @return true once every connection adapter listens
     */
    public boolean isStartCompleted() {
        return startCompleted;
    }

    @Override
    public void run() {
        // Every adapter is created and initialised before any thread starts; one failure logs a
        // fatal message and returns, so no service, worker or accept thread is started.
        ArrayList<Thread> acceptThreadList = new ArrayList<>();
        try {
            for (QAHTTPdIpPortAdapter ipPortAdapter : httpdProperties.getIpPortAdapterList()) {
                HTTPdConnectionAdapterInterface connectionAdapter = (HTTPdConnectionAdapterInterface) Class.forName(ipPortAdapter.getConnectionAdapterClass()).getDeclaredConstructor().newInstance();
                connectionAdapter.init(httpdContext, ipPortAdapter, connectionList);
                Thread acceptThread = new Thread(() -> acceptConnections(connectionAdapter), "HTTPd ACCEPT " + ipPortAdapter.getInternalServerPort());
                acceptThreadList.add(acceptThread);
            }
        } catch (Throwable tr) {
            log.message(HTTPdLogAdapterInterface.LOG_FATAL, "QAHTTPd start failed", tr);
            return;
        }
        // Service and worker threads are daemons and do not keep the JVM alive; accept threads are
        // not daemons.
        for (Thread thread : serviceThreadList) {
            thread.setDaemon(true);
            thread.start();
        }
        for (HTTPdWorkerThread workerThread : workerThreadList) {
            workerThread.setDaemon(true);
            workerThread.start();
        }
        for (Thread acceptThread : acceptThreadList) {
            acceptThread.start();
        }
        startCompleted = true;
        log.message(HTTPdLogAdapterInterface.LOG_INFO, "QAHTTPd started");
        // Joining keeps the server thread alive as long as the accept threads. acceptConnections
        // never returns, so this blocks until the server thread is interrupted, which ends run()
        // without stopping the other threads.
        for (Thread acceptThread : acceptThreadList) {
            try {
                acceptThread.join();
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    /**
     * A null connection is skipped, and any Throwable is logged while the loop goes on, so one
     * failed accept never ends the port's loop.
     */
    private void acceptConnections(HTTPdConnectionAdapterInterface connectionAdapter) {
        while (true) {
            try {
                HTTPdConnection connection = connectionAdapter.getNextConnection();
                if (connection != null) {
                    connectionQueue.addConnection(connection);
                }
            } catch (Throwable tr) {
                log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Failed to accept a client connection", tr);
            }
        }
    }

    /**
     * Interrupts worker threads that stay busy past their timeouts, and WebSockets past the
     * maximum connect time.
     */
    private void watchWorkerThreads() {
        // Timeouts are therefore checked with about one second of granularity; an interrupt ends
        // the watchdog.
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                return;
            }
            for (HTTPdWorkerThread workerThread : workerThreadList) {
                workerThread.verifyTimeouts();
            }
        }
    }

}
