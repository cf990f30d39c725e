/*
 * Offers a refresh button that asks the host activity's paycode presenter to generate a new code,
 * or shows a network-error toast when the device is offline. The button is found in onViewCreated.
 * Its restricted click listener is attached in onResume and removed in onPause, so taps only count
 * while the fragment is resumed. The presenter is reached lazily through the host, which must be
 * an OwnPaycodeActivity.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.utlis.NetUtils;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.property.Lazy;

public class OwnPaycodeRefreshFragment extends Fragment implements
        ViewX.OnClickRestrictedListener {
    private Button mRefreshBtn;
    private final Lazy<OwnPaycodePresenterApi> mPresenterLazy;

    public OwnPaycodeRefreshFragment() {
        // The supplier calls getActivity(), which is still null while the constructor runs, so it
        // must only be evaluated through getValue() from a click, after the fragment is attached.
        mPresenterLazy = new Lazy<>(() -> ((OwnPaycodeActivity) getActivity()).getOwnPaycodePresenterApi());

    }

    @Override
    public void onClickRestricted(View v) {
        if (v == mRefreshBtn) {
            if (!NetUtils.isNetworkAvailable(getContext())) {
                AndroidX.showToast(getActivity(), R.string.wbx_sdk_network_abnormal,
                        Toast.LENGTH_SHORT);
            } else {
                mPresenterLazy.getValue().postPaycodeGenerate(false);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wbx_sdk_fragment_own_paycode_refresh, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the lazily held presenter reference together with the view.
        mPresenterLazy.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null
                , mRefreshBtn
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this
                , mRefreshBtn
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRefreshBtn = view.findViewById(R.id.btn_refresh);
    }
}
