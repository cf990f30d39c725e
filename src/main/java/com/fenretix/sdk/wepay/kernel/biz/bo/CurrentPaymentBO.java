/*
 * A payment snapshot whose fields are all final: pay type, password values, bound card details,
 * captcha id, order info, credit and CVV flags, card status and subsidy tips. Copies go through
 * CopyUtils, which pairs each @CopyField index on a field with the same index on the
 * @CopyUniqueConstructor parameters; copy() passes an empty map, copy(instance) passes instance's
 * properties. Parcelling writes the thirteen values in one fixed order and the Parcel constructor
 * reads them back in that same order.
 */
package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.domain.bean.PaymentModel;
import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;
import com.fenretix.utils.extentions.StringX;

import java.util.Collections;
import java.util.Map;

public final class CurrentPaymentBO implements Copy<CurrentPaymentBO>, Parcelable {
    /**
     * Indices 0 to 12 must stay one-to-one with the constructor parameters below; a new field
     * needs a matching parameter index and a read and a write at the same parcel position.
     */
    @CopyField(0)
    private final PaymentModel payType;
    @CopyField(1)
    private final String password;
    @CopyField(2)
    private final String originPassword;
    @CopyField(3)
    private final String bindCardId;
    @CopyField(4)
    private final String bindCardBankNumber;
    @CopyField(5)
    private final String kaptchaId;
    @CopyField(6)
    private final String bindCardPhone;
    @CopyField(7)
    private final String productInfo;
    @CopyField(8)
    private final String appPayOrderInfo;
    @CopyField(9)
    private final boolean bindCardCvv;
    @CopyField(10)
    private final boolean allowCredit;
    @CopyField(11)
    private final BindCardStatus bindCardStatus;
    @CopyField(12)
    private final String subsidyTips;


    /**
     * Defaults behind nullable(): BALANCE pay type, StringX.empty() strings, both flags false and
     * UNKNOWN card status, so getters return these instead of null.
     */
    private CurrentPaymentBO() {
        this.payType = PaymentModel.BALANCE;
        this.password = StringX.empty();
        this.originPassword = StringX.empty();
        this.bindCardId = StringX.empty();
        this.bindCardBankNumber = StringX.empty();
        this.kaptchaId = StringX.empty();
        this.bindCardPhone = StringX.empty();
        this.productInfo = StringX.empty();
        this.appPayOrderInfo = StringX.empty();
        this.bindCardCvv = false;
        this.allowCredit = false;
        this.bindCardStatus = BindCardStatus.UNKNOWN;
        this.subsidyTips = StringX.empty();
    }

    /**
     * Reads must follow the writeToParcel order exactly; a swapped pair of string reads would
     * silently exchange those values. Booleans come back as bytes, with any nonzero byte meaning
     * true.
     */
    public CurrentPaymentBO(Parcel in) {
        payType = in.readParcelable(PaymentModel.class.getClassLoader());
        password = in.readString();
        originPassword = in.readString();
        bindCardId = in.readString();
        bindCardBankNumber = in.readString();
        kaptchaId = in.readString();
        bindCardPhone = in.readString();
        productInfo = in.readString();
        appPayOrderInfo = in.readString();
        bindCardCvv = in.readByte() != 0;
        allowCredit = in.readByte() != 0;
        bindCardStatus = in.readParcelable(BindCardStatus.class.getClassLoader());
        subsidyTips = in.readString();
    }

    @CopyUniqueConstructor
    public CurrentPaymentBO(@CopyField(0) PaymentModel payType,
                            @CopyField(1) String password,
                            @CopyField(2) String originPassword,
                            @CopyField(3) String bindCardId,
                            @CopyField(4) String bindCardBankNumber,
                            @CopyField(5) String kaptchaId,
                            @CopyField(6) String bindCardPhone,
                            @CopyField(7) String productInfo,
                            @CopyField(8) String appPayOrderInfo,
                            @CopyField(9) boolean bindCardCvv,
                            @CopyField(10) boolean allowCredit,
                            @CopyField(11) BindCardStatus bindCardStatus,
                            @CopyField(12) String subsidyTips) {
        this.payType = payType;
        this.password = password;
        this.originPassword = originPassword;
        this.bindCardId = bindCardId;
        this.bindCardBankNumber = bindCardBankNumber;
        this.kaptchaId = kaptchaId;
        this.bindCardPhone = bindCardPhone;
        this.productInfo = productInfo;
        this.appPayOrderInfo = appPayOrderInfo;
        this.bindCardCvv = bindCardCvv;
        this.allowCredit = allowCredit;
        this.bindCardStatus = bindCardStatus;
        this.subsidyTips = subsidyTips;
    }

    /**
     * Returns a new default-filled object rather than null.
     */
    public static CurrentPaymentBO nullable() {
        return new CurrentPaymentBO();
    }

    @Override
    public CurrentPaymentBO copy(CurrentPaymentBO instance) {
        // Properties taken from instance are passed with this object to copy(Map); an exception
        // from toProps is printed and null is returned.
        try {
            return copy(CopyUtils.toProps(instance));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public CurrentPaymentBO copy(Map<String, ?> props) {
        try {
            // CopyUtils.copy gets this object and the props; any failure is printed and turns into
            // a null result, so callers must check for null.
            return CopyUtils.copy(this, props);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAppPayOrderInfo() {
        return appPayOrderInfo;
    }

    public String getBindCardBankNumber() {
        return bindCardBankNumber;
    }

    public String getBindCardId() {
        return bindCardId;
    }

    public String getBindCardPhone() {
        return bindCardPhone;
    }

    public BindCardStatus getBindCardStatus() {
        return bindCardStatus;
    }

    public String getKaptchaId() {
        return kaptchaId;
    }

    public String getOriginPassword() {
        return originPassword;
    }

    public String getPassword() {
        return password;
    }

    public PaymentModel getPayType() {
        return payType;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public String getSubsidyTips() {
        return subsidyTips;
    }

    public boolean isAllowCredit() {
        return allowCredit;
    }

    public boolean isBindCardCvv() {
        return bindCardCvv;
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor; e.g. bindCardCvv true goes out
        // as byte 1 and is read back as 1 != 0, true.
        dest.writeParcelable(payType, flags);
        dest.writeString(password);
        dest.writeString(originPassword);
        dest.writeString(bindCardId);
        dest.writeString(bindCardBankNumber);
        dest.writeString(kaptchaId);
        dest.writeString(bindCardPhone);
        dest.writeString(productInfo);
        dest.writeString(appPayOrderInfo);
        dest.writeByte((byte) (bindCardCvv ? 1 : 0));
        dest.writeByte((byte) (allowCredit ? 1 : 0));
        dest.writeParcelable(bindCardStatus, flags);
        dest.writeString(subsidyTips);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the Parcel constructor and
     * to size arrays.
     */
    public static final Creator<CurrentPaymentBO> CREATOR = new Creator<CurrentPaymentBO>() {
        @Override
        public CurrentPaymentBO createFromParcel(Parcel in) {
            return new CurrentPaymentBO(in);
        }

        @Override
        public CurrentPaymentBO[] newArray(int size) {
            return new CurrentPaymentBO[size];
        }
    };

    /**
     * A copy with the same field values; null when copying fails.
     */
    @Override
    public CurrentPaymentBO copy() {
        return copy(Collections.emptyMap());
    }
}
