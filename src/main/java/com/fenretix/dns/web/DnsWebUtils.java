package com.fenretix.dns.web;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

/**
 * Helpers for DnsWebViewClient: request cookie check and Content-Type parsing.
 */
public final class DnsWebUtils {

    private DnsWebUtils() {
    }

    /**
     * True when the request headers carry a Cookie header, whatever the case of its name.
     */
    public static boolean containCookie(Map<String, String> headers) {
        if (headers == null) {
            return false;
        }
        for (String key : headers.keySet()) {
            if ("Cookie".equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The media type before the first ';': "text/html; charset=utf-8" gives "text/html". Null when
     * there is no Content-Type.
     */
    public static String getMime(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return null;
        }
        int index = contentType.indexOf(';');
        String mime = index == -1 ? contentType : contentType.substring(0, index);
        return mime.trim();
    }

    /**
     * The charset parameter of the Content-Type, without quotes: "text/html; charset=utf-8" gives
     * "utf-8". Null when none is given.
     */
    public static String getCharset(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return null;
        }
        String[] fields = contentType.split(";");
        for (int i = 1; i < fields.length; i++) {
            String field = fields[i].trim();
            int index = field.indexOf('=');
            if (index != -1 && "charset".equalsIgnoreCase(field.substring(0, index).trim())) {
                String charset = field.substring(index + 1).trim();
                if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
                    charset = charset.substring(1, charset.length() - 1);
                }
                return charset;
            }
        }
        return null;
    }

    /**
     * Images, audio, video, fonts and other non-text types are binary and are read without a
     * charset.
     */
    public static boolean isBinaryRes(String mime) {
        String type = mime.toLowerCase(Locale.ROOT);
        return type.startsWith("image/")
                || type.startsWith("audio/")
                || type.startsWith("video/")
                || type.startsWith("font/")
                || type.equals("application/octet-stream")
                || type.equals("application/zip")
                || type.equals("application/pdf")
                || type.startsWith("application/font")
                || type.startsWith("application/x-font");
    }
}
