package com.sensetime.senseid.sdk.liveness.silent.type;

/**
 * Stand-in for SenseTime SenseID's com.sensetime.senseid.sdk.liveness.silent.type.ImageProcessRule
 * (not served by any registry here): the image rules handed to the engine before it starts.
 */
public class ImageProcessRule {
    private final ImageCropRule imageCropRule;

    private ImageProcessRule(ImageCropRule imageCropRule) {
        this.imageCropRule = imageCropRule;
    }

    public static class Configure {
        private ImageCropRule imageCropRule;

        public Configure setImageCropRule(ImageCropRule imageCropRule) {
            this.imageCropRule = imageCropRule;
            return this;
        }

        public ImageProcessRule build() {
            return new ImageProcessRule(imageCropRule);
        }
    }
}
