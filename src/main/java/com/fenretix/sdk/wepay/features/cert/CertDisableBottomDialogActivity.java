/*
 * Shows a bottom-anchored dialog-style activity that confirms disabling a certificate, either for
 * this device or for another device chosen from a list. One toHere overload marks the request as
 * for this device. The other also passes the list position and the device's CertItemBean. The tip
 * text and the device number sent to the presenter both come from that choice. The disable button
 * calls the presenter, which finishes the activity through one of two callbacks. Each callback
 * returns the launching intent as result data. Click listeners exist only between onResume and
 * onPause.
 */
package com.fenretix.sdk.wepay.features.cert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CertItemBean;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.platform.app.WbxBaseActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.property.Lazy;

/**
 * Mixes in the failure-handler delegate and injects the presenter instance into the field marked
 * with InjectPresenterFiled.
 */
@WbxMixinActivityDelegate(
        value = WbxFailureHandlerActivityDelegateImpl.class
)
@InjectPresenter(
        value = CertDisableBottomPresenter.class
)
public class CertDisableBottomDialogActivity extends WbxBaseActivity implements CertDisableBottomViewApi, ViewX.OnClickRestrictedListener {

    private static final String KEY_SELF_DEVICES = "SELF_DEVICES";

    private static final String KEY_BEAN = "BEAN";
    /**
     * Public because the launching intent itself is returned as result data, so the caller can
     * read the position back from the result.
     */
    public static final String KEY_POSITION = "POSITION";

    private Button mDisableBtn;
    private Button mCancel;
    private TextView mTipTv;


    @InjectPresenterFiled
    private CertDisableBottomPresenterApi mCertDisableBottomPresenterApi;


    /**
     * Own-device mode: only the flag is set, with no bean or position.
     */
    public static void toHere(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CertDisableBottomDialogActivity.class)
                .putExtra(KEY_SELF_DEVICES, true), requestCode);
    }

    /**
     * The bean is cast to Parcelable for the extra, so CertItemBean has to implement Parcelable or
     * this throws ClassCastException.
     */
    public static void toHere(Activity activity, int requestCode, int position, CertItemBean bean) {
        activity.startActivityForResult(new Intent(activity, CertDisableBottomDialogActivity.class)
                .putExtra(KEY_POSITION, position)
                .putExtra(KEY_SELF_DEVICES, false)
                .putExtra(KEY_BEAN, (Parcelable) bean), requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-down exit animation; it is set after finish so that it applies to this
        // activity's exit.
        overridePendingTransition(0, R.anim.wbx_sdk_bottom_exit_anim);
    }

    /**
     * The delegate is looked up only on first getValue. The presenter requests it in its own
     * onCreate, and it is released in onDestroy.
     */
    private final Lazy<WbxFailureHandlerActivityDelegate> mWbxFailureHandlerActivityDelegateLazy = new Lazy<>(() -> getDelegate(WbxFailureHandlerActivityDelegate.class));

    @Override
    public WbxFailureHandlerActivityDelegate getWbxFailureHandlerActivityDelegate() {
        return mWbxFailureHandlerActivityDelegateLazy.getValue();
    }

    @Override
    public void onClickRestricted(View v) {
        if (mDisableBtn == v) {
            // The default of true matches the own-device launcher, so a missing extra is treated
            // as this device.
            boolean isSelfDevices = getIntent().getBooleanExtra(KEY_SELF_DEVICES, true);
            // In other-device mode the bean extra must be present, otherwise getDeviceNo is called
            // on null.
            String deviceNo = isSelfDevices ?
                    CommonUtils.getKeyStorage().getDeviceNumber()

                    : ((CertItemBean) getIntent().getParcelableExtra(KEY_BEAN)).getDeviceNo();
            // The first callback runs on success. The second runs only for the one error code the
            // presenter checks, so on any other failure the sheet stays open.
            mCertDisableBottomPresenterApi.onHttpDeleteCert(isSelfDevices, deviceNo, () -> {
                setResult(RESULT_OK, getIntent());
                finish();
            }, () -> {
                // Result code 21 sets this failure apart from RESULT_OK and RESULT_CANCELED for
                // the caller.
                setResult(21, getIntent());
                finish();
            });

        } else if (mCancel == v) {
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The enter animation is set before super.onCreate, so it applies to the opening of this
        // activity.
        overridePendingTransition(R.anim.wbx_sdk_bottom_enter_anim, 0);
        super.onCreate(savedInstanceState);

        // The order matters: the content view must exist before onInitView finds the views, and
        // onInitViewData writes into mTipTv.
        int layoutResourcesId = getLayoutResourcesId();
        setContentView(layoutResourcesId);
        onInitView();
        onInitViewData(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWbxFailureHandlerActivityDelegateLazy.dispose();
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_cert_disable_bottom;
    }

    @Override
    public void onInitView() {
        super.onInitView();

        mDisableBtn = findViewById(R.id.disable_btn);
        mCancel = findViewById(R.id.cancel);
        mTipTv = findViewById(R.id.tip_tv);
    }

    @Override
    public void onInitViewData(@Nullable Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        boolean isSelfDevices = getIntent().getBooleanExtra(KEY_SELF_DEVICES, true);
        if (isSelfDevices) {

            // The tip reads as the prefix string, then the device name, then the suffix string.
            // This device's name comes from key storage; another device's comes from its bean
            // description.
            mTipTv.setText(new StringBuilder(getString(R.string.wbx_sdk_disable_tip_prefix))
                    .append(CommonUtils.getKeyStorage().getDeviceName())
                    .append(getString(R.string.wbx_sdk_disable_tip_suffix))
            );
        } else {
            CertItemBean certItemBean = getIntent().getParcelableExtra(KEY_BEAN);
            mTipTv.setText(new StringBuilder(getString(R.string.wbx_sdk_disable_tip_prefix))
                    .append(certItemBean.getDeviceDesc())
                    .append(getString(R.string.wbx_sdk_disable_tip_suffix))
            );
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching while paused means no click can start a delete request when the activity is
        // not in the foreground. onResume attaches the listeners again.
        ViewX.setOnClickRestrictedListener(null, mDisableBtn, mCancel);
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewX.setOnClickRestrictedListener(this, mDisableBtn, mCancel);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is made full width with wrapped height and pinned to the bottom, which gives
        // the bottom-sheet look.
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
    }
}
