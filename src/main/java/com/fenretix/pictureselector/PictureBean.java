package com.fenretix.pictureselector;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The selected picture, returned under "picture_result". A cropped picture is a file at {@link #getPath()}; an
 * uncropped one is read from {@link #getUri()} (its path is known only for a photo taken with the camera).
 */
public class PictureBean implements Parcelable {

    private final boolean cut;
    private final String path;
    private final Uri uri;

    public PictureBean(boolean cut, String path, Uri uri) {
        this.cut = cut;
        this.path = path;
        this.uri = uri;
    }

    protected PictureBean(Parcel in) {
        cut = in.readByte() != 0;
        path = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public boolean isCut() {
        return cut;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (cut ? 1 : 0));
        dest.writeString(path);
        dest.writeParcelable(uri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PictureBean> CREATOR = new Creator<PictureBean>() {
        @Override
        public PictureBean createFromParcel(Parcel in) {
            return new PictureBean(in);
        }

        @Override
        public PictureBean[] newArray(int size) {
            return new PictureBean[size];
        }
    };
}
