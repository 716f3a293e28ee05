package com.belrora.qahttpd;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A log adapter that keeps the newest log lines in memory, in a circular buffer of
 * {@link #MAX_MEMORY_LINES_CAPACITY} lines.
 * <p>
 * The lines have the same format as the ones of {@link HTTPdLogAdapter}: "timestamp | context | LEVEL |
 * message", and each line of a stack trace is a line of its own.
 */
public class HTTPdCircularMemoryLogAdapter implements HTTPdLogAdapterInterface {

    /**
     * The maximum number of lines kept in memory.
     */
    public static final int MAX_MEMORY_LINES_CAPACITY = 1000;

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    // the default log level is LOG_OFF until init or setLogLevel is called
    private volatile int currentLogLevel = LOG_OFF;

    private final HTTPdCircularBuffer<String> logBuffer = new HTTPdCircularBuffer<>(MAX_MEMORY_LINES_CAPACITY);

    /**
     * Held while writing or copying, so that a message and all of its stack trace lines stay together.
     */
    private final Object writeLock = new Object();

    public HTTPdCircularMemoryLogAdapter() {
    }

    @Override
    public void init(QAHTTPdContext httpdContext) {
        this.currentLogLevel = httpdContext.getProperties().getLogLevel();
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.currentLogLevel = logLevel;
    }

    @Override
    public int getLogLevel() {
        return currentLogLevel;
    }

    /**
     * Get a copy of the log lines kept in memory, the newest line first.
     *
     * @return the log lines
     */
    public List<String> getLog() {
        synchronized (writeLock) {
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

    @Override
    public void message(int logLevel, String message) {
        message(logLevel, Thread.currentThread().getName(), message);
    }

    @Override
    public void message(int logLevel, String context, String message) {
        if (logLevel < currentLogLevel) {
            return;
        }
        String line = formatLine(logLevel, context, message);
        synchronized (writeLock) {
            logBuffer.add(line);
        }
    }

    @Override
    public void message(int logLevel, String message, Throwable throwable) {
        message(logLevel, Thread.currentThread().getName(), message, throwable);
    }

    @Override
    public void message(int logLevel, String context, String message, Throwable throwable) {
        if (logLevel < currentLogLevel) {
            return;
        }
        StringWriter sw = new StringWriter(512);
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.close();

        ArrayList<String> lines = new ArrayList<>();
        lines.add(formatLine(logLevel, context, message));
        StringTokenizer strtok = new StringTokenizer(sw.toString(), "\r\n");
        while (strtok.hasMoreTokens()) {
            lines.add(formatLine(logLevel, context, strtok.nextToken()));
        }

        synchronized (writeLock) {
            for (String line : lines) {
                logBuffer.add(line);
            }
        }
    }

    @Override
    public void logHttpClientError(String[] requestHeader, int httpStatusCode) {
        // same rule as HTTPdLogAdapter
        if ((currentLogLevel > LOG_INFO) && (requestHeader.length > 0) && (requestHeader[0] != null)) {
            message(LOG_WARN, requestHeader[0]);
            message(LOG_WARN, "" + httpStatusCode + " " + HTTPdResponseHeader.statusCodeToText(httpStatusCode));
        }
    }

    @Override
    public void logHttpServerError(String[] requestHeader, int httpStatusCode) {
        if ((currentLogLevel > LOG_INFO) && (requestHeader.length > 0) && (requestHeader[0] != null)) {
            message(LOG_WARN, requestHeader[0]);
            message(LOG_WARN, "" + httpStatusCode + " " + HTTPdResponseHeader.statusCodeToText(httpStatusCode));
        }
    }

    @Override
    public void clearLog() {
        synchronized (writeLock) {
            logBuffer.clear();
        }
    }

    private static String formatLine(int logLevel, String context, String message) {
        return LocalDateTime.now().format(dateTimeFormatter)
                + " | " + context
                + " | " + HTTPdLogAdapterInterface.logLevelToString(logLevel)
                + " | " + toSafeMsg(message);
    }

    // replaces control characters (except TAB, CR and LF) and characters outside printable ASCII with '?'
    private static String toSafeMsg(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int x = 0; x < s.length(); x++) {
            char c = s.charAt(x);
            if ((c >= 0x20 && c < 0x7F) || c == '\t' || c == '\r' || c == '\n') {
                sb.append(c);
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

}
