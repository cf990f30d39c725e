/*
 * Declares two HTTP calls that each return a Call producing a JSONObject: a multipart image upload
 * on a relative path, and a reverse-geocode GET on an absolute URL.
 */
package com.fenretix.sdk.wecash.network;

import com.fenretix.volley.oio.Call;
import com.fenretix.volley.oio.DataPart;
import com.fenretix.volley.oio.http.GET;
import com.fenretix.volley.oio.http.Multipart;
import com.fenretix.volley.oio.http.POST;
import com.fenretix.volley.oio.http.PartMap;
import com.fenretix.volley.oio.http.QueryMap;

import java.util.Map;

import org.json.JSONObject;

public interface ApiService {
    @Multipart
    @POST("merchant/commons/uploadImg")
    Call<JSONObject> uploadImg(@PartMap Map<String, DataPart> map);

    /**
     * All query parameters come from the caller's map, because none are fixed in the annotation.
     */
    @GET("https://restapi.amap.com/v3/geocode/regeo")
    Call<JSONObject> geocode(@QueryMap Map<String, String> map);
}
