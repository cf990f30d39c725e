/*
 * Forwards tracker calls for network behavior: points are stored in the shared TrackSQLit store
 * only while the uploader singleton reports tracking enabled, while deletion and clearing reach
 * the store regardless of that state.
 */
package com.fenretix.sdk.tracker.kernel.net;

import android.os.Binder;

import com.fenretix.sdk.tracker.PointInfo;
import com.fenretix.sdk.tracker.kernel.Tracker;
import com.fenretix.sdk.tracker.kernel.db.TrackSQLit;

public class NetworkBehaviorTrackBinder extends Binder implements Tracker {

	@Override
	public void refreshConfigOfTracker() {
		NetworkBehaviorTrackUploader.INSTANCE.refreshConfigOfTracker();
	}

	@Override
	public void point(PointInfo pointInfo) {
		if (isEnableTracker()) {
			TrackSQLit.INSTANCE.insert(pointInfo,
					id -> {
						// An id of -1 means no row was stored, so no upload is scheduled.
						if (id != -1) {
							NetworkBehaviorTrackUploader.INSTANCE.notifyLooper();
						}
					});
		}
	}

	@Override
	public void deleteRecord(String walletId, boolean delete) {
		TrackSQLit.INSTANCE.deleteByWalletId(walletId, delete);
	}

	@Override
	public boolean isEnableTracker() {
		return NetworkBehaviorTrackUploader.INSTANCE.isEnableTracker();
	}

	@Override
	public void clearRecord() {
		TrackSQLit.INSTANCE.clearRecord();
	}

}
