package com.fenretix.ocr.camera;

/**
 * Periodic focus driver of a camera preview. CameraPreview never starts one (it focuses on the
 * sensor's focus callback and on taps); it only stops one, which then has nothing to cancel.
 */
public class AutoFocusManager {

    public void stop() {
    }
}
