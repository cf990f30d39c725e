package com.fenretix.sdk.wepay.features.ocr;

import android.graphics.Bitmap;

import com.fenretix.ocr.camera.EhkOcrCameraAbstractActivity;

/**
 * What the camera page reports back to the page that opened it.
 */
public interface OcrCameraDelegateResultListener {

    void onPostCompress(byte[] bytes, Bitmap bitmap);

    void onClickCompletedBtn();

    void onPageCreated(EhkOcrCameraAbstractActivity activity);

    void onPageDestroy(EhkOcrCameraAbstractActivity activity);
}
