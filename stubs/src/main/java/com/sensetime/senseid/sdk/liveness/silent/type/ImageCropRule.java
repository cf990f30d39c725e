package com.sensetime.senseid.sdk.liveness.silent.type;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.type.ImageCropRule
 * (not served by any registry here): how the face image is cut from a frame, kept for the engine.
 */
public class ImageCropRule {
    private final float widthScale;
    private final float heightScale;
    private int offsetX;
    private int offsetY;
    private boolean crop;

    public ImageCropRule(float widthScale, float heightScale) {
        this.widthScale = widthScale;
        this.heightScale = heightScale;
    }

    public ImageCropRule setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public ImageCropRule setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public ImageCropRule setCrop(boolean crop) {
        this.crop = crop;
        return this;
    }
}
