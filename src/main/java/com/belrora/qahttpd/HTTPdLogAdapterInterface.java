package com.belrora.qahttpd;

public interface HTTPdLogAdapterInterface {

    /**
     * A higher number means more severe, because message() drops any level below the current
     * threshold. LOG_OFF is above all other levels, so nothing passes it.
     */
    int LOG_DEBUG = 4 ;
    int LOG_INFO  = 7 ;
    int LOG_WARN  = 8 ;
    int LOG_ERROR = 9 ;
    int LOG_FATAL = 10 ;
    int LOG_OFF   = 20 ;
    
    static String logLevelToString(int logLevel) {
        switch (logLevel) {
        case LOG_DEBUG : return "DEBUG" ;
        case LOG_INFO  : return "INFO" ;
        case LOG_WARN  : return "WARN" ;
        case LOG_ERROR : return "ERROR" ;
        case LOG_FATAL : return "FATAL" ;
        case LOG_OFF   : return "LOG OFF" ;
        // Unknown numbers give "???" rather than an exception.
        default        : return "???" ;
        }
    }
    
    static int stringToLogLevel(String s) {
        // Matching ignores case, so "WARN" and "warn" both give LOG_WARN. A null string throws
        // NullPointerException; any other word throws IllegalArgumentException.
        switch (s.toLowerCase()) {
        case "debug" : return LOG_DEBUG ;
        case "info"  : return LOG_INFO ;
        case "warn"  : return LOG_WARN ;
        case "error" : return LOG_ERROR ;
        case "fatal" : return LOG_FATAL ;
        case "off"   : return LOG_OFF ;
        default      : throw new IllegalArgumentException("Invalid argument value: " + s) ;
        }
    }
    
    void init(QAHTTPdContext httpdContext) ;
    
    void setLogLevel(int logLevel) ;
    
    int getLogLevel() ;
    
    //
    // Log a simple message.
    //
    void message(int logLevel, String message) ;

    //
    // Log a simple message with a context string.
    // (e.g. thread name)
    //
    void message(int logLevel, String context, String message) ;

    //
    // Log a simple message with stack trace.
    //
    void message(int logLevel, String message, Throwable throwable) ;

    //
    // Log a simple message with stack trace with a
    // context string.
    // (e.g. thread name)
    //
    void message(int logLevel, String context, String message, Throwable throwable) ;

    void logHttpClientError(String[] requestHeader, int httpStatusCode) ;

    void logHttpServerError(String[] requestHeader, int httpStatusCode) ;

    void clearLog() ;

}
