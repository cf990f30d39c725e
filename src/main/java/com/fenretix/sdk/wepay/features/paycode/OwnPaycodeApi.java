package com.fenretix.sdk.wepay.features.paycode;

import androidx.fragment.app.Fragment;

import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;
import com.fenretix.sdk.wepay.features.NetworkChangeCompatDelegate;

/**
 * View of the own pay code page, which hosts the auth, refresh and display fragments.
 */
public interface OwnPaycodeApi extends AbstractWbxMixinDelegateViewApi {

    OwnPaycodePresenterApi getOwnPaycodePresenterApi();

    NetworkChangeCompatDelegate getNetworkChangeCompatDelegate();

    /**
     * Offers to open password-free payment.
     */
    void onShowFreePasswordAuthDialog();

    void postMoreButtonVisible(boolean visible);

    /**
     * Shows the fragment in the pay code container; may be called from any thread.
     */
    void replaceFragment(Fragment fragment);
}
