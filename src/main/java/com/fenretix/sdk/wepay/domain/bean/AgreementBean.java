/*
 * Holds one agreement entry as an immutable value that Android can pass between components through
 * a Parcel. Instances come from the annotated constructor, from a Parcel via CREATOR, or from the
 * copy methods, which hand a property map to CopyUtils and return null instead of throwing when
 * that fails. Equality rests on id alone.
 */
package com.fenretix.sdk.wepay.domain.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * 协议阅读
 */
public class AgreementBean implements Parcelable, Copy {
    /**
     * Each parameter's CopyField index is the same as the index on the field it sets, which pairs
     * the constructor arguments with the fields.
     */
    @CopyUniqueConstructor
    public AgreementBean(
            @CopyField(0) String id,
            @CopyField(1) String url,
            @CopyField(2) String title,
            @CopyField(3) String tips,
            @CopyField(4) boolean isConfirm,
            @CopyField(5) boolean isReadFully) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.tips = tips;
        this.confirm = isConfirm;
        this.readTheWhole = isReadFully;
    }

    @CopyField(0)
    private final String id;
    /**
     * URL地址
     */
    @CopyField(1)
    private final String url;
    /**
     * 标题
     */
    @CopyField(2)
    private final String title;
    @CopyField(3)
    private final String tips;
    /**
     * 是否已确认
     */
    @CopyField(4)
    private final boolean confirm;
    /**
     * 是否已阅读全文
     */
    @CopyField(5)
    private final boolean readTheWhole;

    /**
     * Reads values in exactly the order writeToParcel writes them. Changing the order on one side
     * but not the other would shift every later value.
     */
    public AgreementBean(Parcel in) {
        id = in.readString();
        url = in.readString();
        title = in.readString();
        tips = in.readString();
        confirm = in.readByte() != 0;
        readTheWhole = in.readByte() != 0;
    }

    public AgreementBean copy(AgreementBean obj) {
        try {
            // Turns the source into a property map and reuses copy(Map). A failure prints the
            // stack trace and yields null, so callers must check the result.
            return this.copy(CopyUtils.toProps(obj));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public AgreementBean copy(Map props) {
        try {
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
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(tips);
        // Each boolean goes out as one byte, 1 for true and 0 for false, and the read side turns
        // any nonzero byte into true.
        dest.writeByte((byte) (confirm ? 1 : 0));
        dest.writeByte((byte) (readTheWhole ? 1 : 0));
    }

    @Override
    public Object copy(Object src) {
        // The cast is outside any try, so a source of another type throws ClassCastException
        // instead of returning null.
        return this.copy((AgreementBean) src);
    }

    @Override
    public Object copy() {
        return copy(Collections.emptyMap());
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public boolean isReadTheWhole() {
        return readTheWhole;
    }

    public String getTips() {
        return tips;
    }

    @Override
    public boolean equals(Object o) {
        // Only id counts here. Two entries with the same id are equal even if their url, title,
        // tips or either flag differ.
        if (this == o) return true;
        if (!(o instanceof AgreementBean)) return false;
        AgreementBean that = (AgreementBean) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Leaves out url and tips.
        return "AgreementBean{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", confirm=" + confirm +
                ", readTheWhole=" + readTheWhole +
                '}';
    }

    public static final Creator<AgreementBean> CREATOR = new Creator<AgreementBean>() {
        @Override
        public AgreementBean createFromParcel(Parcel in) {
            return new AgreementBean(in);
        }

        @Override
        public AgreementBean[] newArray(int size) {
            return new AgreementBean[size];
        }
    };
}
