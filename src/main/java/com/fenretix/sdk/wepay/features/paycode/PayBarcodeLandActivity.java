/*
 * Shows a payment code full screen as a barcode image, with the code's characters underneath in
 * tab-separated groups. The code comes from saved state or the launching intent, and
 * postBarcode(String) can replace it later from any thread. A FutureTask on one WbxContext handler
 * builds the bitmap, while a task on a second handler waits for it and hands the result to the UI
 * thread. The tip layout's button hides that layout, and the close view backs out.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.zxing.wrapper.encode.CodeCreator;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class PayBarcodeLandActivity extends FragmentActivity implements
        ViewX.OnClickRestrictedListener {
    private static final String KEY_CODE = "CODE";
    private String paycode;
    private ImageView mBarcodeImg;
    private TextView mBarcodeTv;
    private View mCloseView;
    private View mTipLayout;
    private Button mTipBtn;

    private void postBarcode() {
        if (TextUtils.isEmpty(paycode)) {
            return;
        }
        // Up to four groups of four characters, then the remainder
        StringBuilder sb = new StringBuilder();
        int count = 4;
        int len = 0;
        // With an 18-character code, four groups are taken (len reaches 16) and the last two
        // characters form the remainder. With a 10-character code, two groups are taken (len 8),
        // because 8 + 4 > 10, and two characters remain. Every full group is followed by a tab
        // separator, so a 16-character code ends with one.
        for (int i = 0; i < count && len + count <= paycode.length(); ++i) {
            sb.append(paycode.substring(len, len += count));
            sb.append("\t\t\t");
        }
        if (paycode.length() > len) {
            sb.append(paycode.substring(len));
        }
        mBarcodeTv.setText(sb);

        // The barcode is rendered at 388 by 109 dp, converted to pixels for this screen.
        FutureTask<Bitmap> future = new FutureTask<>(() -> CodeCreator.createBarCode(paycode, (int) AndroidX.dp2px(PayBarcodeLandActivity.this, 388), (int) AndroidX.dp2px(PayBarcodeLandActivity.this, 109)));
        WbxContext.getInstance().getEhkTaskHandler()
                .post(future);
        WbxContext.getInstance().getEhkTaskLoaderHandler()
                .post(() -> {
                    // Waits at most three seconds for the bitmap, with null given as the fallback,
                    // then sets whatever it got on the UI thread.
                    Bitmap bitmap = ObjectX.get(future, null, 3, TimeUnit.SECONDS);
                    runOnUiThread(() -> {
                        mBarcodeImg.setImageBitmap(bitmap);
                    });
                });
    }

    public static void toHere(Activity activity, String code) {
        // SINGLE_TOP lets an instance already at the top of the task be reused rather than
        // stacking a second one.
        activity.startActivity(new Intent(activity, PayBarcodeLandActivity.class)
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
        if (mTipBtn == v) {
            ViewX.gone(mTipLayout);
        } else if (mCloseView == v) {
            onBackPressed();
        }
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
        setContentView(R.layout.wbx_sdk_activity_pay_barcode_land);
        // Saved state is preferred over the intent, so a code pushed through postBarcode(String)
        // and stored by onSaveInstanceState survives recreation.
        paycode = savedInstanceState != null ? savedInstanceState.getString(KEY_CODE)
                : getIntent().getStringExtra(KEY_CODE);
        mCloseView = findViewById(R.id.rl_close);
        mBarcodeImg = findViewById(R.id.barcode_img);
        mTipLayout = findViewById(R.id.tip_rl);
        mBarcodeTv = findViewById(R.id.barcode_tv);
        mTipBtn = findViewById(R.id.tip_btn);
        postBarcode();
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null
                , mCloseView
                , mTipBtn
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this
                , mCloseView
                , mTipBtn
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_CODE, paycode);
        super.onSaveInstanceState(outState);
    }

    public void postBarcode(String paycode) {
        // The field is set on the caller's thread, and the views are updated on the UI thread.
        this.paycode = paycode;
        runOnUiThread(this::postBarcode);
    }
}
