package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Common result fields of the pay-code requests, kept as the server sent them. Subclasses write
 * their own fields after these in writeToParcel and read them after super(in).
 */
public abstract class PaycodeBaseResultBean implements Parcelable {
    private final String status;
    private final String code;
    private final String cause;
    private final String error;

    public PaycodeBaseResultBean(String status, String code, String cause, String error) {
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.error = error;
    }

    protected PaycodeBaseResultBean(Parcel in) {
        this.status = in.readString();
        this.code = in.readString();
        this.cause = in.readString();
        this.error = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.status);
        dest.writeString(this.code);
        dest.writeString(this.cause);
        dest.writeString(this.error);
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getCause() {
        return cause;
    }

    public String getError() {
        return error;
    }

    /**
     * Message for the user: cause, or error when cause is empty.
     */
    public String getSimpleMsg() {
        return !TextUtils.isEmpty(cause) ? cause : error;
    }
}
