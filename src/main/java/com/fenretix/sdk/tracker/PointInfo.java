/*
 * Holds one tracking record and converts it between the forms the tracker uses: a Parcel for
 * sending it to the service, ContentValues for a database row, and a PointVo in which the JSON
 * fields are parsed back into maps. The short constructor gathers the context itself: process and
 * thread ids, app and package name, device and user JSON, SDK version and the current time. It
 * leaves method null for the caller to set later with setMethod. The app name is a static shared
 * by all instances, and it is not carried in the Parcel.
 */
package com.fenretix.sdk.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fenretix.sdk.tracker.base.domain.vo.PointVo;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PointInfo implements Serializable, Parcelable {
    /**
     * The short constructor sets -1; other values arrive only through the full constructor or a
     * Parcel. toContentValues does not include it.
     */
    private final int id;
    /**
     * Process id and thread id of the thread that built the point.
     */
    private final int pid;
    private final long tid;
    /**
     * Formats createTime as year-month-day hour:minute:second on a 24-hour clock.
     */
    public static final transient SimpleDateFormat DATE_FORMAT
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /* outPut db */

    private final String platform = "android";

    /**
     * Static, so all instances share one value and the most recent full-constructor call wins.
     * toContentValues and toVo read it from here, not from the instance.
     */
    private static String appName;

    private final String packageName;

    private final String deviceInfo;

    private final String appInfo;

    private final String userInfo;

    private final String createTime;

    private final String source;

    private final String event;

    /**
     * 会变 所以特殊设置
     */
    private String method;

    /**
     * paramsValue, returnValue and exception hold JSON text, and toVo parses each one back into a
     * map.
     */
    private final String paramsValue;

    private final String returnValue;

    private final String exception;
    /**
     * The callers in this document set 1 for user-behaviour points and 2 for network-behaviour
     * points.
     */
    private final int uploadCate;
    private final String walletId;

    /* outPut db */

    private static final Gson K_GSON = new Gson();

    /**
     * Filled once when the class loads, so model, OS release, device number and root flag stay
     * fixed for the process. Every point serialises this same map into deviceInfo.
     */
    private static final Map<String, Object> DEVICE_INFO_MAP = new HashMap<>();

    static {
        DEVICE_INFO_MAP.put("MODEL", Build.MODEL);
        DEVICE_INFO_MAP.put("VERSION", Build.VERSION.RELEASE);
        DEVICE_INFO_MAP.put("ANDROID_ID", CommonUtils.getKeyStorage().getDeviceNumber());
        DEVICE_INFO_MAP.put("ROOT", CommonUtils.getKeyStorage().isRoot());
    }

    public PointInfo(int id, int pid, long tid, String appName, String packageName, String deviceInfo, String appInfo, String userInfo, String createTime, String source, String event, String method, String paramsValue, String returnValue, String exception, int uploadCate, String walletId) {
        this.id = id;
        this.pid = pid;
        this.tid = tid;
        // Overwrites the shared static, so creating any point also changes the app name that every
        // existing point reports.
        PointInfo.appName = appName;
        this.packageName = packageName;
        this.deviceInfo = deviceInfo;
        this.userInfo = userInfo;
        this.appInfo = appInfo;
        this.createTime = createTime;
        this.source = source;
        this.event = event;
        this.method = method;
        this.paramsValue = paramsValue;
        this.returnValue = returnValue;
        this.exception = exception;
        this.uploadCate = uploadCate;
        this.walletId = walletId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field. appName is not read, so the receiving process keeps its
     * own static value.
     */
    public PointInfo(Parcel in) {
        id = in.readInt();
        pid = in.readInt();
        tid = in.readLong();
        packageName = in.readString();
        deviceInfo = in.readString();
        appInfo = in.readString();
        userInfo = in.readString();
        createTime = in.readString();
        source = in.readString();
        event = in.readString();
        method = in.readString();
        paramsValue = in.readString();
        returnValue = in.readString();
        exception = in.readString();
        uploadCate = in.readInt();
        walletId = in.readString();
    }

    public PointInfo(String source, String event, String paramsValue, String returnValue, String exception, int uploadCate) {
        // The assignment inside the argument list caches the app name in the static, and kAppName
        // runs only while the cached value is null or empty. A failed lookup returns "", so it is
        // retried on the next point. method is passed as null and filled in later through
        // setMethod.
        this(-1,
                android.os.Process.myPid(),
                Thread.currentThread().getId(),
                (appName = TextUtils.isEmpty(appName) ? kAppName() : appName),
                kPackageName(),
                K_GSON.toJson(DEVICE_INFO_MAP),
                new StringBuilder("WeBoxSDK:").append(CommonUtils.getKeyStorage().getVersion()).toString(),
                getUserInfoJsonStr(),
                DATE_FORMAT.format(new Date()),
                source,
                event,
                null,
                paramsValue,
                returnValue,
                exception,
                uploadCate,
                CommonUtils.getKeyStorage().getWallet().getWalletId()
        );
    }

    /**
     * Builds a fresh JSON object with merchantId and walletId from the current wallet each time it
     * is called.
     */
    public static String getUserInfoJsonStr(){
        HashMap<String, Object> userInfoMap = new HashMap<>();
        userInfoMap.put("merchantId",CommonUtils.getKeyStorage().getWallet().getMerchantId());
        userInfoMap.put("walletId",CommonUtils.getKeyStorage().getWallet().getWalletId());
        return K_GSON.toJson(userInfoMap);
    }

    /**
     * Reads the application label through its resource id. Any exception, such as an unreachable
     * context or a label that is not a resource, is printed, and "" is returned.
     */
    private static String kAppName() {
        String appName = "";

        try {
            Context context = WbxContext.getInstance().getApplicationContext();

            appName = context.getString(
                    context.getPackageManager()
                            .getPackageInfo(context.getPackageName(),
                                    PackageManager.GET_ACTIVITIES).applicationInfo.labelRes
            );
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        return appName;
    }

    /**
     * Returns "" when the application context cannot be reached.
     */
    private static String kPackageName() {
        String packageName = "";
        try {
            packageName = WbxContext.getInstance().getApplicationContext().getPackageName();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return packageName;
    }

    /**
     * Maps fields to column names. id is not included, UPLOAD_TYPE is always the string "0", and
     * the app name comes from the shared static.
     */
    public static ContentValues toContentValues(PointInfo pointInfo) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("PID", pointInfo.pid);
        contentValues.put("TID", pointInfo.tid);
        contentValues.put("APP_NAME", PointInfo.appName);
        contentValues.put("PACKAGE_NAME", pointInfo.packageName);
        contentValues.put("PLATFORM", pointInfo.getPlatform());
        contentValues.put("DEVICE_INFO", pointInfo.deviceInfo);
        contentValues.put("APP_INFO", pointInfo.appInfo);
        contentValues.put("USER_INFO", pointInfo.userInfo);
        contentValues.put("CREATE_TIME", pointInfo.createTime);
        contentValues.put("SOURCE", pointInfo.source);
        contentValues.put("EVENT", pointInfo.event);
        contentValues.put("METHOD", pointInfo.method);
        contentValues.put("PARAMS_VALUE", pointInfo.paramsValue);
        contentValues.put("RETURN_VALUE", pointInfo.returnValue);
        contentValues.put("EXCEPTION", pointInfo.exception);
        contentValues.put("UPLOAD_TYPE", "0");
        contentValues.put("UPLOAD_CATE", pointInfo.uploadCate);
        contentValues.put("WALLET_ID", pointInfo.walletId);

        return contentValues;
    }

    /**
     * Gson reads untyped JSON numbers as Double, so a paramsValue of {"n":1} comes back with n
     * mapped to 1.0. A null string yields a null map.
     */
    public static PointVo toVo(PointInfo pointInfo) {
        Map<String, Object> deviceInfo = K_GSON.fromJson(pointInfo.deviceInfo, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        Map<String, Object> userInfo = K_GSON.fromJson(pointInfo.userInfo, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        Map<String, Object> paramsValue = K_GSON.fromJson(pointInfo.paramsValue, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        Map<String, Object> returnValue = K_GSON.fromJson(pointInfo.returnValue, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        Map<String, Object> exception = K_GSON.fromJson(pointInfo.exception, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        return new PointVo(pointInfo.id, pointInfo.pid, pointInfo.tid, PointInfo.appName, pointInfo.packageName, deviceInfo, pointInfo.appInfo, userInfo, pointInfo.createTime, pointInfo.source, pointInfo.event, pointInfo.method, paramsValue, returnValue, exception, pointInfo.uploadCate, pointInfo.walletId);
    }

    public int getId() {
        return id;
    }

    public int getPid() {
        return pid;
    }

    public long getTid() {
        return tid;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Returns the shared static, not a value specific to this instance.
     */
    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public String getSource() {
        return source;
    }

    public String getEvent() {
        return event;
    }

    public String getMethod() {
        return method;
    }

    public String getParamsValue() {
        return paramsValue;
    }

    public String getReturnValue() {
        return returnValue;
    }

    public int getUploadCate() {
        return uploadCate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getException() {
        return exception;
    }

    public String getWalletId() {
        return walletId;
    }

    /**
     * method is the only mutable field. The trackers set it after construction to the location
     * captured from the caller.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order here must match the Parcel constructor field for field.
        dest.writeInt(id);
        dest.writeInt(pid);
        dest.writeLong(tid);
        dest.writeString(packageName);
        dest.writeString(deviceInfo);
        dest.writeString(appInfo);
        dest.writeString(userInfo);
        dest.writeString(createTime);
        dest.writeString(source);
        dest.writeString(event);
        dest.writeString(method);
        dest.writeString(paramsValue);
        dest.writeString(returnValue);
        dest.writeString(exception);
        dest.writeInt(uploadCate);
        dest.writeString(walletId);
    }

    /**
     * Android uses this to rebuild points from a Parcel through the Parcel constructor.
     */
    public static final Creator<PointInfo> CREATOR = new Creator<PointInfo>() {
        @Override
        public PointInfo createFromParcel(Parcel in) {
            return new PointInfo(in);
        }

        @Override
        public PointInfo[] newArray(int size) {
            return new PointInfo[size];
        }
    };
}
