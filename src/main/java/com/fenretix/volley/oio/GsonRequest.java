/*
 * Volley request base that serializes a request body to JSON with Gson and parses the JSON
 * response into the expected type, while exposing its URI, method name, headers and status code
 * through ProtectedRequest. The constructor fixes the URI, the optional body checker and
 * rewriters, and seeds a case-insensitive header map from RewriteHeader. When the request is sent,
 * onRequestVoToJSON logs it and produces the body string, optionally passing it through the
 * request rewriter. When the reply arrives, onDeliverHeaderProperties and onDeliverStatusCode
 * record response data, and onResponseJSONToEntity runs the checker, rewriter and checker
 * conversion before Gson builds the result.
 */
package com.fenretix.volley.oio;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Make a request and return a parsed object from JSON.
 *
 * @param <R> type of response expected
 * @param <T> type of the request body
 */
abstract class GsonRequest<R, T> extends ObjectTypeRequest<R, T> implements ProtectedRequest {
    /**
     * Should not modify.
     */
    public final Class<? extends Annotation> bodyTypeClass;

    /**
     * Parsed once from the constructor URL; isHttps and uri read it, and onRequestVoToJSON logs
     * it.
     */
    private final Uri mUri;
    private final RewriteRequestBody mRewriteRequestBody;   //改写 请求报文 处理类型
    private final RewriteResponseBody mRewriteResponseBody; //改写 响应报文 处理类型

    /**
     * Optional; when set it replaces plain parsing of the response string and also post-processes
     * a rewritten response.
     */
    private final ResponseBodyChecker mResponseBodyChecker;
    /**
     * Sorted case-insensitively, so "Content-Type" and "content-type" share one entry; it starts
     * with the RewriteHeader headers and later also receives response headers.
     */
    private final TreeMap<String, String> mHeaders;
    private int mStatusCode = -1; // 未收到状态码时为 -1

    /**
     * Make a request with a JSON body.
     *
     * @param url URL to fetch the JSON at
     * @param args A {@link Object} to send
     * @param type type of response expected
     */
    public GsonRequest(Class<? extends Annotation> httpMethod,
                       int httpREST,
                       @NonNull final String url,
                       final T args,
                       final Type type,
                       final ResponseBodyChecker checker,
                       final RewriteRequestBody requestBody,
                       final RewriteResponseBody responseBody,
                       final RewriteHeader rewriteHeader) {
        super(httpREST, url, args, type);
        this.bodyTypeClass = httpMethod;
        this.mUri = Uri.parse(url);
        this.mResponseBodyChecker = checker;
        this.mRewriteRequestBody = requestBody;
        this.mRewriteResponseBody = responseBody;

        //对请求头排序
        TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // A null RewriteHeader, or one whose getHeaders returns null, leaves the request with an
        // empty header map.
        if(rewriteHeader != null && rewriteHeader.getHeaders() != null){
            headers.putAll(rewriteHeader.getHeaders());
        }
        this.mHeaders = headers;
        // Runs last, after every final field above has been assigned.
        onSubclassConstructedInitialized();
    }

    @Override
    public byte[] getByteByMultipart() throws Exception {
        // Always an empty array, so no multipart bytes come from this class.
        return new byte[0];
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the live map rather than a copy, so headers merged in later by
        // onDeliverHeaderProperties show up here too.
        return mHeaders;
    }

    @Override
    public Map<String, String> headers() {
        return mHeaders;
    }

    @Override
    public boolean isHttps() {
        // The scheme is compared ignoring case; a URL with no scheme gives null, which makes this
        // false.
        return "https".equalsIgnoreCase(mUri.getScheme());
    }

    @Override
    public String method() {
        // Maps Volley's numeric Method constants to verb names; any other value, including
        // Volley's deprecated GET-or-POST constant, falls to the default.
        switch (getMethod()) {
            case Method.GET:
                return "GET";
            case Method.PUT:
                return "PUT";
            case Method.POST:
                return "POST";
            case Method.HEAD:
                return "HEAD";
            case Method.PATCH:
                return "PATCH";
            case Method.TRACE:
                return "TRACE";
            case Method.DELETE:
                return "DELETE";
            case Method.OPTIONS:
                return "OPTIONS";
            default:
                return "DEPRECATED_GET_OR_POST";
        }
    }

