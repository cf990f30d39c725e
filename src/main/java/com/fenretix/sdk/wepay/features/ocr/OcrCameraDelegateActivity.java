/*
 * Camera page that forwards its events to one static listener installed by toHere. toHere stores
 * the listener before starting the page, so onCreate can report the new page; completion and
 * compression events pass straight through. onDestroy reports the page and clears the listener, so
 * each launch needs a fresh toHere call, and a second call before then replaces the first
 * listener. Loading is shown and hidden through LoadingTip on this page.
 */
package com.fenretix.sdk.wepay.features.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenretix.ocr.camera.EhkOcrCameraAbstractActivity;
import com.fenretix.sdk.wepay.widget.LoadingTip;

/**
 * ORC代理Activity, 直接作为拍照页面使用, 设置为竖屏展示
 */
public class OcrCameraDelegateActivity extends EhkOcrCameraAbstractActivity {
    /**
     * A single slot shared by every instance; volatile so a write in toHere is seen by the new
     * page's callbacks.
     */
    private static transient volatile OcrCameraDelegateResultListener listener;

    public static void toHere(final Activity activity,
                              final int takeType,
                              OcrCameraDelegateResultListener listener) {
        Intent intent = new Intent(activity, OcrCameraDelegateActivity.class)
                .putExtra("SCREEN_ORIENTATION_SENSOR_PORTRAIT", true)
                .putExtra(OcrBasicApi.OCRKeys.KEY_TAKE_FLAG, takeType);
        // Set before startActivityForResult so the new page's onCreate already sees the listener.
        OcrCameraDelegateActivity.listener = listener;
        activity.startActivityForResult(intent, takeType);
    }

    @Override
    public long getExceptCompressBytesLength() {
        // Target size for compressed images: 100 × 1024 = 102400 bytes.
        return 100 * 1024;
    }

    @Override
    public void onClickCompletedBtn() {
        if (listener != null)
            listener.onClickCompletedBtn();
    }

    @Override
    public void onCloseLoadingWindow() {
        LoadingTip.getInstance().hide(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener != null)
            listener.onPageCreated(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Report destruction first, then drop the listener so later events from this class find
        // none.
        if (listener != null) {
            listener.onPageDestroy(this);
            listener = null;
        }
    }

    @Override
    public void onOpenLoadingWindow() {
        LoadingTip.getInstance().show(this);
    }

    @Override
    public void onPostCompress(byte[] unGzipBytes, Bitmap originalBitmap) {
        if (listener != null)
            listener.onPostCompress(unGzipBytes, originalBitmap);
    }
}
