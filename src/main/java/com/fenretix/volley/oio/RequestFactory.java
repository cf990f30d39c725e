/*
 * Builds the concrete request for one service call from its parsed ServiceMethod and its single
 * annotated argument. Anonymous subclasses layer on the configured content type, boundary and
 * fixed headers, reading them from the ServiceMethod when the request asks for them.
 */
package com.fenretix.volley.oio;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.fenretix.volley.oio.http.QueryMap;

import java.lang.annotation.Annotation;
import java.security.InvalidParameterException;
import java.util.Map;

final class RequestFactory {

    public RequestFactory() {
    }

    public static <R, T> GsonRequest<R, T> create(
            final int method,
            final String url,
            final Map<Class<? extends Annotation>, Pair<Annotation, Object>> params,
            final ServiceMethod serviceMethod,
            ResponseBodyChecker responseBodyChecker,
            @Nullable final RewriteRequestBody rewriteRequestBody,
            @Nullable final RewriteResponseBody rewriteResponseBody,
            @Nullable final RewriteHeader rewriteHeader) {
        Object mVO;
        boolean multipart = !TextUtils.isEmpty(serviceMethod.getContentType()) && serviceMethod.getContentType().contains("multipart/form-data;");
        Class<? extends Annotation> klass = null;
        // At most one annotated argument is allowed; two or more, such as a body plus a query map,
        // throw before any request is built.
        if (params.size() > 1) {
            throw new InvalidParameterException("Only one annotation(@Body/@PartMap/@QueryMap/@Query) can be declared in a method parameter.");
        }
        mVO = null;
        for (Map.Entry<Class<? extends Annotation>, Pair<Annotation, Object>> entry : params.entrySet()) {
            klass = entry.getKey();
            // A QueryMap argument is not used as the body, so mVO stays null for it, though its
            // class is still passed on as klass; with no arguments, klass stays null as well.
            if (klass != QueryMap.class) {
                mVO = entry.getValue().second;
            }
        }
        // A @Multipart method's content type carries this same prefix, so its argument is cast to
        // a map of DataPart values.
        if (multipart) {
            return (GsonRequest<R, T>) new MultipartRequest<R>(klass, method, url, (Map<String, DataPart>) mVO, serviceMethod.getEntityType(),
                    responseBodyChecker, rewriteRequestBody, rewriteResponseBody, rewriteHeader) {
                @Override
                public String getBodyContentType() {
                    return !TextUtils.isEmpty(serviceMethod.getContentType()) ?
                            serviceMethod.getContentType() : super.getBodyContentType();
                }

                @Override
                public String getBoundary() {
                    // This is the same boundary embedded in the multipart content type, so the
                    // body parts and the header agree.
                    return serviceMethod.getBoundary();
                }

                @Override
                public Map<String, String> headers() {
                    Map<String, String> defaultHeaderProperties = super.headers();
                    // Method headers are added after the defaults, so a @Headers entry replaces a
                    // default header of the same name.
                    defaultHeaderProperties.putAll(serviceMethod.getHeaderProperties());
                    return defaultHeaderProperties;
                }
            };
        }
        return new GsonRequest<R, T>(klass, method, url, (T) mVO, serviceMethod.getEntityType(),
                responseBodyChecker, rewriteRequestBody, rewriteResponseBody, rewriteHeader) {
            @Override
            public String getBodyContentType() {
                return !TextUtils.isEmpty(serviceMethod.getContentType()) ?
                        serviceMethod.getContentType() : super.getBodyContentType();
            }

            @Override
            public Map<String, String> headers() {
                Map<String, String> defaultHeaderProperties = super.headers();
                defaultHeaderProperties.putAll(serviceMethod.getHeaderProperties());
                return defaultHeaderProperties;
            }
        };
    }
}
