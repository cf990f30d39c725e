package com.fenretix.volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley's Request with the two members this project adds: a replaceable error listener and a
 * stored task object.
 */
public abstract class Request<T> extends com.android.volley.Request<T> {
    private volatile Response.ErrorListener mErrorListener;
    private volatile Object mTaskObject;

    public Request(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        mErrorListener = listener;
    }

    /**
     * Replaces the listener that deliverError calls.
     */
    public void setErrorListener(Response.ErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void deliverError(VolleyError error) {
        Response.ErrorListener listener = mErrorListener;
        if (listener != null) {
            listener.onErrorResponse(error);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        mErrorListener = null;
    }

    /**
     * Only stores the object.
     */
    public void setTaskObject(Object taskObject) {
        mTaskObject = taskObject;
    }

    public Object getTaskObject() {
        return mTaskObject;
    }
}
