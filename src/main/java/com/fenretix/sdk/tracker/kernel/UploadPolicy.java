package com.fenretix.sdk.tracker.kernel;

import com.fenretix.sdk.tracker.base.domain.entity.ReportEntity;
import com.fenretix.utils.function.Consumer;
import com.fenretix.volley.oio.Call;

import java.io.IOException;
import java.util.HashMap;

/**
 * How one behaviour category is batched, timed and reported.
 */
public interface UploadPolicy {

    void cancel();

    HashMap<String, Object> fetchUploadData(int uploadSize);

    int getMaxUploadCount();

    void startAlarm();

    void resetTryUploadCount();

    void refreshAlarm();

    void setDefaultIntervalMillis();

    void setIntervalMillis(long intervalMillis);

    void onCallResponseForReport(Call<ReportEntity> call, Consumer<Integer> onUploaded) throws IOException;
}
