/*
 * Callback pair for the app moving to the foreground and to the background.
 */
package com.fenretix.sdk.wepay.kernel.installer;

public interface OnAppRunListener {
    void onAppForeground();

    void onAppBackground();
}
