/*
 * Builds a multipart/form-data request body in memory for a Gson-backed request.
 * getByteByMultipart writes each text parameter from getParams as its own part, then each DataPart
 * from the map given to the constructor as a file part, then the closing delimiter. Every part
 * starts with a delimiter line made from getBoundary, so a server can only split the body if the
 * Content-Type header carries that same boundary value.
 */
package com.fenretix.volley.oio;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class MultipartRequest<R> extends GsonRequest<R, Map<String, DataPart>> {

    /**
     * The file parts, keyed by form field name; the same map is also handed to the parent as its
     * body object.
     */
    private final Map<String, DataPart> mPartMap;

    public MultipartRequest(Class<? extends Annotation> annotationType, int method, @NonNull String url,
                            Map<String, DataPart> dataPartMap, Type type, ResponseBodyChecker responseBodyChecker,
                            RewriteRequestBody rewriteRequestBody, RewriteResponseBody rewriteResponseBody, RewriteHeader rewriteHeader) {
        super(annotationType, method, url, dataPartMap, type, responseBodyChecker, rewriteRequestBody, rewriteResponseBody, rewriteHeader);
        mPartMap = dataPartMap;
    }

    public String getBoundary() {
        return null;
    }


    /**
     * A file part is a delimiter line, a Content-Disposition header with field and file name, an
     * optional Content-Type header (skipped when the type is null or blank), an empty line, the
     * raw bytes and a trailing CRLF. The header with the names is encoded with getParamsEncoding
     * because writeBytes keeps only the low byte of each char.
     */
    private void buildDataPart(DataOutputStream dataOutputStream, DataPart dataFile, String inputName) throws IOException {
        dataOutputStream.writeBytes("--" + getBoundary() + "\r\n");
        dataOutputStream.write(("Content-Disposition: form-data; name=\"" +
                inputName + "\"; filename=\"" + dataFile.getFileName() + "\"\r\n").getBytes(getParamsEncoding()));
        if (null != dataFile.getType() && !dataFile.getType().trim().isEmpty()) {
            dataOutputStream.writeBytes("Content-Type: " + dataFile.getType() + "\r\n");
        }
        dataOutputStream.writeBytes("\r\n");
        ByteArrayInputStream inputStream = new ByteArrayInputStream(dataFile.getContent());
        // Copies in chunks of at most 1 MiB sized from what is left: 2.5 MiB of content goes out
        // as 1 MiB, 1 MiB, then 0.5 MiB, after which nothing is available, read returns no bytes
        // and the loop ends. Empty content writes no bytes.
        int bufferSize = Math.min(inputStream.available(), 1024 * 1024);
        byte[] buffer = new byte[bufferSize];
        while (inputStream.read(buffer, 0, bufferSize) > 0) {
            dataOutputStream.write(buffer, 0, bufferSize);
            bufferSize = Math.min(inputStream.available(), 1024 * 1024);
        }
        dataOutputStream.writeBytes("\r\n");
    }

    private void buildTextPart(DataOutputStream dataOutputStream, String paramName, String paramValue) throws IOException {
        dataOutputStream.writeBytes("--" + getBoundary() + "\r\n");
        dataOutputStream.write(("Content-Disposition: form-data; name=\"" +
                paramName + "\"\r\n").getBytes(getParamsEncoding()));
        dataOutputStream.writeBytes("\r\n");
        // The value ends with CRLF so the next delimiter starts on its own line.
        dataOutputStream.write((paramValue + "\r\n").getBytes(getParamsEncoding()));
    }

    private void dataParse(DataOutputStream dataOutputStream, Map<String, DataPart> data) throws IOException {
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
            buildDataPart(dataOutputStream, entry.getValue(), entry.getKey());
        }
    }

    /**
     * The encoding appears only in the exception message. Values are written by buildTextPart
     * using getParamsEncoding().
     */
    private void textParse(DataOutputStream dataOutputStream, Map<String, String> params, String encoding) throws IOException {
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buildTextPart(dataOutputStream, entry.getKey(), entry.getValue());
            }
        } catch (UnsupportedEncodingException uee) {
            // The encoding failure becomes unchecked, so getByteByMultipart does not catch it and
            // it reaches the caller.
            throw new RuntimeException("Encoding not supported: " + encoding, uee);
        }
    }

    @Override
    public byte[] getByteByMultipart() throws Exception {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            Map<String, String> mParams = getParams();
            if (null != mParams && mParams.size() > 0) {
                textParse(dos, mParams, getParamsEncoding());
            }
            // The LinkedHashMap keeps the iteration order of the given map, and a null map yields
            // no file parts.
            Map<String, DataPart> mData = new LinkedHashMap<>();
            if (mPartMap != null) {
                mData.putAll(mPartMap);
            }
            if (mData.size() > 0) {
                dataParse(dos, mData);
            }
            // close multipart form data after text and file data
            dos.writeBytes("--" + getBoundary() + "--" + "\r\n");
            return bos.toByteArray();
        } catch (IOException | AuthFailureError e) {
            // An IOException or an AuthFailureError from getParams is only printed; the method
            // then returns null instead of a body.
            e.printStackTrace();
        } finally {
            if (null != dos) {
                dos.close();
            }
            if (null != bos) {
                bos.close();
            }
        }
        return null;
    }

}
