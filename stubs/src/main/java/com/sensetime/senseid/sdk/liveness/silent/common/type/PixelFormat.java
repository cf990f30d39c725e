package com.sensetime.senseid.sdk.liveness.silent.common.type;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat
 * (not served by any registry here): the layout of a camera frame handed to inputData.
 */
public enum PixelFormat {
    NV21
}
