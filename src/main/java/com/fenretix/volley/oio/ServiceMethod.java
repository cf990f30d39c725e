/*
 * Reads a service interface method once, through reflection, into what its requests need: HTTP
 * verb and path, response entity type, content type, fixed headers, the URL-encoding flag and the
 * indexes of the parameters that fill path segments. All of this is parsed in the constructor; the
 * getters hand back the results, and the path index list is returned as a copy so callers can
 * consume it.
 */
package com.fenretix.volley.oio;

import android.util.Pair;

import com.fenretix.volley.Request;
import com.fenretix.volley.oio.http.FormUrlEncoded;
import com.fenretix.volley.oio.http.GET;
import com.fenretix.volley.oio.http.Headers;
import com.fenretix.volley.oio.http.MediaType;
import com.fenretix.volley.oio.http.Multipart;
import com.fenretix.volley.oio.http.POST;
import com.fenretix.volley.oio.http.Path;
import com.fenretix.volley.oio.http.UrlEncoded;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

final class ServiceMethod {
    private final Method mMethod;
    private final OIO mClient;
    private final LinkedList<Integer> mPathIndexList;
    private Type mEntityType;
    private String mContentType;
    private final String mBoundary;
    private final Map<String, String> mHeaderProperties;
    private boolean mNeedUrlEncoded;
    private Pair<Integer, String> mRequestMethodPair;

    public ServiceMethod(OIO client, Method method) {
        mHeaderProperties = new HashMap<>();
        // The boundary is fixed when the ServiceMethod is constructed, so every request made
        // through it uses the same boundary.
        mBoundary = "apiclient-" + System.currentTimeMillis();
        mClient = client;
        mMethod = method;
        mPathIndexList = getPathIndexList(method);

        // Look for TResponse type.
        Type returnType = method.getGenericReturnType();
        // The first type argument of a generic return type becomes the entity type; for a return
        // type like X<User> that is User. A return type that is not generic leaves it null.
        if (returnType instanceof ParameterizedType) {
            Type[] genericTypes = ((ParameterizedType) returnType).getActualTypeArguments();
            if (genericTypes.length > 0) {
                mEntityType = genericTypes[0];
            }
        }

        // Look for method Annotation
        boolean methodAnnotationSet = false;
        for (Annotation annotation : method.getDeclaredAnnotations()) {
            if (annotation instanceof POST) {
                // GET and POST exclude each other; a second annotation of either kind throws.
                if (methodAnnotationSet) {
                    throw new IllegalArgumentException("Can only choose one -> 'GET' or 'POST");
                }
                methodAnnotationSet = true;
                mRequestMethodPair = new Pair<>(Request.Method.POST, ((POST) annotation).value());
            }

            if (annotation instanceof GET) {
                if (methodAnnotationSet) {
                    throw new IllegalArgumentException("Can only choose one -> 'GET' or 'POST");
                }
                methodAnnotationSet = true;
                mRequestMethodPair = new Pair<>(Request.Method.GET, ((GET) annotation).value());
            }

            if (annotation instanceof Headers) {
                for (String header : ((Headers) annotation).value()) {
                    // Only entries that split into exactly two parts are kept, and they are not
                    // trimmed. "Accept: text" stores key Accept with value " text", while
                    // "Host:h:8080" splits into three parts and is dropped.
                    String[] s = header.split(":");
                    if (s.length == 2) {
                        mHeaderProperties.put(s[0], s[1]);
                    }
                }
            }

            // FormUrlEncoded, MediaType and Multipart all assign mContentType, so when several are
            // present, the one processed last wins.
            if (annotation instanceof FormUrlEncoded) {
                mContentType = ObjectTypeRequest.PROTOCOL_CONTENT_TYPE_FORM;
            }

            if (annotation instanceof MediaType) {
                mContentType = ((MediaType) annotation).value();
            }

            if (annotation instanceof Multipart) {
                // The boundary= suffix follows the multipart/form-data; prefix that RequestFactory
                // and getBody look for.
                mContentType = "multipart/form-data;boundary=" + mBoundary;
            }

            if (annotation instanceof UrlEncoded) {
                mNeedUrlEncoded = true;
            }
        }
    }

    public Type getEntityType() {
        return mEntityType;
    }

    private LinkedList<Integer> getPathIndexList(Method method) {
        LinkedList<Integer> pathIndexList = new LinkedList<>();
        for (int j = 0, len = method.getParameterAnnotations().length; j < len; j++) {
            Annotation[] annotations = method.getParameterAnnotations()[j];
            for (Annotation annotation : annotations) {
                if (annotation instanceof Path) {
                    pathIndexList.add(j);
                    break;
                }
            }
        }
        return pathIndexList;
    }

    public String getPath() {
        // An empty path here, and -1 from getRequestMethod, mean that neither GET nor POST was
        // declared.
        return mRequestMethodPair != null ? mRequestMethodPair.second : "";
    }

    public int getRequestMethod() {
        return mRequestMethodPair != null ? mRequestMethodPair.first : -1;
    }

    public String getBoundary() {
        return mBoundary;
    }

    public String getContentType() {
        return mContentType;
    }

    public Map<String, String> getHeaderProperties() {
        return mHeaderProperties;
    }

    public boolean isNeedUrlEncoded() {
        return mNeedUrlEncoded;
    }

    public Queue<Integer> getPathIndexList() {
        // Each call returns a fresh copy, so polling the returned queue leaves the stored indexes
        // intact for later calls.
        return new LinkedList<>(mPathIndexList);
    }

    public Method getMethod() {
        return mMethod;
    }

    public OIO getClient() {
        return mClient;
    }
}
