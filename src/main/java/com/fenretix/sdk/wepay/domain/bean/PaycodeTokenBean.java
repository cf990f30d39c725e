/*
 * Carries the result of polling the shown pay code's order, on top of the base status fields, and
 * moves between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * stay in step. The base class fields come first through super, then token, nextInterval,
 * payCodeSwitch, the order list and merchantOrderId. Two helpers turn the order list and the
 * merchant order id into JSON text for callers that pass them on as strings.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Order state of the shown pay code: a token when it was used for an order, or the password-free orders paid with it.
 */
public final class PaycodeTokenBean extends PaycodeBaseResultBean {

    public static final Parcelable.Creator<PaycodeTokenBean> CREATOR = new Parcelable.Creator<PaycodeTokenBean>() {
        @Override
        public PaycodeTokenBean createFromParcel(Parcel in) {
            return new PaycodeTokenBean(in);
        }

        @Override
        public PaycodeTokenBean[] newArray(int size) {
            return new PaycodeTokenBean[size];
        }
    };

    private final String token;

    /**
     * 下次查询间隔, 毫秒
     */
    private final long nextInterval;

    private final boolean payCodeSwitch;

    private final List<Map<String, Object>> passwordFreeOrderList;

    /**
     * 商户订单号
     */
    private final String merchantOrderId;

    public PaycodeTokenBean(String token, long nextInterval, boolean payCodeSwitch, List<Map<String, Object>> passwordFreeOrderList, String merchantOrderId, String status, String code, String cause, String error) {
        super(status, code, cause, error);
        this.token = token;
        this.nextInterval = nextInterval;
        this.payCodeSwitch = payCodeSwitch;
        this.passwordFreeOrderList = passwordFreeOrderList;
        this.merchantOrderId = merchantOrderId;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public PaycodeTokenBean(Parcel in) {
        // The base class reads its fields first, because writeToParcel writes them first through
        // super.
        super(in);
        this.token = in.readString();
        this.nextInterval = in.readLong();
        this.payCodeSwitch = in.readByte() != 0;
        // readArrayList rebuilds the list with this class's loader and always returns an
        // ArrayList, whatever List type was written.
        this.passwordFreeOrderList = in.readArrayList(getClass().getClassLoader());
        this.merchantOrderId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.token);
        dest.writeLong(this.nextInterval);
        // The boolean is stored as one byte: 1 for true and 0 for false. The reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (this.payCodeSwitch ? 1 : 0));
        // Every map value must be a type Parcel can write, or writeList throws a RuntimeException
        // while parceling.
        dest.writeList(this.passwordFreeOrderList);
        dest.writeString(this.merchantOrderId);
    }

    /**
     * The password-free orders as a JSON array.
     */
    public String getJsonStringForPasswordFreeOrderList() {
        // Gson writes the list as a JSON array of objects, for example [{"k":"v"}]. A null list
        // gives the text null.
        return new Gson().toJson(passwordFreeOrderList);
    }

    /**
     * The merchant order id as a JSON object, {"merchantOrderId": ...}.
     */
    public String getJsonStringForMerchantOrderId() {
        JsonObject json = new JsonObject();
        // A null merchantOrderId is added as a JSON null, which gives {"merchantOrderId":null}.
        json.addProperty("merchantOrderId", merchantOrderId);
        return json.toString();
    }

    public String getToken() {
        return token;
    }

    public long getNextInterval() {
        return nextInterval;
    }

    public boolean isPayCodeSwitch() {
        return payCodeSwitch;
    }

    public List<Map<String, Object>> getPasswordFreeOrderList() {
        return passwordFreeOrderList;
    }
}
