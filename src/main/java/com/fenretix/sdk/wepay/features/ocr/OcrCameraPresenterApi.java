package com.fenretix.sdk.wepay.features.ocr;

import com.fenretix.utils.function.Consumer;

import java.io.File;

/**
 * The camera host page's presenter: holds the compressed photo, saves and uploads it.
 */
public interface OcrCameraPresenterApi {

    int getTakeFlag();

    void setTakeFlag(int takeFlag);

    void onHttpUploadOcrFile(String base64, File file, Consumer<Boolean> complete);

    void onHttpUploadOcrFileWithSaveFile(Consumer<Boolean> complete);

    void setCompressBitmapBytes(byte[] bytes);
}
