package com.fenretix.sdk.wepay.features.ocr;

import android.graphics.Bitmap;

import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

/**
 * View of the ID-card upload page: shows a side's photo once it is decoded.
 */
public interface OcrIdCardUploadApi extends AbstractWbxMixinDelegateViewApi {

    void onDisplayOcrBitmap(Bitmap bitmap, int takeFlag);
}
