/*
 * Enables a payment setting after a face check, with no layout of its own. A caller starts it
 * through toHere with a request code. On create, and again on each new intent, it opens the silent
 * liveness page under that same code. The captured image is turned into Base64, and the request
 * code picks which open call gets the upload. The outcome returns to the caller as RESULT_OK or
 * RESULT_FAILURE, plus a KEY_FAILURE_KEEP flag.
 */
package com.fenretix.sdk.wepay.features.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.FaceSwitchBO;
import com.fenretix.sdk.wepay.features.paycode.OwnPaycodeActivity;
import com.fenretix.sdk.wepay.features.payment.ScanFacePaymentResultDialog;
import com.fenretix.sdk.wepay.features.sensetime.WbxSilentLivenessDialog;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.platform.app.WbxBizDialogBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxInvisibleActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.utlis.ImageUtil;
import com.fenretix.sdk.wepay.utlis.ShadowColor;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Lazy;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@WbxMixinActivityDelegate({
        WbxFailureHandlerActivityDelegateImpl.class,
        WbxInvisibleActivityDelegateImpl.class
})
public class FacePayEnableProxyActivity extends WbxBizDialogBaseAppCompatActivity {
    // The caller's request code, kept in the intent and reused when launching the liveness page so
    // its result can be matched in onActivityResult.
    public static final String KEY_REQUEST_CODE = "KEY_REQUEST_CODE";

    /**
     * 活体失败或失败
     */
    public static final int RESULT_FAILURE = -4;
    /**
     * 错误需要保留当前页面
     */
    public static final String KEY_FAILURE_KEEP = "FAILURE_KEEP";

    // Soft reference to this activity, assigned in onCreate and handed to WePayApi.
    private Reference<Activity> ref;

    public FacePayEnableProxyActivity() {
        // The lambda reads ref only when the Lazy is first evaluated, which happens during an
        // upload, after onCreate has assigned it.
        mWePayApiLazy = new Lazy<>(() -> new WePayApi(ref));
    }

    // Falls back to 0 when the launching intent carries no code.
    private int getRequestCode() {
        return getIntent().getIntExtra(KEY_REQUEST_CODE, 0);
    }

    private final Lazy<WePayApi> mWePayApiLazy;

    private void goSilentLivenessPage() {
        Intent intent = new Intent(this, WbxSilentLivenessDialog.class);
        startActivityForResult(intent, getRequestCode());
    }

    // type is the request code; it decides which open endpoint receives the Base64 image.
    private void httpUploadImage(int type, String base64Image) {
        // Shared by both calls: a network or server failure reports through the failure handler
        // and ends with keep set to false.
        Consumer<Failure> failureConsumer = failure -> {
            getWbxFailureHandler().handleFailure(failure);
            setResult(RESULT_FAILURE, getIntent().putExtra(KEY_FAILURE_KEEP, false));
            finish();
        };

        // 刷脸小额免密支付
        if (type == SecuritySettingsActivity.REQUEST_CODE_FACE_PAY) {
            mWePayApiLazy.getValue().faceScanConfigOpen(new FaceSwitchBO(base64Image), response -> {
                getWbxFailureHandler().handlerLoading(false);
                // Face pay counts as opened on a SUCCESS status alone.
                if (response.getStatus() == MerchantStatus.SUCCESS) {
                    AndroidX.showToast(FacePayEnableProxyActivity.this, "开启成功", Toast.LENGTH_SHORT);
                    setResult(RESULT_OK, getIntent());
                } else if (ErrorCode.EJ0000410 == response.getCode()) {
                    showTryAgainScanFaceDialog("抱歉，没有认出你来", response.getCause());
                    // Returning skips finish so the activity stays alive under the retry dialog.
                    return;
                } else {
                    setResult(RESULT_FAILURE, getIntent().putExtra(KEY_FAILURE_KEEP, false));
                }
                finish();
            }, failureConsumer);
        }

        // 码免密支付
        if (type == SecuritySettingsActivity.REQUEST_CODE_FREE_PASSWORD_PAY || type == OwnPaycodeActivity.REQUEST_CODE_FACE_AUTH) {
            mWePayApiLazy.getValue().paycodeFreePasswordPayOpen(new FaceSwitchBO(base64Image), response -> {
                getWbxFailureHandler().handlerLoading(false);
                // Code-free pay also requires isWithoutCodeStatus to be true; SUCCESS with it
                // false falls to the failure branch unless the code is EJ0000410.
                if (response.getStatus() == MerchantStatus.SUCCESS && response.isWithoutCodeStatus()) {
                    AndroidX.showToast(FacePayEnableProxyActivity.this, "开启成功", Toast.LENGTH_SHORT);
                    setResult(RESULT_OK, getIntent());
                } else if (ErrorCode.EJ0000410 == response.getCode()) {
                    showTryAgainScanFaceDialog("抱歉，没有认出你来", response.getCause());
                    return;
                } else {
                    setResult(RESULT_FAILURE, getIntent().putExtra(KEY_FAILURE_KEEP, false));
                }
                finish();
            }, failureConsumer);
        }
    }

