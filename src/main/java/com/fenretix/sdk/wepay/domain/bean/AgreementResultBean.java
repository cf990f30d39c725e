/*
 * Wraps the outcome of an agreement query: a merchant status, a code string, a cause and the list
 * of AgreementBean entries, plus a flag that tells whether every entry is confirmed. The annotated
 * constructor derives the flag once, and Parcel writes and reads then carry it unchanged. The copy
 * methods return null when CopyUtils fails.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 协议
 */
public class AgreementResultBean implements Parcelable, Copy {
    /**
     * Builds a placeholder with UNKNOWN status, empty code and cause, and an empty list. Because
     * the list is empty, allConfirmed comes out true.
     */
    public static AgreementResultBean nullable() {
        return new AgreementResultBean(
                MerchantStatus.UNKNOWN,
                "",
                "",
                new ArrayList<>());
    }

    @CopyUniqueConstructor
    public AgreementResultBean(
            @CopyField(0) MerchantStatus status,
            @CopyField(1) String code,
            @CopyField(2) String cause,
            @CopyField(3) List<AgreementBean> agreementList) {
        this.status = status;
        this.code = code;
        this.cause = cause;
        this.agreementList = agreementList;
        // 不全部确认则返回false
        boolean allConfirmed = true;
        // Once an unconfirmed entry is seen, the flag stays false. An empty list leaves it true.
        // For entries that are confirmed, unconfirmed and confirmed, the flag ends false. A null
        // list throws NullPointerException here.
        for (AgreementBean data : agreementList) {
            if (!allConfirmed || !data.isConfirm()) {
                allConfirmed = false;
            }
        }
        this.allConfirmed = allConfirmed;
    }

    @CopyField(0)
    private final MerchantStatus status;
    @CopyField(1)
    private final String code;
    @CopyField(2)
    private final String cause;
    /**
     * allConfirmed has no CopyField index, so it is never passed in. It is derived from this list
     * in the annotated constructor instead.
     */
    @CopyField(3)
    private final List<AgreementBean> agreementList;
    /**
     * 是否全部确认
     */
    private final boolean allConfirmed;

    public AgreementResultBean(Parcel in) {
        status = in.readParcelable(MerchantStatus.class.getClassLoader());
        code = in.readString();
        cause = in.readString();
        agreementList = in.createTypedArrayList(AgreementBean.CREATOR);
        // The flag is read back rather than recomputed, so it must stay the last value that
        // writeToParcel writes.
        allConfirmed = in.readByte() != 0;
    }

    public AgreementResultBean copy(AgreementResultBean obj) {
        try {
            return this.copy(CopyUtils.toProps(obj));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public AgreementResultBean copy(Map props) {
        try {
            // Any exception from CopyUtils is printed and becomes null.
            return CopyUtils.copy(this, props);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(status, flags);
        dest.writeString(code);
        dest.writeString(cause);
        dest.writeTypedList(agreementList);
        dest.writeByte((byte) (allConfirmed ? 1 : 0));
    }

    @Override
    public Object copy(Object src) {
        // The cast is outside the try, so a source of the wrong type throws instead of yielding
        // null.
        return this.copy((AgreementResultBean) src);
    }

    @Override
    public Object copy() {
        return copy(Collections.emptyMap());
    }

    public MerchantStatus getStatus() {
        return status;
    }

    public ErrorCode getCode() {
        // Stores the raw string and converts it through ErrorCode.toEnum on every call.
        return ErrorCode.toEnum(code);
    }

    public String getCause() {
        return cause;
    }

    public List<AgreementBean> getAgreementList() {
        return agreementList;
    }

    public boolean isAllConfirmed() {
        return allConfirmed;
    }

    public static final Creator<AgreementResultBean> CREATOR = new Creator<AgreementResultBean>() {
        @Override
        public AgreementResultBean createFromParcel(Parcel in) {
            return new AgreementResultBean(in);
        }

        @Override
        public AgreementResultBean[] newArray(int size) {
            return new AgreementResultBean[size];
        }
    };
}
