/*
 * Upload policy for user-behavior records. It fetches category 1 rows and sends each batch without
 * a retry counter. Its timer interval can be set, defaults to 15 minutes, and is used by both
 * startAlarm and refreshAlarm.
 */
package com.fenretix.sdk.tracker.kernel.user;

import android.content.Context;
import android.content.Intent;

import com.fenretix.sdk.tracker.base.domain.entity.ReportEntity;
import com.fenretix.sdk.tracker.kernel.BaseBehaviorUploadPolicy;
import com.fenretix.sdk.tracker.kernel.TimerReceiver;
import com.fenretix.sdk.tracker.kernel.TrackInstaller;
import com.fenretix.sdk.tracker.kernel.db.TrackSQLit;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.volley.oio.Call;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class UserBehaviorUploadPolicy extends BaseBehaviorUploadPolicy {

	/**
	 * Holds 900000 ms by default; setIntervalMillis overrides it and setDefaultIntervalMillis
	 * restores it, taking effect at the next alarm call.
	 */
	private long mIntervalMillisCache = 15 * 60 * 1000;

	@Override
	public Intent createIntent(Context context) {
		return new Intent(context, TimerReceiver.class)
				.setAction(TimerReceiver.ACTION_UPLOAD_USER_BEHAVIOR_TIMER(TrackInstaller.getApplicationContext()));
	}

	@Override
	public HashMap<String, Object> fetchUploadData(int uploadSize) {
		return super.fetchUploadData(1, uploadSize);
	}

	@Override
	public void startAlarm() {
		setRepeating(0, mIntervalMillisCache);
	}

	@Override
	public void resetTryUploadCount() {
		// do nothing.
	}

	@Override
	public void refreshAlarm() {
		setRepeating(mIntervalMillisCache, mIntervalMillisCache);
	}

	@Override
	public void setDefaultIntervalMillis() {
		mIntervalMillisCache = 15 * 60 * 1000;
	}

	@Override
	public void setIntervalMillis(long intervalMillis) {
		this.mIntervalMillisCache = intervalMillis;
	}

	@Override
	public void onCallResponseForReport(Call<ReportEntity> call, Consumer<Integer> onUploaded) throws IOException {
		// Unlike the network policy, this passes the response to processCallResponse without a
		// success check, and an IOException from execute propagates to the caller.
		super.processCallResponse(call.execute(),
				uploaded -> {
					// The deletion of uploaded rows gets a 3-second limit argument before the
					// optional callback runs.
					ObjectX.get(TrackSQLit.INSTANCE.deleteByUploaded(), 0, 3L, TimeUnit.SECONDS);
					ObjectX.safeRun(onUploaded, callback -> callback.accept(uploaded));
				});
	}

}
