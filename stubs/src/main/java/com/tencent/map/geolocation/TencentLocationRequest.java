package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationRequest (not
 * served by any registry here): how often to locate and whether satellite fixes come first. The
 * mode and indoor settings change nothing, as the only source here is the platform's own fix.
 */
public class TencentLocationRequest {
    private long interval = 10000;
    private boolean gpsFirst;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public TencentLocationRequest setLocMode(int locMode) {
        return this;
    }

    public TencentLocationRequest setIndoorLocationMode(boolean indoorLocationMode) {
        return this;
    }

    public TencentLocationRequest setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    long getInterval() {
        return interval;
    }

    boolean isGpsFirst() {
        return gpsFirst;
    }
}
