/*
 * Callbacks for four Activity lifecycle events, created, resumed, stopped and destroyed, each
 * receiving the Activity concerned.
 */
package com.fenretix.sdk.wepay.kernel.installer;

import android.app.Activity;

public interface OnTopContextListener {
    void onActivityResumed(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);
}
