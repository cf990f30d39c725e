/*
 * Declares a POST to merchant/pushToken/report that sends a map as body and returns a Call for a
 * JSONObject reply.
 */
package com.eldemex.lifeshb;

import com.fenretix.volley.oio.Call;
import com.fenretix.volley.oio.http.Body;
import com.fenretix.volley.oio.http.Headers;
import com.fenretix.volley.oio.http.POST;

import java.util.Map;

import org.json.JSONObject;

public interface JApiService {

    @POST("merchant/pushToken/report")
    @Headers({})
    Call<JSONObject> reportToken(@Body Map<String, Object> map);
}
