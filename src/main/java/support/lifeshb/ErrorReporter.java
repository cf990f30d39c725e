package support.lifeshb;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Text of a failed request, as shown to the user and handed to Flutter.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * The error's localized message, else its message, else its toString(); when the server
     * answered, followed by ": status" and the response headers, as the WeCash upload bridge
     * reports it.
     */
    public static String errorMessage(VolleyError error) {
        String errorMsg = error.getLocalizedMessage();
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = error.getMessage();
        }
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = error.toString();
        }
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            JSONObject headers = new JSONObject(response.headers != null ? response.headers : new HashMap<String, String>());
            errorMsg = String.format(Locale.CHINA, "%s: %d\nheaders:%s", errorMsg, response.statusCode, headers);
        }
        return errorMsg;
    }
}