    private void showTryAgainScanFaceDialog(String message, String cause) {
        new
                ScanFacePaymentResultDialog(this, message, cause, dialog -> {
            // Retry reopens liveness with the same request code, so the new capture flows through
            // onActivityResult again.
            goSilentLivenessPage();
        }, dialog -> {
            // Giving up clears the loading tip shown during upload before reporting failure.
            LoadingTip.getInstance().hide(FacePayEnableProxyActivity.this);
            setResult(RESULT_FAILURE, getIntent().putExtra(KEY_FAILURE_KEEP, false));
            finish();
        }).show();
    }

    public static void toHere(Activity activity, int requestCode) {
        toHere(activity, requestCode, null);
    }

    public static void toHere(Activity activity, int requestCode, @Nullable Intent intentInput) {
        Intent intent = new Intent(activity, FacePayEnableProxyActivity.class);
        // With SINGLE_TOP, relaunching while this activity is on top reaches onNewIntent instead
        // of creating a second instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        if (intentInput != null) {
            // Extras are copied after the request code, so a KEY_REQUEST_CODE inside intentInput
            // replaces it.
            intent.putExtras(intentInput);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public int getLayoutResourcesId() {
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success path: the liveness page returned OK with data whose IMAGE_PATH names the
        // captured image.
        if (getRequestCode() == requestCode && resultCode == RESULT_OK && data != null) {
            getWbxFailureHandler().handlerLoading(true);
            // Reading and encoding the file runs as a task on one handler while a second handler
            // waits for it.
            FutureTask<String> futureTask = new FutureTask<>(() -> ImageUtil.imageToBase64(data.getStringExtra("IMAGE_PATH")));
            WbxContext.getInstance().getEhkTaskHandler().post(futureTask);
            WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
                try {
                    // Waits at most 3 seconds; a timeout or encoding error lands in the catch
                    // below.
                    String base64Image = futureTask.get(3, TimeUnit.SECONDS);
                    if (!TextUtils.isEmpty(base64Image)) {
                        httpUploadImage(requestCode, base64Image);
                    } else {
                        // An empty encoding means the portrait could not be read, so the activity
                        // closes with a toast and sets no result.
                        finish();
                        AndroidX.showToast(FacePayEnableProxyActivity.this, R.string.wbx_sdk_tip_portrait_read_failed);
                    }
                } catch (Exception e) {
                    // The task is cancelled so an encoding still running is interrupted, then the
                    // activity closes without setting a result.
                    e.printStackTrace();
                    futureTask.cancel(true);
                    finish();
                }
            });
        } else if (
                getRequestCode() == requestCode && resultCode != RESULT_CANCELED &&
                        resultCode != Integer.MIN_VALUE && data != null) {
            // Any other non-cancel result with data is treated as a failed recognition, with the
            // page's CAUSE shown and the retry offered.
            showTryAgainScanFaceDialog(data.getStringExtra("CAUSE"), StringX.empty());
        } else if (getRequestCode() == requestCode && data != null) {
            // A cancel or MIN_VALUE result with data reports failure with keep true, unlike the
            // other failure paths.
            setResult(RESULT_FAILURE, getIntent().putExtra(KEY_FAILURE_KEEP, true));
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate and before any API use.
        ref = new SoftReference<>(this);
        getWbxInvisibleActivityDelegate().setShadowColorBeginCreated(ShadowColor.P0);
        super.onCreate(savedInstanceState);
        goSilentLivenessPage();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // super.onNewIntent does not replace getIntent(), so getRequestCode still reads the code
        // from the first launch.
        goSilentLivenessPage();
    }
}
