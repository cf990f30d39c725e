package com.fenretix.sdk.wepay.features.ocr;

import com.fenretix.utils.function.Consumer;

import java.io.File;

/**
 * Shared OCR presenter: keeps the take flag and uploads one photo for recognition.
 */
public interface OcrBasicPresenterApi {

    int getTakeFlag();

    void setTakeFlag(int takeFlag);

    void onHttpUploadOcrFile(String base64, File file, Consumer<Boolean> complete);
}
