/*
 * Upload policy for network-behavior records. It fetches category 2 rows through the base policy,
 * sends one report call per batch, and keeps a failure counter that stops retries after three
 * failed attempts. The timer interval is fixed at 15 minutes, so the interval setters do nothing,
 * and an empty fetch cancels the timer.
 */
package com.fenretix.sdk.tracker.kernel.net;

import android.content.Context;
import android.content.Intent;

import com.fenretix.sdk.tracker.base.domain.entity.ReportEntity;
import com.fenretix.sdk.tracker.kernel.BaseBehaviorUploadPolicy;
import com.fenretix.sdk.tracker.kernel.TimerReceiver;
import com.fenretix.sdk.tracker.kernel.TrackInstaller;
import com.fenretix.sdk.tracker.kernel.db.TrackSQLit;
import com.fenretix.sdk.wepay.utlis.LogUtil;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.android.volley.Response;
import com.fenretix.volley.oio.Call;

import java.io.IOException;
import java.util.HashMap;

final class NetworkBehaviorUploadPolicy extends BaseBehaviorUploadPolicy {

	/**
	 * 15 minutes in milliseconds (900000), used as the first delay in refreshAlarm and as the
	 * repeat period for both alarms.
	 */
	private static final long DEFAULT_TRIGGER_AT_MILLIS = 15 * 60 * 1000;
	/**
	 * Counts failed attempts since the last success or reset; resetTryUploadCount sets it back to
	 * 0.
	 */
	private int tryUploadCount = 0;

	@Override
	public Intent createIntent(Context context) {
		return new Intent(context, TimerReceiver.class)
				.setAction(TimerReceiver.ACTION_UPLOAD_NETWORK_BEHAVIOR_TIMER(TrackInstaller.getApplicationContext()));
	}

	@Override
	public HashMap<String, Object> fetchUploadData(int uploadSize) {
		HashMap<String, Object> fetchUploadData = super.fetchUploadData(2, uploadSize);
		if (fetchUploadData.isEmpty()) {
			cancel();
		}
		return fetchUploadData;
	}

	@Override
	public void startAlarm() {
		setRepeating(0, DEFAULT_TRIGGER_AT_MILLIS);
	}

	@Override
	public void resetTryUploadCount() {
		this.tryUploadCount = 0;
	}

	@Override
	public void refreshAlarm() {
		setRepeating(DEFAULT_TRIGGER_AT_MILLIS, DEFAULT_TRIGGER_AT_MILLIS);
	}

	@Override
	public void setDefaultIntervalMillis() {
		// do nothing.
	}

	@Override
	public void setIntervalMillis(long intervalMillis) {
		// do nothing.
	}

	@Override
	public int getMaxUploadCount() {
		return 10;
	}

	@Override
	public void onCallResponseForReport(Call<ReportEntity> call, Consumer<Integer> onUploaded) throws IOException {
		// Once three attempts have failed, the call is not executed and the timer is cancelled
		// until resetTryUploadCount runs.
		if (this.tryUploadCount >= 3) {
			// 已达上传上限次数
			LogUtil.w(new StringBuilder("Reporting network behavior log has reached the limit of attempts. Already maxed on try number of times for upload = ")
					.append(this.tryUploadCount).toString());
			cancel();
		} else {
			boolean isUploadSuccess = false;
			try {
				LogUtil.d("Try to report network behavior log. Current try number of times for upload = " + (this.tryUploadCount + 1));
				Response<ReportEntity> response = call.execute();
				if (response.isSuccess()) {
					// Uploaded rows are deleted before the uploader's callback runs, so its next
					// fetch sees only the remaining rows.
					isUploadSuccess = super.processCallResponse(response,
							uploaded -> {
								ObjectX.get(TrackSQLit.INSTANCE.deleteByUploaded(), 0);
								onUploaded.accept(uploaded);
							});
				}
			} finally {
				// This block runs even when execute throws, so an exception counts as a failure
				// before it reaches report. Trace: three failures raise the count to 1, 2 and 3,
				// each one re-arming the alarm, and the fourth attempt takes the cancel branch.
				if (isUploadSuccess) {
					this.tryUploadCount = 0;
				} else {
					if (this.tryUploadCount < 3) {
						this.tryUploadCount += 1;
						LogUtil.w(new StringBuilder("Failed to report network behavior log，Current try number of times for upload = ")
								.append(this.tryUploadCount).toString());
						refreshAlarm();
					}
				}
			}
		}
	}

}
