package com.fenretix.sdk.wepay.features.ocr;

/**
 * View of the camera-or-album sheet.
 */
public interface OcrSelectPhotoSourceApi extends OcrBasicApi {
}
