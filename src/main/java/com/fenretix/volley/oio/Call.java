package com.fenretix.volley.oio;

import com.android.volley.Response;

/**
 * One call of an API method: run it synchronously, asynchronously, or look at its request.
 */
public interface Call<R> {
    Response<R> execute();

    void execute(Response.Listener<R> listener, Response.ErrorListener errorListener);

    ProtectedRequest request();
}
