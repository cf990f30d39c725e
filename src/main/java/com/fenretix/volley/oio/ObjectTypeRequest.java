/*
 * Sends a value object as the body of a network request and turns the reply into a typed result,
 * logging both sides. A subclass supplies the conversions: onRequestVoToJSON turns the value into
 * a JSON string, which is stored only when onSubclassConstructedInitialized is called after
 * construction. getBody then sends that string as JSON, as URL-encoded form pairs, or sends
 * multipart bytes, depending on getBodyContentType. parseNetworkResponse passes status and headers
 * to the subclass and decodes the body through onResponseJSONToEntity. deliverResponse passes the
 * result to the listener unless cancel has cleared it.
 */
package com.fenretix.volley.oio;

import android.text.TextUtils;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.fenretix.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ObjectTypeRequest<R, T> extends Request<R> {
    public static final String PROTOCOL_CHARSET = "utf-8";
    public static final String PROTOCOL_CONTENT_TYPE_JSON = String.format("application/json; charset=%s", new Object[]{"utf-8"});
    /**
     * getBody compares the content type to this exact text with equals, so a form type with
     * different spacing or charset goes to the JSON branch.
     */
    public static final String PROTOCOL_CONTENT_TYPE_FORM = String.format("application/x-www-form-urlencoded; charset=%s", new Object[]{"utf-8"});
    public static final String LINE_END = "\r\n";
    public static final String TWO_HYPHENS = "--";
    /**
     * Created on the first append or e through the log field, then reused, so lines buffered
     * during one request print together.
     */
    private OLogImpl oLog;
    @Nullable
    @GuardedBy("mLock")
    private Response.Listener<R> mListener;
    private final Object mLock = new Object();
    /**
     * Null until onSubclassConstructedInitialized runs; while it is null, the JSON and form
     * branches of getBody send no body.
     */
    private String mJsonStr;
    private final T mVO;
    private final Type mEntityType;

    public abstract byte[] getByteByMultipart() throws Exception;

    @Nullable
    public abstract R onResponseJSONToEntity(String content, @Nullable Type entityType) throws Exception;

    public abstract String onRequestVoToJSON(T vo);

    public abstract void onDeliverHeaderProperties(Map<String, String> map);

    public abstract void onDeliverStatusCode(int code);

    /**
     * onRequestVoToJSON is not called here, because an override called from this constructor would
     * run before the subclass's own fields are set; the conversion is left to
     * onSubclassConstructedInitialized.
     */
    public ObjectTypeRequest(int method, @NonNull String url, T vo, Type entityType) {
        super(method, url, null);

        mVO = vo;
        mEntityType = entityType;
    }

    public void onSubclassConstructedInitialized() {
        mJsonStr = onRequestVoToJSON(mVO);
    }



    // 转 '&' 拼接的key和value string
    private byte[] encodeParameters(JSONObject params, String paramsEncoding) throws UnsupportedEncodingException, JSONException {
        // Each key and value is URL-encoded and written as key=value followed by '&', so the
        // result ends with '&'. For example, {"a":1,"b":"x y"} gives a=1&b=x+y&. Values pass
        // through toString, so a nested object is sent as its JSON text.
        StringBuilder encodedParams = new StringBuilder();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object obj = params.get(key);
            encodedParams.append(URLEncoder.encode(key, paramsEncoding));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(obj.toString(), paramsEncoding));
            encodedParams.append('&');
        }
        return encodedParams.toString().getBytes(paramsEncoding);
    }

    /**
     * Remove the pending listener .
     */
    @Override
    public void cancel() {
        // Because the listener is cleared under mLock, a deliverResponse that reads it afterwards
        // finds null and drops the result.
        super.cancel();
        synchronized (mLock) {
            mListener = null;
        }
    }


    /**
     * An exception in any branch, such as malformed JSON in the form case or a failure in
     * getByteByMultipart, is reported through VolleyLog and gives a null body instead of
     * propagating. In that case the buffered log is not printed.
     */
    public byte[] getBody() {
        try {
            String contentType = getBodyContentType();
            log.append(String.format(Locale.CHINA, "--> ContentType : %s", contentType));
            final byte[] body;
            if (PROTOCOL_CONTENT_TYPE_FORM.equals(contentType)) {
                if (mJsonStr != null) {
                    // A JSON object string such as {"a":1} becomes a=1&; a JSON array string makes
                    // the JSONObject constructor throw and ends in the catch.
                    body = encodeParameters(new JSONObject(mJsonStr), getParamsEncoding());
                } else {
                    body = null;
                }
            } else if (contentType.contains("multipart/form-data;")) {
                body = getByteByMultipart();
            } else {
                if (mJsonStr != null) {
                    body = mJsonStr.getBytes(PROTOCOL_CHARSET);
                } else {
                    body = null;
                }
            }
            // For a 12-byte body this appends "--> END POST (12-byte body)". The print that
            // follows emits every line buffered since the last print.
            log.append(body != null ? String.format(Locale.CHINA, "--> END POST (%d-byte body)", body.length) : "--> END POST");
            log.print();
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mJsonStr, PROTOCOL_CHARSET);
        }
        return null;
    }

    @Deprecated
    @Override
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    /**
     * This is the type used when no other is configured; getPostBodyContentType delegates here, so
     * an override changes both.
     */
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE_JSON;
    }

    @Deprecated
    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    /**
     * Delivers a response to the listener.
     */
    @Override
    public void deliverResponse(R response) {
        // The listener is copied under the lock and called outside it, so onResponse never runs
        // while mLock is held.
        Response.Listener<R> listener;
        synchronized (mLock) {
            listener = mListener;
        }

        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Returns the text unchanged unless debug is on and the text looks like a JSON object longer
     * than MAX_LENGTH. Otherwise it parses the text, shortens long string values in place and
     * reserializes with Gson; a parse failure returns the original text.
     */
    public String convertSimpleBody(String originBody) {
        //只在DEBUG包中，截断过长的Json打印字符
        if (!OIO.debug) {
            return originBody;
        }

        //判断：非空、超过MAX_LENGTH、以'{'开头、且包含'}'
        if (TextUtils.isEmpty(originBody)
                || originBody.length() <= OLog.MAX_LENGTH
                || originBody.charAt(0) != '{'
                || !originBody.contains("}")) {
            return originBody;
        }

        try {
            JsonParser parser = new JsonParser();
            JsonElement root = parser.parse(originBody);
            if (root.isJsonNull()) {
                return originBody;
            }

            if (root.isJsonObject()) {
                convertSimpleJsonObj(root);
            } else if (root.isJsonArray()) {
                convertSimpleJsonArray(root);
            }

            return new Gson().toJson(root);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return originBody;
    }

    /**
     * Recurses only into nested objects and arrays; primitives sitting directly in an array
     * reached here are left unchanged.
     */
    public void convertSimpleJsonArray(JsonElement root) {
        for (JsonElement e : root.getAsJsonArray()) {
            if (e.isJsonObject()) {
                convertSimpleJsonObj(e);
            } else if (e.isJsonArray()) {
                convertSimpleJsonArray(e);
            }
        }
    }

    /**
     * Walks every field: objects recurse, arrays are scanned element by element, and a non-null
     * primitive longer than MAX_LENGTH keeps its first and last 11 characters with OMIT in
     * between.
     */
    public void convertSimpleJsonObj(JsonElement root) {
        JsonObject obj = root.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement element = entry.getValue();
            if (element.isJsonObject()) {
                convertSimpleJsonObj(element);
            } else if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonElement e = array.get(i);
                    if (e.isJsonObject()) {
                        convertSimpleJsonObj(e);
                    } else if (e.isJsonArray()) {
                        convertSimpleJsonArray(e);
                    } else {
                        if (!e.isJsonNull()) {
                            String value = e.getAsString();
                            if (!TextUtils.isEmpty(value) && value.length() > OLog.MAX_LENGTH) {
                                // For a 600-character value, substring(11, 589) is the
                                // 578-character middle; replacing it leaves 11 + 22 + 11 = 44
                                // characters.
                                String subValue = value.substring(11, value.length() - 11);
                                value = value.replace(subValue, OLog.OMIT);
                                // This puts the shortened string in place of this element
                                // within the array.
                                array.set(i, new JsonPrimitive(value));
                            }
                        }
                    }
                }
            } else {
                //不为空
                if (!element.isJsonNull()) {
                    String value = element.getAsString();
                    if (!TextUtils.isEmpty(value) && value.length() > OLog.MAX_LENGTH) {
                        String subValue = value.substring(11, value.length() - 11);
                        value = value.replace(subValue, OLog.OMIT);
                        // addProperty on an existing key replaces that key's value, so the entry
                        // set being iterated gains or loses no entries; the shortened value is
                        // stored as a string.
                        obj.addProperty(entry.getKey(), value);
                    }
                }
            }
        }
    }

    /**
     * Status code and headers reach the subclass before the body is decoded. The charset comes
     * from the Content-Type header, with UTF-8 when none is given. Any exception from the subclass
     * hooks or from decoding becomes a ParseError result instead of propagating.
     */
    @Override
    public Response<R> parseNetworkResponse(NetworkResponse response) {
        try {
            // -------------------------------
            onDeliverStatusCode(response.statusCode);
            onDeliverHeaderProperties(response.headers);
            // -------------------------------
            String responseAsString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            Response<R> result = Response.success(onResponseJSONToEntity(responseAsString, mEntityType), HttpHeaderParser.parseCacheHeaders(response));
            if (result.error != null && result.error.networkResponse != null) {
                log.append(String.format(Locale.CHINA, "<-- 200 OK %s (%dms)", getUrl(), result.error.networkResponse.networkTimeMs));
            } else {
                log.append(String.format(Locale.CHINA, "<-- 200 OK %s", getUrl()));
            }
            log.print();
            return result;
        } catch (Exception e) {
            // The failure is buffered with the URL, the buffer is printed, and the exception is
            // also logged at once at error priority.
            Response<R> result = Response.error(new ParseError(e));
            if (result.error != null && result.error.networkResponse != null) {
                log.append(String.format(Locale.CHINA, "<-- %d OK %s (%dms)", result.error.networkResponse.statusCode, getUrl(), result.error.networkResponse.networkTimeMs));
            } else {
                log.append(String.format(Locale.CHINA, "<-- OK %s", getUrl()));
            }
            log.print();
            log.e("OIO-Error", e);
            return result;
        }
    }

    /**
     * Until this is called, deliverResponse finds no listener and drops the result.
     */
    public void setListener(@NonNull Response.Listener<R> l, @Nullable Response.ErrorListener listener) {
        mListener = l;
        super.setErrorListener(listener);
    }

    /**
     * The buffering OLogImpl is created lazily by append or e, so print before either does
     * nothing. The d/i/v/w methods log at once through a fresh OLogImpl.
     */
    public final OLog log = new OLog() {
        @Override
        public OLog append(String message) {
            if (ObjectTypeRequest.this.oLog == null) {
                // VERBOSE makes print emit the buffered block at verbose priority when debug is
                // on.
                ObjectTypeRequest.this.oLog = new OLogImpl("OIO", Level.VERBOSE);
            }
            return ObjectTypeRequest.this.oLog.append(message);
        }

        @Override
        public void d(String msg, @Nullable Throwable t) {
            new OLogImpl("OIO", Level.VERBOSE).d(msg, t);
        }

        @Override
        public void e(String msg, @Nullable Throwable t) {
            if (ObjectTypeRequest.this.oLog == null) {
                ObjectTypeRequest.this.oLog = new OLogImpl("OIO", Level.VERBOSE);
            }
            ObjectTypeRequest.this.oLog.e(msg, t);
        }

        @Override
        public void i(String msg, @Nullable Throwable t) {
            new OLogImpl("OIO", Level.VERBOSE).i(msg, t);
        }

        @Override
        public void print() {
            if (ObjectTypeRequest.this.oLog != null) {
                ObjectTypeRequest.this.oLog.print();
            }
        }

        @Override
        public void v(String msg, @Nullable Throwable t) {
            new OLogImpl("OIO", Level.VERBOSE).v(msg, t);
        }

        @Override
        public void w(String msg, @Nullable Throwable t) {
            new OLogImpl("OIO", Level.VERBOSE).w(msg, t);
        }
    };
}
