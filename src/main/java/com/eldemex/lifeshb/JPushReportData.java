/*
 * Binds a push alias to this device and reports it to the backend. uploadMD5DeviceToken reads the
 * account from WeCashSDK, derives the alias as the uppercase MD5 of registration ID plus phone,
 * sets it, and sends deviceToken and alias through the JApiService client with the account tokenId
 * as a header. While the registration ID is still empty it re-runs itself every 10 s through
 * handler on App.getSubLooper(). A successful reply sets the static FINISHED flag that isFinished
 * reads, and dispose hands the activity to the client's cancelAll.
 */
package com.eldemex.lifeshb;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;

import com.fenretix.sdk.loading.LoadingTip;
import com.fenretix.sdk.wecash.WeCashSDK;
import com.fenretix.utils.extentions.MapX;
import com.android.volley.DefaultRetryPolicy;
import com.fenretix.volley.oio.Call;
import com.fenretix.volley.oio.OIO;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import support.lifeshb.ErrorReporter;

public class JPushReportData {
    private static final String TAG = "SHB-JPUSH";
    /**
     * Static, so once any instance's upload succeeds it stays true for the rest of the process;
     * error replies leave it unchanged.
     */
    private static boolean FINISHED = false;
    private final Activity activity;
    /**
     * Any message, whatever its what, re-runs the upload; it carries the 10 s retry.
     */
    private final Handler handler = new Handler(App.getSubLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            uploadMD5DeviceToken();
        }
    };
    private OIO uploadMD5DeviceTokenOIO;

    public JPushReportData(Activity activity) {
        this.activity = activity;
    }

    public static boolean isFinished() {
        return FINISHED;
    }

    /**
     * Returns the MD5 of s as 32 uppercase hex characters. Each byte is masked with 0xff to drop
     * the sign and padded to two digits: byte -1 gives "ff", byte 10 gives "a" and then "0a". Null
     * or empty input returns "" without hashing.
     */
    public static String md5(final String s) {
        if (TextUtils.isEmpty(s)) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(s.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Has an effect only after an upload attempt has built the client.
     */
    public void dispose() {
        if (null != uploadMD5DeviceTokenOIO) {
            uploadMD5DeviceTokenOIO.cancelAll(activity);
        }
    }

    public void uploadMD5DeviceToken() {
        // Returns quietly without an activity, once it is finishing, or when no account info is
        // available.
        if (activity == null || activity.isFinishing()) return;
        try {
            WeCashSDK wesdk = WeCashSDK.INSTANCE;
            JSONObject data = wesdk.getAccountInfo();
            Log.e(TAG, "accountInfo: " + (data != null ? "present" : "null"));
            if (data != null) {
                LoadingTip.show(activity);
                List<Pair<String, String>> header = new ArrayList<>();
                String RegistrationID = JPushInterface.getRegistrationID(activity);
                Log.e(TAG, "RegistrationID: " + RegistrationID);
                if (!TextUtils.isEmpty(RegistrationID)) {
                    // getString throws if tokenId or phone is absent; the outer catch then hides
                    // the loading tip and logs.
                    header.add(new Pair<>("tokenId", data.getString("tokenId")));
                    String aliasName = md5(RegistrationID + data.getString("phone"));
                    // The activity's hashCode serves as the setAlias sequence number.
                    JPushInterface.setAlias(activity, activity.hashCode(), aliasName);

                    Map<String, Object> report = new LinkedHashMap<>();
                    report.put("deviceToken", RegistrationID);
                    report.put("alias", aliasName);

                    // Outside "pro", with a missing evnName counting as "pro", the alias is also
                    // copied to the clipboard on the UI thread.
                    String evnName = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE).getString("evnName", "pro");
                    boolean release = "pro".equalsIgnoreCase(evnName);
                    if (!release) {
                        activity.runOnUiThread(() -> {
                            ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            manager.setPrimaryClip(ClipData.newPlainText(null, aliasName));
                        });
                    }
                    Log.e(TAG, "BaseUrl = " + wesdk.getEnvironment().getBaseUrl());
                    // Each request's headers are rebuilt as a sorted map of the tokenId pair. The
                    // Volley policy gives a 20000 ms first timeout, one retry and multiplier 1.0,
                    // so the retry waits 20000 + 20000 × 1.0 = 40000 ms.
                    uploadMD5DeviceTokenOIO = new OIO.Builder(App.getApplication())
                            .baseUrl(wesdk.getEnvironment().getBaseUrl())
                            .rewriteHeader(() -> new TreeMap<>(MapX.toMap(header)))
                            .retryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F))
                            .build();
                    Call<JSONObject> call = uploadMD5DeviceTokenOIO
                            .create(JApiService.class, activity)
                            .reportToken(report);
                    activity.hashCode();
                    // Success hides the tip and sets FINISHED; failure hides it and only logs a
                    // JSON summary, with no further attempt scheduled.
                    call.execute(object -> {
                        LoadingTip.hide(activity);
                        Log.e(TAG, object.toString());
                        FINISHED = true;
                    }, error -> {
                        LoadingTip.hide(activity);
                        Map<String, Object> doc = new LinkedHashMap<>();
                        doc.put("hasError", true);
                        doc.put("exception", ErrorReporter.errorMessage(error));
                        doc.put("errorMsg", "上传极光设备Token错误");
                        Log.e(TAG, new JSONObject(doc).toString());
                    });
                } else {
                    // No registration ID yet, so the whole method runs again after 10000 ms.
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessageDelayed(message, 10000);
                }
            }
        } catch (Exception e) {
            // Covers JSON and client-building failures for this attempt; no retry is scheduled
            // from here.
            e.printStackTrace();
            LoadingTip.hide(activity);
            Log.e(TAG, "上传极光设备Token出现错误", e);
        }
    }
}
