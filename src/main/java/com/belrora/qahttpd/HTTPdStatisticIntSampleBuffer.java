package com.belrora.qahttpd;

/**
 * The newest measured samples of one value.
 */
public class HTTPdStatisticIntSampleBuffer {

    private final HTTPdCircularBuffer<HTTPdStatisticIntSample> sampleBuffer = new HTTPdCircularBuffer<>(1200);

    public void addSample(HTTPdStatisticIntSample sample) {
        sampleBuffer.add(sample);
    }

}
