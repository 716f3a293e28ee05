package com.belrora.qahttpd;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pool of SQL connections opened by one adapter, sized by the pool settings. The watchdog interval,
 * the item lifespan and the busy timeout of the settings are in seconds. All item state and the
 * counters below change only while the item list is locked; waiting callers wait on that list.
 */
public class HTTPdSQLConnectionPool {

    private final String nickname;
    private final HTTPdSQLConnectionAdapterInterface adapter;
    private final HTTPdSQLConnectionPoolSettings settings;
    private final HTTPdLogAdapterInterface log;
    private final ArrayList<HTTPdSQLConnectionPoolItem> poolItemList = new ArrayList<>();

    // connections being opened outside the lock, counted against the max capacity
    private int reservedCount = 0;
    private final AtomicBoolean expandRunning = new AtomicBoolean(false);

    // read without the lock by HTTPdSQLConnectionPoolStatistic
    volatile long instantlyGetFreeConnectionCount = 0;
    volatile long waitForFreeConnectionCount = 0;
    volatile long waitForFreeConnectionTimeSum = 0;
    volatile long poolExpandCount = 0;
    volatile long poolShrinkCount = 0;
    volatile long poolShrinkLastTimestamp = 0;
    volatile long itemLifespanExceededCount = 0;
    volatile long itemBusyTimeoutExceededCount = 0;
    volatile long watchdogLastRunTimestamp = 0;
    volatile long watchdogErrorCount = 0;
    final AtomicLong expandThreadLastRunTimestamp = new AtomicLong(0);
    final AtomicLong expandThreadErrorCount = new AtomicLong(0);

    /**
     * Opens the minimum number of free connections (a failure is logged, the pool then grows on
     * demand) and starts the watchdog as a daemon thread.
     */
    public HTTPdSQLConnectionPool(String nickname, HTTPdSQLConnectionAdapterInterface adapter,
            HTTPdSQLConnectionPoolSettings settings, QAHTTPdContext httpdContext) {
        this.nickname = nickname;
        this.adapter = adapter;
        this.settings = settings;
        this.log = httpdContext.getProperties().getLogAdapter();
        try {
            for (int i = 0; i < settings.getMinFreeConnections() && i < settings.getMaxCapacity(); i++) {
                synchronized (poolItemList) {
                    reservedCount++;
                }
                addNewItem(false);
            }
            log.message(HTTPdLogAdapterInterface.LOG_INFO, "SQL connection pool " + nickname + " started with " + getPoolSize() + " connections");
        } catch (Exception e) {
            log.message(HTTPdLogAdapterInterface.LOG_ERROR, "SQL connection pool " + nickname + ": cannot open the initial connections", e);
        }
        Thread watchdog = new Thread(this::runWatchdog, "SQL-POOL WATCHDOG " + nickname);
        watchdog.setDaemon(true);
        watchdog.start();
    }

    public String getNickname() {
        return nickname;
    }

    public int getPoolSize() {
        synchronized (poolItemList) {
            return poolItemList.size();
        }
    }

    /**
     * The list itself, not a copy: lock it while reading it.
     */
    public ArrayList<HTTPdSQLConnectionPoolItem> getPoolItemList() {
        return poolItemList;
    }

