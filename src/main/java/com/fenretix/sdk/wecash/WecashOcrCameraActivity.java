/*
 * Runs the OCR camera screen for one capture kind, chosen by an integer take flag. After the base
 * activity compresses a shot, the bitmap is saved as a JPEG in the cache directory, and the file
 * path is stored in the activity's own intent under a key that depends on the flag. Pressing the
 * completion button returns that intent as the result. The loading indicator is driven by the base
 * activity through the open and close hooks.
 */
package com.fenretix.sdk.wecash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fenretix.ocr.camera.EhkOcrCameraAbstractActivity;
import com.fenretix.sdk.loading.LoadingTip;
import com.fenretix.sdk.utils.ImageUtil;
import com.fenretix.utils.annotation.Description;

import java.io.File;

public class WecashOcrCameraActivity extends EhkOcrCameraAbstractActivity {

    public static final String KEY_OCR_NATIONAL_EMBLEM_PATH = "KEY_OCR_NATIONAL_EMBLEM_PATH";
    public static final String KEY_OCR_PORTRAIT_FACE_PATH = "KEY_OCR_PORTRAIT_FACE_PATH";
    public static final String KEY_OCR_BANK_CARD_NUMBER_PATH = "KEY_OCR_BANK_CARD_NUMBER_PATH";
    public static final String KEY_OCR_BANK_CARD_SIGN_PATH = "KEY_OCR_BANK_CARD_SIGN_PATH";

    /**
     * The take flag is sent both as an extra and as the request code, so the caller's
     * onActivityResult can tell which capture came back.
     */
    public static void toHere(Activity activity, int takeFlag) {
        activity.startActivityForResult(
                new Intent(activity, WecashOcrCameraActivity.class)
                        .putExtra("TAKE_FLAG", takeFlag)
                        .putExtra("SCREEN_ORIENTATION_SENSOR_PORTRAIT", true),
                takeFlag
        );
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; in that case the tip drawables
        // are not set.
        if (isFinishing()) {
            return;
        }

        setNationalEmblemTipDrawable(R.drawable.wecash_sdk_icon_ocr_national_emblem_tip);
        setPortraitFaceTipDrawable(R.drawable.wecash_sdk_icon_ocr_portrait_face_tip);
        setBankTipDrawable(R.drawable.wecash_sdk_icon_ocr_bank_tip);
    }

    @Description(value = "最小为100kb，若小于100kb则设置无效")
    @Override
    public long getExceptCompressBytesLength() {
        // 100 << 10 = 102400 bytes, which is 100 KiB.
        return 100 << 10;
    }

    @Override
    public void onOpenLoadingWindow() {
        LoadingTip.show(this);
    }

    @Override
    public void onCloseLoadingWindow() {
        LoadingTip.hide(this);
    }

    @Override
    public void onPostCompress(byte[] bytes, Bitmap bitmap) {
        File file;
        String key;
        // take flags: 3 bank card number, 4 bank card sign side, 2 national emblem, 1 portrait face
        if (getTakeFlag() == 3) {
            key = KEY_OCR_BANK_CARD_NUMBER_PATH;
            file = new File(getCacheDir(), "wecash_sdk_bank_card_number.jpg");
        } else if (getTakeFlag() == 4) {
            key = KEY_OCR_BANK_CARD_SIGN_PATH;
            file = new File(getCacheDir(), "wecash_sdk_bank_card_sign.jpg");

        } else if (getTakeFlag() == 2) {
            key = KEY_OCR_NATIONAL_EMBLEM_PATH;
            file = new File(getCacheDir(), "wecash_sdk_national_emblem.jpg");

        } else if (getTakeFlag() == 1) {
            key = KEY_OCR_PORTRAIT_FACE_PATH;
            file = new File(getCacheDir(), "wecash_sdk_portrait_face.jpg");

        } else {
            key = "";
            file = new File(getCacheDir(), "");
        }

        // The save result is only logged.
        final boolean save = ImageUtil.save(bitmap, file, Bitmap.CompressFormat.JPEG);
        Log.d(tag(), "save = " + save);
        // Storing the path in getIntent is what carries it to the caller, because
        // onClickCompletedBtn returns that intent.
        getIntent().putExtra(key, file.getPath());
    }

    @Override
    public void onClickCompletedBtn() {
        // The returned intent also still holds the TAKE_FLAG and orientation extras from toHere.
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
