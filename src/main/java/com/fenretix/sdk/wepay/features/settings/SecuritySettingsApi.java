/*
 * View contract of the security settings page: turns password-free payment and face-scan payment
 * on or off, rolls back either switch's state, and shows the personal authentication status and
 * its layout.
 */
package com.fenretix.sdk.wepay.features.settings;

import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

public interface SecuritySettingsApi extends AbstractWbxMixinDelegateViewApi {

    void disableFreePassword(boolean isKeep);

    void disableScanFace(boolean isKeep);

    void enableFreePassword();

    void enableScanFace();

    void onRollbackFreePasswordState();

    void onRollbackScanFacePayState();

    void onShowPersonAuthLayout(boolean isShow);

    void setFreePasswordState(boolean isOpen);

    void setPersonAuthStatus(String status, boolean editable);

    void setScanFacePayState(boolean isOpen);
}
