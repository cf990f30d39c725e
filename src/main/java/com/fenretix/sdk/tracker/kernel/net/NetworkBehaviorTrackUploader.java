/*
 * Uploads stored network-behavior points in batches on a background HandlerThread that is created
 * lazily on first use. notifyLooper debounces requests into one run of mRunnable a second later.
 * That run skips work when the handler is disposed, the config is missing, an upload is in
 * progress or tracking is disabled, and otherwise calls report. After each batch, a non-negative
 * count from the policy calls notifyLooper again, so stored rows drain batch by batch.
 * refreshConfigOfTracker creates the network service that the run requires.
 */
package com.fenretix.sdk.tracker.kernel.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.fenretix.sdk.tracker.PointInfo;
import com.fenretix.sdk.tracker.base.domain.entity.ConfigEntity;
import com.fenretix.sdk.tracker.base.domain.entity.ReportEntity;
import com.fenretix.sdk.tracker.kernel.TrackNetService;
import com.fenretix.sdk.tracker.kernel.Tracker;
import com.fenretix.sdk.tracker.kernel.UploadPolicy;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.network.WbxNetworkImpl;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.property.Lazy;
import com.fenretix.volley.oio.Call;

import java.util.HashMap;
import java.util.Locale;

public enum NetworkBehaviorTrackUploader implements Tracker {
	INSTANCE;

	private TrackNetService mTrackNetService;
	/**
	 * Replaced by refreshConfigOfTracker; volatile because the handler thread reads it while
	 * another thread may replace it.
	 */
	private volatile ConfigEntity config = new ConfigEntity(StringX.empty(), 10);
	private volatile boolean uploading = false;

	private final Lazy<Handler> mReportHandlerLazy = new Lazy<>(() -> {
		final HandlerThread mReportHandlerThread = new HandlerThread(":BACKGROUND_NETWORK_BEHAVIOR_TRACK_UPLOADER",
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

	private final UploadPolicy mPolicy = new NetworkBehaviorUploadPolicy();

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
		// Installing a new config also resets the policy's failure count, so uploads stopped after
		// three failures can resume.
		mPolicy.resetTryUploadCount();
		config = ConfigEntity.newInstance(mPolicy.getMaxUploadCount());
		notifyLooper();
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
			mPolicy.onCallResponseForReport(call,
					count -> {
						// A non-negative count schedules the next batch a second later. For
						// example, with a batch size of 10, 25 stored rows go out as 10, 10 and 5,
						// each later run started by this callback.
						if (-1 < count) {
							notifyLooper();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			uploading = false;
		}
	}

	@Override
	public boolean isEnableTracker() {
		// Every condition must hold: the config allows upload with status YES, the network layer
		// is in pro mode, and the key storage check succeeds, with a failed check mapped to false.
		return null != config && config.isAllowUpload() && WbxNetworkImpl.getInstance().isPro()
				&& "YES".equalsIgnoreCase(config.getUploadStatus())
				&& CommonUtils.getKeyStorage().checkPfx()
				.either(failure -> Boolean.FALSE, file -> Boolean.TRUE);
	}

	public void notifyLooper() {
		if (isEnableTracker() && !mReportHandlerLazy.isDispose()) {
			// Removing the pending run first debounces bursts: points at 0, 300 and 800 ms yield
			// one run at 1800 ms.
			getReportHandler().removeCallbacks(mRunnable);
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
