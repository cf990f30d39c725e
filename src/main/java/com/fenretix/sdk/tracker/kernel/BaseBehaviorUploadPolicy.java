/*
 * Drives batched upload of stored tracking points: an inexact repeating alarm fires a broadcast
 * PendingIntent, request code 200, that wraps the subclass's createIntent. Each run turns
 * not-uploaded TrackSQLit rows of one behavior type into a request map. fetchUploadData must run
 * before processCallResponse, because the rows it keeps in pointInfoListCache are the ones marked
 * uploaded after a success reply. cancel and setRepeating choose flags by the same version test,
 * so both build a matching PendingIntent.
 */
package com.fenretix.sdk.tracker.kernel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenretix.sdk.tracker.PointInfo;
import com.fenretix.sdk.tracker.base.domain.entity.ReportEntity;
import com.fenretix.sdk.tracker.kernel.db.TrackSQLit;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.sdk.wepay.utlis.LogUtil;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.android.volley.Response;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 埋点上报Task
 */
public abstract class BaseBehaviorUploadPolicy implements UploadPolicy {

    public static final Gson K_GSON = new Gson();

    /**
     * Rows sent by the latest fetchUploadData call that got past its early return;
     * processCallResponse marks these as uploaded.
     */
    private List<PointInfo> pointInfoListCache;

    private PendingIntent createPendingIntent(int flags) {
        return PendingIntent.getBroadcast(getContext(), 200, this.createIntent(getContext()), flags);
    }

    private Context getContext() {
        return TrackInstaller.getApplicationContext();
    }

    private AlarmManager getService() {
        return (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void cancel() {
        LogUtil.d("### cancel timer ###");
        final int flagMutable = PendingIntent.FLAG_MUTABLE;
        // 31 之后为：PendingIntent.FLAG_MUTABLE
        // @see android.app.PendingIntent.FLAG_MUTABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getService().cancel(createPendingIntent(flagMutable));
        else getService().cancel(createPendingIntent(PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public abstract Intent createIntent(Context context);

    public HashMap<String, Object> fetchUploadData(int behaviorType, int limit) {
        TrackSQLit sqLit = TrackSQLit.INSTANCE;
        long pendingCount = ObjectX.get(sqLit.getNotUploadCount(behaviorType), 0L);
        long tid = Thread.currentThread().getId();
        DebugLogUtils.d(String.format(Locale.CHINA, "Report Task >>> %s, limit[%d], localCount[%d]", Looper.myLooper(), tid, limit, pendingCount));
        // No pending rows, or a limit of 0 or less, yields an empty map and leaves the cache as it
        // was.
        if (pendingCount <= 0L || limit <= 0) return new HashMap<>();
        // fetch data when data table count more than 0
        pointInfoListCache = ObjectX.get(sqLit.queryNotUploadedListByLimit(behaviorType, limit), Collections.emptyList(), 3L, TimeUnit.SECONDS);
        final HashMap<String, Object> params = new HashMap<>();
        params.put("isEncryption", true);
        // logs is one JSON string: each cached PointInfo is converted with toVo and the list is
        // serialized, so 3 rows give a three-element JSON array.
        params.put("logs", K_GSON.toJson(ListX.map(pointInfoListCache, PointInfo::toVo)));
        DebugLogUtils.d("Report Task >>> " + Looper.myLooper() + ", " + params.toString());
        return params;
    }

    /**
     * 返回值为每次推送的最大值
     */
    @Override
    public int getMaxUploadCount() {
        return 100;
    }

    public boolean processCallResponse(Response<ReportEntity> response, Consumer<Integer> executeResultProcessor) {
        if (response.isSuccess() && pointInfoListCache != null) {
            Boolean result = ObjectX.safeConvert(response.result, re -> {
                // Any status other than SUCCESS (case ignored), including an empty one, fails
                // without touching the database or calling the consumer.
                if (TextUtils.isEmpty(re.getStatus()) || !"SUCCESS".equalsIgnoreCase(re.getStatus()))
                    return false;
                Integer count = ObjectX.get(TrackSQLit.INSTANCE.updateUploadType(pointInfoListCache), -1);
                executeResultProcessor.accept(count);
                // The consumer gets the update count whatever it is: 20 rows updated gives
                // accept(20) and true, while 0 updated still reports 0 but returns false.
                return count > 0;
            }, it -> it);
            return result != null && result;
        }
        return false;
    }

    /**
     * Schedules the repeating upload alarm with the given initial delay and interval.
     */
    public void setRepeating(long delay, long interval) {
        // ELAPSED_REALTIME does not wake the device. The first broadcast comes at about now plus
        // delay, then roughly every interval, and reusing the same PendingIntent replaces any
        // earlier alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            getService().setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
                    delay, interval, createPendingIntent(PendingIntent.FLAG_MUTABLE));
        else getService().setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
                delay, interval, createPendingIntent(PendingIntent.FLAG_CANCEL_CURRENT));
    }
}
