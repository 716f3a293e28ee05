/*
 * Writes log lines to standard output, filtering by a numeric level threshold and replacing
 * unprintable characters. Every message overload ends in message(level, context, text) or its
 * throwable twin, which drops anything below currentLogLevel and then calls writeMessage inside a
 * block synchronized on writeLock. The two-argument overloads use the calling thread's name as
 * context. Until init runs the threshold is LOG_OFF, so no defined level gets through; init
 * replaces it with the level from the context's properties.
 */
package com.belrora.qahttpd;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

public class HTTPdLogAdapter implements HTTPdLogAdapterInterface {

    //
    // Default log level is LOG_OFF
    // see HTTPdLogAdapterInterface
    //
    private int currentLogLevel = LOG_OFF;

    private QAHTTPdContext httpdContext ;
    private QAHTTPdProperties httpdProperties;
    
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final Integer writeLock = 0;


    /**
     * Characters passed through unchanged are TAB, CR, LF and printable ASCII 0x20 to 0x7E. DEL
     * and every non-ASCII char fall outside the set.
     */
    private final static HashSet<Character> safeCharHashSet;
    
    static {
        //
        // Use a HashSet to avoid using regular expressions
        // in the 'toSafeMsg' method.
        //
        safeCharHashSet = new HashSet<Character>() ;
        safeCharHashSet.add('\011');        // TAB
        safeCharHashSet.add('\015');        // CR
        safeCharHashSet.add('\012');        // LF
        for (int x = 0x20 ; x < 0x7F ; x++) {
            safeCharHashSet.add((char) x) ;
        }
    }

    private static String toSafeMsg(String s) {
        char[] chars = s.toCharArray() ;
        StringBuilder sb = new StringBuilder(chars.length) ;
        
        //
        // Replace all control chars and non printable chars
        // of the input with '?'
        //
        for (char c : chars) {
            if (safeCharHashSet.contains(c)) {
                sb.append(c) ;
            } else {
                sb.append('?') ;
            }
        }
        return sb.toString() ;
    }

    public HTTPdLogAdapter() {
    }

    /**
     * Requires a non-null context, and overwrites any level set earlier through setLogLevel.
     */
    public void init(QAHTTPdContext httpdContext) {
        this.httpdContext = httpdContext ;
        this.httpdProperties = httpdContext.getProperties() ;
        this.currentLogLevel = httpdProperties.getLogLevel() ;        
    }

    public void setLogLevel(int currentLogLevel) {
        this.currentLogLevel = currentLogLevel;
    }

    public int getLogLevel() {
        return this.currentLogLevel;
    }
    
    //
    // Provides write lock for internal and external use
    //
    public Integer getWriteLock() {
        return writeLock ;
    }
    
    public void message(int logLevel, String message) {
        message(logLevel, Thread.currentThread().getName(), message) ;
    }
    
    /**
     * Lower numbers are more verbose: with the threshold at LOG_WARN (8), LOG_INFO (7) returns
     * here and LOG_ERROR (9) prints.
     */
    public void message(int logLevel, String context, String message) {
        if (logLevel < currentLogLevel) {
            return;
        }
        
        synchronized (writeLock) {
            writeMessage(logLevel, context, message) ;
        }
    }

    public void message(int logLevel, String message, Throwable throwable) {
        message(logLevel, Thread.currentThread().getName(), message, throwable) ;
    }

    public void message(int logLevel, String context, String message, Throwable throwable) {
        if (logLevel < currentLogLevel) {
            return;
        }
        
        // The trace is rendered and split before the lock is taken, so other threads wait only for
        // the writes.
        StringWriter sw = new StringWriter(512);

        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.close();
        try {
            sw.close();
        } catch (IOException ie) {
            ie.printStackTrace();
        }

        ArrayList<String> stacktraceList = new ArrayList<>();
        String stacktrace = sw.toString();
        // Splitting on both CR and LF handles either line ending; StringTokenizer skips empty
        // tokens, so blank trace lines are dropped.
        StringTokenizer strtok = new StringTokenizer(stacktrace, "\r\n");
        while (strtok.hasMoreTokens()) {
            stacktraceList.add(strtok.nextToken());
        }

        // The header and all trace lines are written in one hold of the lock, so other messages
        // logged through this lock cannot land between them.
        synchronized (writeLock) {
            writeMessage(logLevel, context, message);
            for (String s : stacktraceList) {
                writeMessage(logLevel, context, s);
            }
        }

    }

    public void logHttpClientError(String[] requestHeader, int httpStatusCode) {
        // Runs when the threshold lets LOG_WARN through (DEBUG, INFO or WARN). An empty array or a
        // null first line is skipped; a null array throws.
        if ((currentLogLevel <= LOG_WARN) && (requestHeader.length > 0) && (requestHeader[0] != null)) {
            message(LOG_WARN, requestHeader[0]);
            message(LOG_WARN, "" + httpStatusCode + " " + HTTPdResponseHeader.statusCodeToText(httpStatusCode));
        }
    }

    /**
     * Same filter and output as logHttpClientError: the request's first header line, then the
     * status code with its text.
     */
    public void logHttpServerError(String[] requestHeader, int httpStatusCode) {
        if ((currentLogLevel <= LOG_WARN) && (requestHeader.length > 0) && (requestHeader[0] != null)) {
            message(LOG_WARN, requestHeader[0]);
            message(LOG_WARN, "" + httpStatusCode + " " + HTTPdResponseHeader.statusCodeToText(httpStatusCode));
        }
    }

    public void clearLog() {
    }

    /**
     * No level check happens here, so direct callers bypass the threshold.
     */
    public void writeMessage(int logLevel, String context, String message) {
        System.out.println(formatMessage(logLevel, context, message)) ;
    }

    /**
     * The log line of a message; callers hold the write lock, which guards the shared formatter.
     */
    static String formatMessage(int logLevel, String context, String message) {
        // A line looks like "<timestamp> | worker-1 | WARN | text"; a null context prints as
        // "null", while a null message throws in toSafeMsg.
        StringBuilder sb = new StringBuilder() ;
        sb.append(sdf.format(new Date())) ;
        sb.append(" | ") ;
        sb.append(context) ;
        sb.append(" | ") ;
        sb.append(HTTPdLogAdapterInterface.logLevelToString(logLevel)) ;
        sb.append(" | ") ;
        sb.append(toSafeMsg(message)) ;
        return sb.toString() ;
    }

}
