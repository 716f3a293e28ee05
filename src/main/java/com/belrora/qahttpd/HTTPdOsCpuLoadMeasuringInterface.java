package com.belrora.qahttpd;

/**
 * Receives each OS CPU load measured by the server.
 */
public interface HTTPdOsCpuLoadMeasuringInterface {

    void onMeasuredOsCpuLoad(long timestamp, int osCpuLoadPercent);

}
