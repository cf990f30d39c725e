package com.fenretix.sdk.wepay.features.ocr;

/**
 * View of the camera host page; it forwards these to the camera page it opened.
 */
public interface OcrCameraApi extends OcrBasicApi {

    void setDisableForCameraPreview();

    void setDisplayNextLayout();

    void setDisplayRootLayout();

    void setEnableForCameraPreview();
}
