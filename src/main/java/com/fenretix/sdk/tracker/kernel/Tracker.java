package com.fenretix.sdk.tracker.kernel;

import com.fenretix.sdk.tracker.PointInfo;

/**
 * The tracker operations shared by the track binders, their service connections and the uploaders.
 */
public interface Tracker {

    void refreshConfigOfTracker();

    void point(PointInfo pointInfo);

    void deleteRecord(String walletId, boolean delete);

    boolean isEnableTracker();

    void clearRecord();
}
