package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.CloudInfo (not served
 * by any registry here): the vendor cloud's answer to an online check.
 */
public class CloudInfo {
    private final String requestId;
    private final int statusCode;
    private final int cloudCode;
    private final double livenessScore;

    CloudInfo(String requestId, int statusCode, int cloudCode, double livenessScore) {
        this.requestId = requestId;
        this.statusCode = statusCode;
        this.cloudCode = cloudCode;
        this.livenessScore = livenessScore;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getCloudCode() {
        return cloudCode;
    }

    public double getLivenessScore() {
        return livenessScore;
    }
}
