/*
 * Lists Android permission groups, each holding a group name string plus a denied message and a
 * never message for use when no custom text exists. Mapping between a group and its concrete
 * permissions is handed to the PermissionGroupImpl singleton through toEnum and toPermissionEnums.
 * The static helpers choose a storage permission from the SDK level. Instances are parceled by
 * ordinal, so the order of constants must match on the writing and reading side.
 */
package com.fenretix.permissions;

import android.Manifest;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

/***
 * Description : 系统权限组枚举
 */
public enum PermissionGroup implements Parcelable {

    /**
     * 系统权限默认枚举
     * */
    DEFAULT("", "权限被拒绝,被禁止功能将无法使用", "权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 日历
     * */
    CALENDAR("android.permission-group.CALENDAR", "日历权限被拒绝,被禁止功能将无法使用", "日历权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 相机
     * 使用相机
     * */
    CAMERA("android.permission-group.CAMERA", "相机权限被拒绝,被禁止功能将无法使用", "相机权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 通讯录
     * 读取联系人资料
     * 获取本机号码
     * 修改联系人资料
     * */
    CONTACTS("android.permission-group.CONTACTS", "通讯录权限被拒绝,被禁止功能将无法使用", "通讯录权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 定位
     * */
    LOCATION("android.permission-group.LOCATION", "位置权限被拒绝,被禁止功能将无法使用", "位置权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 电话
     * */
    PHONE("android.permission-group.PHONE", "电话权限被拒绝,被禁止功能将无法使用", "电话权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 传感器
     * */
    SENSOR("android.permission-group.SENSORS", "传感器权限被拒绝,被禁止功能将无法使用", "传感器权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 麦克风
     * 录制声音
     * */
    MICROPHONE("android.permission-group.MICROPHONE", "麦克风权限被拒绝,被禁止功能将无法使用", "麦克风权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 短信
     * 接收，发送，读取短信或彩信
     * */
    SMS("android.permission-group.SMS", "短信权限被拒绝,被禁止功能将无法使用", "短信权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * 存储
     * 读取手机上的文件
     * 写，删除SD卡中的内容
     * */
    STORAGE("android.permission-group.STORAGE", "存储权限被拒绝,被禁止功能将无法使用", "存储权限被拒绝,被禁止功能将无法使用,请去设置中开启该权限"),

    /**
     * Ends the constant list; adding a constant just above keeps existing ordinals, while
     * inserting one earlier shifts every later ordinal written by writeToParcel.
     */
    ;

    private final String fullName;//权限组枚举全名

    /**
     * Message for a plain refusal.
     */
    private final String denied;//权限被拒

    /**
     * Message for a deny-and-don't-ask refusal; it also asks the user to enable the permission in
     * settings.
     */
    private final String never;//权限被禁

    PermissionGroup(String fullName, String denied, String never) {
        this.fullName = fullName;
        this.denied = denied;
        this.never = never;
    }

    /**
     * 版本29之前均可使用外部存储；
     * 版本29时取决于{@code Environment.isExternalStorageLegacy()}；
     * 版本29之后不可使用
     * */
    public static boolean isAllowUseExternalStorage() {
        // Examples: SDK 28 gives true, SDK 29 follows the legacy-storage flag, SDK 30 or higher
        // gives false.
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.Q) {
            return true;
        } else if (sdkInt == Build.VERSION_CODES.Q) {
            return Environment.isExternalStorageLegacy();//等效于：是否声明RequestLegacyExternalStorage=TRUE
        }
        return false;
    }

    /**
     * Traced cases: SDK 33+ always returns READ_MEDIA_IMAGES; SDK 28 or legacy SDK 29 returns
     * WRITE_EXTERNAL_STORAGE; non-legacy SDK 29 or SDK 30 to 32 returns READ_EXTERNAL_STORAGE.
     */
    public static String storage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return isAllowUseExternalStorage() ?
                Manifest.permission.WRITE_EXTERNAL_STORAGE :
                Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Lookup by name is left entirely to the singleton.
     */
    public static PermissionGroup toEnum(final String eInner) {
        return PermissionGroupImpl.getInstance().toPermissionGroup(eInner);
    }

    public String getDenied() {
        return denied;
    }

    public String getNever() {
        return never;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * @return 基础权限全名数组
     */
    public String[] toPermissionEnums() {
        // The permission array comes from the singleton, not from fields of this constant.
        return PermissionGroupImpl.getInstance().toPermissions(this);
    }

    /**************************************************************************************************************************************************************************
     *
     * Description   :  Parcelable
     *
     *************************************************************************************************************************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written; the field values come back from the constant itself.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<PermissionGroup> CREATOR = new Creator<PermissionGroup>() {
        @Override
        public PermissionGroup createFromParcel(Parcel source) {
            // The int read indexes values(), so a value outside 0 to 9 throws
            // ArrayIndexOutOfBoundsException.
            return PermissionGroup.values()[source.readInt()];
        }

        @Override
        public PermissionGroup[] newArray(int size) {
            return new PermissionGroup[size];
        }
    };
}
