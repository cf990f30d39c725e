/*
 * Uploads stored user-behavior points in batches on a lazily created background HandlerThread.
 * Unlike the network uploader, its config starts null and is fetched from the server in
 * refreshConfigOfTracker, so nothing is enabled or scheduled until that request succeeds.
 * notifyLooper debounces requests into one run of mRunnable a second later, and report sends one
 * batch per run. No further batch is chained after a success, so remaining rows wait for a later
 * notifyLooper call.
 */
package com.fenretix.sdk.tracker.kernel.user;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.fenretix.sdk.tracker.PointInfo;
import com.fenretix.sdk.tracker.base.domain.entity.ConfigEntity;
import com.fenretix.sdk.tracker.base.domain.entity.ReportEntity;
import com.fenretix.sdk.tracker.kernel.TrackNetService;
import com.fenretix.sdk.tracker.kernel.Tracker;
import com.fenretix.sdk.tracker.kernel.UploadPolicy;
import com.fenretix.sdk.tracker.kernel.db.TrackSQLit;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.network.WbxNetworkImpl;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.property.Lazy;
import com.fenretix.volley.oio.Call;

import java.util.HashMap;
import java.util.Locale;

public enum UserBehaviorTrackUploader implements Tracker {
	INSTANCE;

	private TrackNetService mTrackNetService;
	/**
	 * Stays null until the first config response; isEnableTracker returns false while it is null.
	 */
	private volatile ConfigEntity config;
	private volatile boolean uploading = false;

	private final Lazy<Handler> mReportHandlerLazy = new Lazy<>(() -> {
		final HandlerThread mReportHandlerThread = new HandlerThread(":BACKGROUND_USER_BEHAVIOR_TRACK_UPLOADER",
				Process.THREAD_PRIORITY_BACKGROUND);
		mReportHandlerThread.start();
		return new Handler(mReportHandlerThread.getLooper());
	});

	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mReportHandlerLazy.isDispose()) {
					return;
				}
				if (config == null) {
					DebugLogUtils.d(
							String.format(Locale.CHINA, "Report Task >>> %s, config is null", getReportHandler().getLooper()));
					return;
				} else {
					DebugLogUtils.d(String.format(Locale.CHINA, "Report Task >>> %s, enable[%b, %d], uploading[%b]",
							getReportHandler().getLooper(), config.isAllowUpload(), config.getUploadSize(), uploading));
				}
				if (uploading) {
					return;
				}
				if (isEnableTracker() && null != mTrackNetService) {
					report();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final UploadPolicy mPolicy = new UserBehaviorUploadPolicy();

	private Handler getReportHandler() {
		return mReportHandlerLazy.getValue();
	}

	@Override
	public void refreshConfigOfTracker() {
		if (!WbxNetworkImpl.getInstance().isPro()) {
			return;
		}

		DebugLogUtils.d("refreshConfigOfTracker()");

		mTrackNetService = WbxNetworkImpl.getInstance().getOIO().create(TrackNetService.class);
		HashMap<String, Object> data = new HashMap<>();
		data.put("isEncryption", true);
		mTrackNetService.config(data)
			.execute(newConfig -> {
					this.config = newConfig;

					// When uploads are on, the alarm is re-armed one interval from now; the timer
					// itself runs this refresh, so an immediate alarm would refresh again at once.
					if (null != config && config.isAllowUpload() && "YES".equalsIgnoreCase(config.getUploadStatus())) {
						mPolicy.refreshAlarm();
					} else {
						// With uploads turned off, the timer is stopped, queued runs on the report
						// thread are dropped, and category 1 rows are deleted; these are the rows
						// this uploader's policy fetches.
						mPolicy.cancel();
						// 处理时，正在上传中，那中止上传。
						ObjectX.safeConvert(mReportHandlerLazy, Lazy::getValue,
								handler -> handler.removeCallbacksAndMessages(null));
						ObjectX.get(TrackSQLit.INSTANCE.deleteTableByCate(1), 0);
					}
				},
				e -> {
					// When the config request fails, the interval falls back to 15 minutes and the
					// timer is re-armed, so the refresh is tried again later while the previous
					// config stays in place.
					mPolicy.setDefaultIntervalMillis();
					mPolicy.refreshAlarm();
				});
	}

	private void report() {
		// Cleared in finally, so an empty, failed or throwing report never blocks later runs.
		uploading = true;
		try {
			HashMap<String, Object> items = mPolicy.fetchUploadData(config.getUploadSize());
			if (items.isEmpty()) {
				return;
			}
			Call<ReportEntity> call = mTrackNetService.report(items);
			// Passing a null callback means a success schedules no further batch from here.
			mPolicy.onCallResponseForReport(call, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			uploading = false;
		}
	}

	@Override
	public boolean isEnableTracker() {
		return null != config && config.isAllowUpload() && WbxNetworkImpl.getInstance().isPro()
				&& "YES".equalsIgnoreCase(config.getUploadStatus())
				&& CommonUtils.getKeyStorage().checkPfx()
				.either(failure -> Boolean.FALSE, file -> Boolean.TRUE);
	}

	public void notifyLooper() {
		// Before a config arrives, isEnableTracker is false, so points stored early go out only
		// once a later call finds tracking enabled.
		if (isEnableTracker() && !mReportHandlerLazy.isDispose()) {
			getReportHandler().removeCallbacks(mRunnable);
			// Points that arrive within a second of each other collapse into one run. For example,
			// points at 0 and 600 ms give one run at 1600 ms.
			getReportHandler().postDelayed(mRunnable, 1000);
		}
	}

	@Override
	public void point(PointInfo pointInfo) {
	}

	@Override
	public void deleteRecord(String walletId, boolean delete) {
	}

	@Override
	public void clearRecord() {
	}

}
