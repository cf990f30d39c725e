/*
 * Gates the opening of a payment code behind an agreement checkbox and a network check, and then
 * hands off to the presenter that the host activity supplies. The views are looked up in
 * onViewCreated. The click listener is attached in onResume and removed in onPause, so taps are
 * handled only while the fragment is resumed. Tapping the button with the box unchecked shakes the
 * agreement row instead of proceeding. The lazily built presenter holder is disposed together with
 * the view.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.utlis.NetUtils;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.property.Lazy;

/**
 * 描述：生成付款码授权页面
 */
public class OwnPaycodeAuthFragment extends Fragment implements ViewX.OnClickRestrictedListener {

    private final Lazy<OwnPaycodePresenterApi> mPresenterLazy;




    private LinearLayoutCompat mProtocolLayout;


    private ObjectAnimator animator;
    private CheckBox mCheckbox;

    private TextView mWebProtocolTv;
    private Button mOpenPaycodeBtn;

    public OwnPaycodeAuthFragment() {

        // The supplier runs on the first getPresenter call, not in the constructor, because
        // getActivity is null until the fragment is attached. The host must be an
        // OwnPaycodeActivity or the cast fails.
        mPresenterLazy = new Lazy<>(() -> ((OwnPaycodeActivity) getActivity()).getOwnPaycodePresenterApi());
    }

    private OwnPaycodePresenterApi getPresenter(){
        return mPresenterLazy.getValue();
    }
    /**
     * Shakes the agreement row horizontally 20 to 0 to -20 to 0 pixels over 200 ms. Repeat count 1
     * plays it twice, about 400 ms in all. A tap during a running shake is ignored rather than
     * restarting it.
     */
    private void postAnimator(){
        if (animator == null || !animator.isStarted()) {
            animator = ObjectAnimator.ofFloat(mProtocolLayout, "translationX",
                    20, 0, -20, 0);
            animator.setDuration(200);
            animator.setRepeatCount(1);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    @Override
    public void onClickRestricted(View v) {
        // The checks run in a fixed order: agreement first, then connectivity, and only then the
        // presenter's password check.
        if (v == mOpenPaycodeBtn){
            if (!mCheckbox.isChecked()) {
                postAnimator();
                return;
            }
            if (!NetUtils.isNetworkAvailable(getContext())) {
                AndroidX.showToast(getActivity(), R.string.wbx_sdk_network_abnormal);
                return;
            }
            getPresenter().launchCheckPasswordBusiness();
        }else if (v == mWebProtocolTv){
            // Opens the agreement page with a fixed title and the URL of the current environment.
            Navigation.goWebPage(getActivity(), "微包付款码服务协议",
                    WbxSdkConstants.INSTANCE.getEnvironment().getPaymentCodeAgreementUrl());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wbx_sdk_fragment_own_paycode_auth, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPresenterLazy.dispose();
        // Dropping the reference makes the next postAnimator build a fresh animator targeting the
        // new view's layout.
        if (animator != null && animator.isStarted()) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching both views here means that queued taps after pause never reach the presenter
        // or the navigation.
        ViewX.setOnClickRestrictedListener(null, mOpenPaycodeBtn,
                mWebProtocolTv);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mOpenPaycodeBtn,
                mWebProtocolTv);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProtocolLayout = view.findViewById(R.id.protocolLayout);
        mCheckbox = view.findViewById(R.id.checkbox);
        mWebProtocolTv = view.findViewById(R.id.tv_webProtocol);
        mOpenPaycodeBtn = view.findViewById(R.id.btn_openPaycode);

    }
}