    /**
     * Hands out a free connection, or opens a new one while the pool is below its max capacity,
     * or else waits for a returned one, at most the item busy timeout.
     */
    public Connection getConnection() throws SQLException {
        final long startTimestamp = System.currentTimeMillis();
        final long deadline = startTimestamp + settings.getItemMaxBusyTimeout() * 1000L;
        boolean waited = false;
        try {
            while (true) {
                synchronized (poolItemList) {
                    for (HTTPdSQLConnectionPoolItem item : poolItemList) {
                        if (!item.isBusy()) {
                            item.setBusy(true);
                            if (!waited) {
                                instantlyGetFreeConnectionCount++;
                            }
                            expandIfNeeded();
                            return item.getConnection();
                        }
                    }
                    if (poolItemList.size() + reservedCount >= settings.getMaxCapacity()) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            throw new SQLException("No free connection in SQL connection pool " + nickname
                                    + " within " + settings.getItemMaxBusyTimeout() + " seconds");
                        }
                        waited = true;
                        poolItemList.wait(remaining);
                        continue;
                    }
                    reservedCount++;
                    poolExpandCount++;
                }
                try {
                    return addNewItem(true).getConnection();
                } catch (SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new SQLException("Cannot open a connection for SQL connection pool " + nickname, e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for SQL connection pool " + nickname, e);
        } finally {
            if (waited) {
                synchronized (poolItemList) {
                    waitForFreeConnectionCount++;
                    waitForFreeConnectionTimeSum += System.currentTimeMillis() - startTimestamp;
                }
            }
        }
    }

    /**
     * Marks the connection free again. A closed connection is dropped from the pool; null and
     * connections the pool does not hold (e.g. closed by the watchdog) are ignored.
     */
    public void returnConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        boolean closed;
        try {
            closed = connection.isClosed();
        } catch (SQLException e) {
            closed = true;
        }
        synchronized (poolItemList) {
            for (Iterator<HTTPdSQLConnectionPoolItem> it = poolItemList.iterator(); it.hasNext();) {
                HTTPdSQLConnectionPoolItem item = it.next();
                if (item.getConnection() == connection) {
                    if (closed) {
                        it.remove();
                        expandIfNeeded();
                    } else {
                        item.setBusy(false);
                    }
                    poolItemList.notifyAll();
                    return;
                }
            }
        }
        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "SQL connection pool " + nickname + ": ignored the return of a connection it does not hold");
    }

    /**
     * Opens a connection for a slot the caller has reserved (reservedCount) and adds it to the
     * pool. The slot is released also when opening fails.
     */
    private HTTPdSQLConnectionPoolItem addNewItem(boolean busy) throws Exception {
        HTTPdSQLConnectionPoolItem item = null;
        try {
            item = new HTTPdSQLConnectionPoolItem(adapter.getNewConnection(), busy);
            return item;
        } finally {
            synchronized (poolItemList) {
                reservedCount--;
                if (item != null) {
                    poolItemList.add(item);
                }
                poolItemList.notifyAll();
            }
        }
    }

    /**
     * Starts the expand thread when fewer than the min free connections are left, unless it is
     * already running. Call with the item list locked.
     */
    private void expandIfNeeded() {
        if (countFree() < settings.getMinFreeConnections()
                && poolItemList.size() + reservedCount < settings.getMaxCapacity()
                && expandRunning.compareAndSet(false, true)) {
            Thread expandThread = new Thread(this::expand, "SQL-POOL EXPAND " + nickname);
            expandThread.setDaemon(true);
            expandThread.start();
        }
    }

    /**
     * Adds the expand count of connections, or more if that does not reach the min free
     * connections, as far as the max capacity allows.
     */
    private void expand() {
        try {
            expandThreadLastRunTimestamp.set(System.currentTimeMillis());
            int add;
            synchronized (poolItemList) {
                add = Math.min(Math.max(settings.getMinFreeConnections() - countFree(), settings.getExpandAddFreeConnections()),
                        settings.getMaxCapacity() - poolItemList.size() - reservedCount);
                if (add <= 0) {
                    return;
                }
                reservedCount += add;
                poolExpandCount++;
            }
            log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "SQL connection pool " + nickname + ": adding " + add + " connections");
            for (; add > 0; add--) {
                try {
                    addNewItem(false);
                } catch (Exception e) {
                    expandThreadErrorCount.incrementAndGet();
                    log.message(HTTPdLogAdapterInterface.LOG_ERROR, "SQL connection pool " + nickname + ": cannot open a connection", e);
                    synchronized (poolItemList) {
                        reservedCount -= add - 1;
                        poolItemList.notifyAll();
                    }
                    return;
                }
            }
        } finally {
            expandRunning.set(false);
        }
    }

    /**
     * Every watchdog interval: closes free connections past their lifespan, busy ones past the
     * busy timeout and the oldest free ones above the max free connections, then refills the pool
     * up to the min free connections.
     */
    private void runWatchdog() {
        while (true) {
            try {
                Thread.sleep(Math.max(1, settings.getWatchdogInterval()) * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            try {
                final long now = System.currentTimeMillis();
                watchdogLastRunTimestamp = now;
                ArrayList<Connection> closeList = new ArrayList<>();
                synchronized (poolItemList) {
                    int free = countFree();
                    boolean shrunk = false;
                    for (Iterator<HTTPdSQLConnectionPoolItem> it = poolItemList.iterator(); it.hasNext();) {
                        HTTPdSQLConnectionPoolItem item = it.next();
                        if (item.isBusy()) {
                            if (now - item.getLastStateTimestamp() > settings.getItemMaxBusyTimeout() * 1000L) {
                                itemBusyTimeoutExceededCount++;
                                log.message(HTTPdLogAdapterInterface.LOG_WARN, "SQL connection pool " + nickname + ": closing a connection busy for more than "
                                        + settings.getItemMaxBusyTimeout() + " seconds");
                            } else {
                                continue;
                            }
                        } else if (now - item.getCreateTimestamp() > settings.getItemMaxLifespan() * 1000L) {
                            itemLifespanExceededCount++;
                            free--;
                        } else if (free > settings.getMaxFreeConnections()) {
                            shrunk = true;
                            free--;
                        } else {
                            continue;
                        }
                        it.remove();
                        closeList.add(item.getConnection());
                    }
                    if (shrunk) {
                        poolShrinkCount++;
                        poolShrinkLastTimestamp = now;
                    }
                    expandIfNeeded();
                    poolItemList.notifyAll();
                }
                if (!closeList.isEmpty()) {
                    log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "SQL connection pool " + nickname + ": closing " + closeList.size() + " connections");
                }
                for (Connection connection : closeList) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "SQL connection pool " + nickname + ": error closing a connection", e);
                    }
                }
            } catch (Throwable tr) {
                watchdogErrorCount++;
                log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Internal error in watchdog of SQL connection pool " + nickname, tr);
            }
        }
    }

    // call with the item list locked
    private int countFree() {
        int free = 0;
        for (HTTPdSQLConnectionPoolItem item : poolItemList) {
            if (!item.isBusy()) {
                free++;
            }
        }
        return free;
    }

}
