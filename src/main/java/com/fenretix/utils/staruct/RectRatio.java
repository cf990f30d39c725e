package com.fenretix.utils.staruct;

/**
 * A rectangle given as fractions of a width and height, e.g. 0.1f for 10%.
 */
public class RectRatio {
    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    public RectRatio(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}
