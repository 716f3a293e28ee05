package com.belrora.qahttpd;

import java.sql.Connection;

/**
 * One pooled SQL connection with its busy flag and timestamps. The pool reads and changes the
 * state only while it holds the lock of its item list.
 */
public class HTTPdSQLConnectionPoolItem {

    private final Connection connection;
    private final long createTimestamp = System.currentTimeMillis();
    private long lastStateTimestamp = createTimestamp;
    private boolean busy;

    HTTPdSQLConnectionPoolItem(Connection connection, boolean busy) {
        this.connection = connection;
        this.busy = busy;
    }

    Connection getConnection() {
        return connection;
    }

    /**
     * Also sets the last state timestamp, even when the flag does not change.
     */
    void setBusy(boolean busy) {
        this.busy = busy;
        lastStateTimestamp = System.currentTimeMillis();
    }

    public boolean isBusy() {
        return busy;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    /**
     * Time of the last hand-out or return, or the create time if neither has happened yet.
     */
    public long getLastStateTimestamp() {
        return lastStateTimestamp;
    }

}
