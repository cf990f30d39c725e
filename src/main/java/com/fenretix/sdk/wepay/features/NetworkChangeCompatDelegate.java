package com.fenretix.sdk.wepay.features;

import com.fenretix.utils.function.Blocker;

/**
 * Activity delegate that tells its page when a network becomes available again.
 */
public interface NetworkChangeCompatDelegate {

    /**
     * Sets the block run each time a network becomes available while the activity is started.
     */
    void setNetworkChange(Blocker blocker);
}