    @Override
    public void onDeliverHeaderProperties(Map<String, String> headers) {
        // Merges into the same case-insensitive map, so a response header replaces a request
        // header of the same name in any letter case.
        this.mHeaders.putAll(headers);
    }

    @Override
    public void onDeliverStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

    /**
     * body 转换为json。
     */
    @Override
    public String onRequestVoToJSON(T value) {
        log.append(String.format(Locale.CHINA, "--> %s, %s", method(), uri().toString()));
        log.append(String.format(Locale.CHINA, "--> Content-Type: %s", getBodyContentType()));

        Map<String ,String> headers = headers();
        if(headers != null && !headers.isEmpty()){
            log.append(String.format("--> Headers: %s", new JSONObject(headers)));
        }else{
            log.append("--> Headers: { }");
        }

        // The request line and headers are logged even when there is no body to send.
        if(value == null){
            return null;
        }

        //json完整data.
        String fullData;
        // Maps are serialized through an explicit Map<String, Object> type so Gson writes their
        // entries as members of a JSON object.
        if(value instanceof Map){
            fullData = new Gson().toJson(value, new TypeToken<Map<String, Object>>(){}.getType());
        }else{
            fullData = new Gson().toJson(value);
        }
        log.append(String.format(Locale.CHINA, "--> RequestBody: %s",
                convertSimpleBody(fullData)));

        //如果改写，会返回改写后的字符串
        if (mRewriteRequestBody != null) {
            // The rewriter gets the serialized body reparsed as a JsonElement, and the string it
            // returns, possibly null, becomes the body actually sent.
            fullData = mRewriteRequestBody.onRequestJsonElement(this, new JsonParser().parse(fullData));

            String printBody = fullData;
            // Only the log line is shortened: for a 600-character body the first and last 11
            // characters are kept and the middle 578 become the omit marker, while fullData itself
            // is returned unchanged.
            if(fullData != null && fullData.length() > 500){
                printBody = fullData.replace(fullData.substring(11, fullData.length() - 11), "......PRINT-OMIT......");
            }

            log.append(String.format(Locale.CHINA, "--> Rewrite RequestBody: %s", printBody));
        }

        return fullData;
    }

    @Nullable
    @Override
    public R onResponseJSONToEntity(String json, Type type) throws Exception {
        log.append(String.format(Locale.CHINA, "<-- ResponseBody: %s",
                convertSimpleBody(json)));

        JsonElement jsonElement;
        // With a checker, the checker turns the raw string into the JsonElement; without one the
        // string is parsed directly.
        if(mResponseBodyChecker != null){
            jsonElement = mResponseBodyChecker.beforeResponseJson(this, json);
        }else{
            jsonElement = new JsonParser().parse(json);
        }

        if(mRewriteResponseBody != null){
            jsonElement = mRewriteResponseBody.onResponseJson(this, jsonElement);

            // bodyConvert runs only when both a response rewriter and a checker are set, and
            // always after the rewrite.
            if(mResponseBodyChecker != null){
                //bodyConvert 直接转换为JsonElement
                jsonElement = mResponseBodyChecker.bodyConvert(jsonElement);
            }

            log.append(String.format(Locale.CHINA, "<-- Rewrite ResponseBody: %s",
                    convertSimpleBody(new Gson().toJson(jsonElement))));
        }

        // Gson cannot build a JSONObject directly, so the element goes through a HashMap; a JSON
        // null yields a null map, which becomes an empty JSONObject.
        if(TypeToken.get(type).getRawType() == JSONObject.class){
            Map<String , Object> innerValue = new Gson().fromJson(jsonElement, new TypeToken<HashMap<String, Object>>(){}.getType());
            if(innerValue == null){
                innerValue = Collections.emptyMap();
            }

            return (R) new JSONObject(innerValue);
        }else{
            return new Gson().fromJson(jsonElement, type);
        }
    }

    @Override
    public int statusCode() {
        // Stays -1 until onDeliverStatusCode has been called.
        return mStatusCode;
    }

    @Override
    public Uri uri() {
        return mUri;
    }
}
