package com.fenretix.sdk.wepay.features.ocr;

import android.net.Uri;

import com.fenretix.utils.function.Consumer;

import java.io.File;

/**
 * The camera-or-album sheet's presenter: encodes a picked photo and uploads it.
 */
public interface OcrSelectPhotoSourcePresenterApi {

    int getTakeFlag();

    void setTakeFlag(int takeFlag);

    void onHttpUploadOcrFile(Uri uri);

    void onHttpUploadOcrFile(String path);

    void onHttpUploadOcrFile(String base64, File file, Consumer<Boolean> complete);
}
