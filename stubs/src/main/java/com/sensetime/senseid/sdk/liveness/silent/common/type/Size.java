package com.sensetime.senseid.sdk.liveness.silent.common.type;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.common.type.Size (not
 * served by any registry here): a frame's width and height.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
