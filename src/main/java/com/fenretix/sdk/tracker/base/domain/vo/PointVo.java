package com.fenretix.sdk.tracker.base.domain.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * One point as it is reported; Gson writes the field names as the keys of each entry in "logs".
 */
public class PointVo implements Serializable {
    private final int id;
    private final int pid;
    private final long tid;
    private final String appName;
    private final String packageName;
    private final Map<String, Object> deviceInfo;
    private final String appInfo;
    private final Map<String, Object> userInfo;
    private final String createTime;
    private final String source;
    private final String event;
    private final String method;
    private final Map<String, Object> paramsValue;
    private final Map<String, Object> returnValue;
    private final Map<String, Object> exception;
    private final int uploadCate;
    private final String walletId;

    public PointVo(int id, int pid, long tid, String appName, String packageName, Map<String, Object> deviceInfo, String appInfo, Map<String, Object> userInfo, String createTime, String source, String event, String method, Map<String, Object> paramsValue, Map<String, Object> returnValue, Map<String, Object> exception, int uploadCate, String walletId) {
        this.id = id;
        this.pid = pid;
        this.tid = tid;
        this.appName = appName;
        this.packageName = packageName;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.userInfo = userInfo;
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
}
