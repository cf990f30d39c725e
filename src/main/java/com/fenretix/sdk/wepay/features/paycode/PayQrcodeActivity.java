/*
 * Shows a payment code full screen as a square QR image, and closes again if generation fails or
 * times out. The code comes from saved state or the launching intent, and postQrcode(String) can
 * replace it from any thread. Sizing happens on the UI thread. A FutureTask on one WbxContext
 * handler builds the bitmap, and a task on a second handler waits for it and posts the image back
 * to the UI thread.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.zxing.wrapper.encode.CodeCreator;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class PayQrcodeActivity extends FragmentActivity implements
        ViewX.OnClickRestrictedListener {
    private static final String KEY_CODE = "CODE";
    private String paycode;
    private ImageView mQrcodeImg;
    private View mCloseView;

    private void postQrcode() {
        if (TextUtils.isEmpty(paycode)) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = mQrcodeImg.getLayoutParams();
        // The image view and the bitmap share one size, 80% of the screen width: a 1080 px wide
        // screen gives 864 px.
        int size = (int) (getResources().getDisplayMetrics().widthPixels * 0.8F);
        layoutParams.width = size;
        layoutParams.height = size;
        mQrcodeImg.setLayoutParams(layoutParams);

        FutureTask<Bitmap> future = new FutureTask<>(() -> CodeCreator.createQRCode(paycode, size));

        WbxContext.getInstance().getEhkTaskHandler()
                .post(future);
        WbxContext.getInstance().getEhkTaskLoaderHandler()
                .post(() -> {
                    try {
                        // A null bitmap leaves the image as it was. A timeout after three seconds,
                        // a generation error or an interrupt goes to the catch block.
                        Bitmap qrcodeBitmap = future.get(3, TimeUnit.SECONDS);
                        if (qrcodeBitmap != null) {
                            runOnUiThread(() -> {
                                mQrcodeImg.setImageBitmap(qrcodeBitmap);
                                ViewX.visible(mQrcodeImg);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The task is cancelled with interruption so a still-running generation is
                        // stopped, and the activity then backs out on the UI thread.
                        AndroidX.showToast(PayQrcodeActivity.this, "二维码生成失败", Toast.LENGTH_SHORT);
                        future.cancel(true);
                        runOnUiThread(PayQrcodeActivity.this::onBackPressed);
                    }
                });
    }

    public static void toHere(Activity activity, String code) {
        activity.startActivity(new Intent(activity, PayQrcodeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(KEY_CODE, code));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,
                R.anim.wbx_sdk_alpha_exit_anim);
    }

    @Override
    public void onClickRestricted(View v) {
        // Only mCloseView gets this listener, so any click here closes the screen.
        onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.wbx_sdk_alpha_enter_anim,
                R.anim.wbx_sdk_alpha_exit_anim
        );
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.wbx_sdk_activity_pay_qrcode);
        // Saved state wins over the intent, so a code pushed through postQrcode(String) and stored
        // by onSaveInstanceState survives recreation.
        paycode = savedInstanceState != null ? savedInstanceState.getString(KEY_CODE)
                : getIntent().getStringExtra(KEY_CODE);

        mQrcodeImg = findViewById(R.id.qrcode_img);
        mCloseView = findViewById(R.id.rl_close);
        postQrcode();
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null, mCloseView);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mCloseView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_CODE, paycode);
        super.onSaveInstanceState(outState);
    }

    public void postQrcode(String paycode) {
        this.paycode = paycode;
        runOnUiThread(this::postQrcode);
    }
}
