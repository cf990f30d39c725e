package com.fenretix.sdk.tracker.kernel;

import com.fenretix.sdk.tracker.base.domain.entity.ConfigEntity;
import com.fenretix.sdk.tracker.base.domain.entity.ReportEntity;
import com.fenretix.volley.oio.Call;
import com.fenretix.volley.oio.http.Body;
import com.fenretix.volley.oio.http.POST;

import java.util.HashMap;

/**
 * Tracker endpoints on the wallet server, called through the wallet's OIO.
 */
public interface TrackNetService {

    @POST("/wallet/tracker/config")
    Call<ConfigEntity> config(@Body HashMap<String, Object> body);

    @POST("/wallet/tracker/report")
    Call<ReportEntity> report(@Body HashMap<String, Object> body);
}
