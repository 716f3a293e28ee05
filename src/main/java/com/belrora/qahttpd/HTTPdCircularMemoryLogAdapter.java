package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.List;

/**
 * A log adapter that keeps the newest log lines in memory, in a circular buffer of
 * {@link #MAX_MEMORY_LINES_CAPACITY} lines, instead of printing them.
 * <p>
 * Level filtering and the line format are those of {@link HTTPdLogAdapter}: "timestamp | context | LEVEL |
 * message", and each line of a stack trace is a line of its own.
 */
public class HTTPdCircularMemoryLogAdapter extends HTTPdLogAdapter {

    /**
     * The maximum number of lines kept in memory.
     */
    public static final int MAX_MEMORY_LINES_CAPACITY = 1000;

    private final HTTPdCircularBuffer<String> logBuffer = new HTTPdCircularBuffer<>(MAX_MEMORY_LINES_CAPACITY);

    /**
     * Get a copy of the log lines kept in memory, the newest line first.
     *
     * @return the log lines
     */
    public List<String> getLog() {
        synchronized (getWriteLock()) {
            int size = logBuffer.size();
            ArrayList<String> logLines = new ArrayList<>(size);
            for (int x = 0; x < size; x++) {
                logLines.add(logBuffer.get(x));
            }
            return logLines;
        }
    }

    /**
     * Get the maximum number of lines kept in memory.
     *
     * @return the capacity in lines
     */
    public int getMaxMemoryLinesCapacity() {
        return MAX_MEMORY_LINES_CAPACITY;
    }

    /**
     * Keeps the line in memory; called with the write lock held.
     */
    @Override
    public void writeMessage(int logLevel, String context, String message) {
        logBuffer.add(formatMessage(logLevel, context, message));
    }

    @Override
    public void clearLog() {
        synchronized (getWriteLock()) {
            logBuffer.clear();
        }
    }

}
