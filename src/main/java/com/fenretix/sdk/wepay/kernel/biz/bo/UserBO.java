/*
 * Holds a user's real name, mobile description, ID card description and phone number as an
 * immutable Parcelable value with the same Copy helpers. empty() builds an instance whose four
 * strings are empty. The Parcel constructor reads the strings back in the order writeToParcel
 * writes them.
 */
package com.fenretix.sdk.wepay.kernel.biz.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;
import com.fenretix.utils.extentions.StringX;

import java.util.Collections;
import java.util.Map;

public final class UserBO implements Parcelable, Copy {
    /**
     * Indices 0 to 3 must match the parameters of the annotated constructor.
     */
    @CopyField(0)
    private final String realName;
    @CopyField(1)
    private final String mobileDesc;
    @CopyField(2)
    private final String idCardNoDesc;
    @CopyField(3)
    private final String phoneNumber;

    /**
     * Private, so it is reached only through empty().
     */
    private UserBO() {
        this.realName = StringX.empty();
        this.mobileDesc = StringX.empty();
        this.idCardNoDesc = StringX.empty();
        this.phoneNumber = StringX.empty();
    }

    /**
     * Reads the four strings in write order, and a null written by writeString reads back as null.
     */
    public UserBO(Parcel in) {
        this.realName = in.readString();
        this.mobileDesc = in.readString();
        this.idCardNoDesc = in.readString();
        this.phoneNumber = in.readString();
    }

    /**
     * No null checks are made: whatever is passed is stored and returned by the getters.
     */
    @CopyUniqueConstructor
    public UserBO(@CopyField(0) String realName,
            @CopyField(1) String mobileDesc,
            @CopyField(2) String idCardNoDesc,
            @CopyField(3) String phoneNumber) {
        this.realName = realName;
        this.mobileDesc = mobileDesc;
        this.idCardNoDesc = idCardNoDesc;
        this.phoneNumber = phoneNumber;
    }

    public String getRealName() {
        return realName;
    }

    public String getMobileDesc() {
        return mobileDesc;
    }

    public String getIdCardNoDesc() {
        return idCardNoDesc;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * If converting or applying the properties fails, the trace is printed and null is returned.
     */
    public UserBO copy(UserBO copy) {
        try {
            return copy(CopyUtils.toProps(copy));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public UserBO copy(Map properties) {
        try {
            return CopyUtils.copy(this, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object copy() {
        return copy(Collections.emptyMap());
    }

    @Override
    public Object copy(Object o) {
        return copy((UserBO) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the layout the Parcel constructor depends on.
        dest.writeString(this.realName);
        dest.writeString(this.mobileDesc);
        dest.writeString(this.idCardNoDesc);
        dest.writeString(this.phoneNumber);
    }

    /**
     * Returns a new blank instance on each call.
     */
    public static UserBO empty() {
        return new UserBO();
    }

    /**
     * Android looks up this public static CREATOR field when unparcelling.
     */
    public static final Creator<UserBO> CREATOR = new Creator<UserBO>() {
        @Override
        public UserBO createFromParcel(Parcel source) {
            return new UserBO(source);
        }

        @Override
        public UserBO[] newArray(int size) {
            return new UserBO[size];
        }
    };
}
