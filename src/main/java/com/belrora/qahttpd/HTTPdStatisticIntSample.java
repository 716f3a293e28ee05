package com.belrora.qahttpd;

/**
 * One measured value with its time.
 */
public class HTTPdStatisticIntSample {

    private final long timestamp;
    private final int value;

    public HTTPdStatisticIntSample(long timestamp, int value) {
        this.timestamp = timestamp;
        this.value = value;
    }

}
