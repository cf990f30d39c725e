/*
 * Presenter of security settings: closes face-scan and free-password payment and queries personal
 * auth status.
 */
package com.fenretix.sdk.wepay.features.settings;

public interface SecuritySettingsPresenterApi {

    boolean isEnableFaceAuth();

    void onHttpCloseScanFacePay();

    void onHttpPaycodeFreePasswordPayClose();

    void onHttpQueryPersonAuthStatus();
}
