/*
 * A record of one evoke session whose fields are all final: wallet, token, request id, current and
 * original pay mode, extra data, cert status, captcha id, password and pay-code check types, and a
 * result label. Constructors chain down to the @CopyUniqueConstructor one, filling UNKNOWN values
 * and empty strings for anything not passed, and the token-only path reads the wallet from key
 * storage. Copies go through CopyUtils by @CopyField index, and parcelling reads back in the order
 * it writes.
 */
package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;
import com.fenretix.utils.extentions.StringX;

import java.util.Collections;
import java.util.Map;

public final class EvokeBO implements Copy<EvokeBO>, Parcelable {
    @CopyField(0)
    private final WalletPairBO wallet;
    @CopyField(1)
    private final String token;
    @CopyField(2)
    private final String requestId;
    /**
     * 支付类型
     */
    @CopyField(3)
    private final PayAuthTypeBizProxy payMode;

    /**
     * The three-argument constructor sets this and payMode both to UNKNOWN; other values come only
     * through the full constructor or the copy and parcel paths.
     */
    @CopyField(4)
    private final PayAuthTypeBizProxy originPayMode;

    @CopyField(5)
    private final EvokePlusBO plusBO;

    @CopyField(6)
    private final CertStatus certStatus;
    @CopyField(7)
    private final String kaptchaId;
    @CopyField(8)
    private final CheckPasswordType checkPwdType;
    @CopyField(9)
    private final CheckPaycodeType checkPaycodeType;
    @CopyField(10)
    private final String cashCounterResultLabel;

    /**
     * empty() lands here: an empty token and request id go to the two-string constructor, so even
     * the empty object reads its wallet from key storage.
     */
    private EvokeBO() {
        this(StringX.empty(), StringX.empty());
    }

    /**
     * Private, so only CREATOR rebuilds from a Parcel; the reads mirror writeToParcel field for
     * field.
     */
    private EvokeBO(Parcel in) {
        this.wallet = in.readParcelable(WalletPairBO.class.getClassLoader());
        this.token = in.readString();
        this.requestId = in.readString();
        this.payMode = in.readParcelable(PayAuthTypeBizProxy.class.getClassLoader());
        this.originPayMode = in.readParcelable(PayAuthTypeBizProxy.class.getClassLoader());
        this.plusBO = in.readParcelable(EvokePlusBO.class.getClassLoader());
        this.certStatus = in.readParcelable(CertStatus.class.getClassLoader());
        this.kaptchaId = in.readString();
        this.checkPwdType = in.readParcelable(CheckPasswordType.class.getClassLoader());
        this.checkPaycodeType = in.readParcelable(CheckPaycodeType.class.getClassLoader());
        this.cashCounterResultLabel = in.readString();
    }

    /**
     * Fills every field after requestId with UNKNOWN or an empty value, e.g. plusBO from
     * EvokePlusBO.nullable().
     */
    public EvokeBO(WalletPairBO wallet, String token, String requestId) {
        this(wallet, token, requestId,
                PayAuthTypeBizProxy.UNKNOWN,
                PayAuthTypeBizProxy.UNKNOWN,
                EvokePlusBO.nullable(),
                CertStatus.UNKNOWN,
                StringX.empty(),
                CheckPasswordType.UNKNOWN,
                CheckPaycodeType.UNKNOWN,
                StringX.empty());
    }

    @CopyUniqueConstructor
    public EvokeBO(@CopyField(0) WalletPairBO wallet,
                   @CopyField(1) String token,
                   @CopyField(2) String requestId,
                   @CopyField(3) PayAuthTypeBizProxy payMode,
                   @CopyField(4) PayAuthTypeBizProxy originPayMode,
                   @CopyField(5) EvokePlusBO plusBO,
                   @CopyField(6) CertStatus certStatus,
                   @CopyField(7) String kaptchaId,
                   @CopyField(8) CheckPasswordType checkPwdType,
                   @CopyField(9) CheckPaycodeType checkPaycodeType,
                   @CopyField(10) String cashCounterResultLabel) {
        this.wallet = wallet;
        this.token = token;
        this.requestId = requestId;
        this.payMode = payMode;
        this.originPayMode = originPayMode;
        this.plusBO = plusBO;
        this.certStatus = certStatus;
        this.kaptchaId = kaptchaId;
        this.checkPwdType = checkPwdType;
        this.checkPaycodeType = checkPaycodeType;
        this.cashCounterResultLabel = cashCounterResultLabel;
    }

    public EvokeBO(String token, String requestId) {
        // The wallet is read from key storage at construction time and then stays fixed in this
        // object.
        this(CommonUtils.getKeyStorage().getWallet(), token, requestId);
    }

    public static EvokeBO empty() {
        return new EvokeBO();
    }

    @Override
    public EvokeBO copy(EvokeBO instance) {
        // Properties taken from instance are passed with this object to copy(Map); an exception is
        // printed and null is returned.
        try {
            return copy(CopyUtils.toProps(instance));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public EvokeBO copy(Map<String, ?> props) {
        try {
            // Keys are field names such as Fields.plusBO; on any exception the stack trace is
            // printed and null is returned, so callers must check for null.
            return CopyUtils.copy(this, props);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCashCounterResultLabel() {
        return cashCounterResultLabel;
    }

    public CertStatus getCertStatus() {
        return certStatus;
    }

    public CheckPaycodeType getCheckPaycodeType() {
        return checkPaycodeType;
    }

    public CheckPasswordType getCheckPwdType() {
        return checkPwdType;
    }

    public String getKaptchaId() {
        return kaptchaId;
    }

    public PayAuthTypeBizProxy getOriginPayMode() {
        return originPayMode;
    }

    public PayAuthTypeBizProxy getPayMode() {
        return payMode;
    }

    public EvokePlusBO getPlusBO() {
        return plusBO;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getToken() {
        return token;
    }

    public WalletPairBO getWallet() {
        return wallet;
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with the Parcel constructor; moving one write without
        // its read shifts every later value.
        dest.writeParcelable(wallet, flags);
        dest.writeString(token);
        dest.writeString(requestId);
        dest.writeParcelable(payMode, flags);
        dest.writeParcelable(originPayMode, flags);
        dest.writeParcelable(plusBO, flags);
        dest.writeParcelable(certStatus, flags);
        dest.writeString(kaptchaId);
        dest.writeParcelable(checkPwdType, flags);
        dest.writeParcelable(checkPaycodeType, flags);
        dest.writeString(cashCounterResultLabel);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel via the private constructor and to
     * size arrays.
     */
    public static final Creator<EvokeBO> CREATOR = new Creator<EvokeBO>() {
        @Override
        public EvokeBO createFromParcel(Parcel in) {
            return new EvokeBO(in);
        }

        @Override
        public EvokeBO[] newArray(int size) {
            return new EvokeBO[size];
        }
    };

    /**
     * A copy with the same field values; null when copying fails.
     */
    @Override
    public EvokeBO copy() {
        return copy(Collections.emptyMap());
    }

    /**
     * Field names, for the keys of copy(Map).
     */
    public static final class Fields {
        /**
         * Matches the plusBO field name; e.g. a map from Fields.plusBO to a new EvokePlusBO asks
         * copy(Map) for a copy with that value.
         */
        public static final String plusBO = "plusBO";
    }
}
