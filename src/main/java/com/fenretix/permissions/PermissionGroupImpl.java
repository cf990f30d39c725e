/*
 * Translates between Android runtime permission names and PermissionGroup values in both
 * directions, through one process-wide instance reached via the nested Helper holder or
 * getInstance. A static replacement implementation, once set with setPermissionGroup, takes over
 * both lookups; setting it back to null restores the built-in tables. In the built-in tables every
 * permission listed for a group by toPermissions maps back to that same group in
 * toPermissionGroup. Unknown input falls through to PermissionGroup.DEFAULT or an empty array.
 */
package com.fenretix.permissions;

import android.Manifest;

/**
 * Final class with a private constructor, so the only instance is the one created inside Helper.
 */
public final class PermissionGroupImpl implements IPermissionGroup {

    /**
     * Helper单例对象的内部类.
     */
    public static final class Helper {

        /** 内部持有PermissionGroupImpl对象的静态变量. */
        private static final PermissionGroupImpl INSTANCE = new PermissionGroupImpl();

        /**
         * Private so Helper stays a pure holder and is never instantiated.
         */
        private Helper() {
        }

        /**
         * func:获取Helper单例对象的INSTANCE
         *
         * @return PermissionGroupImpl对象
         */
        public static PermissionGroupImpl get() {
            // Helper's class initialisation builds INSTANCE on first access, which the JVM
            // performs once and thread-safely, so no locking is needed here.
            return INSTANCE;
        }
    }

    /** 第三方实现. */
    private static volatile IPermissionGroup mIPermissionGroup;

    /**
     * 构造函数私有化.
     */
    private PermissionGroupImpl() {
    }

    /**
     * Delegates to the holder, so the instance is created lazily on the first call from any
     * thread.
     */
    public static  PermissionGroupImpl getInstance() {
        return Helper.get();
    }

    /**
     * func:设置自定义实现，设置后权限与权限组的对应关系由该实现提供
     *
     * @param permissionGroup 自定义实现，为null时使用默认对应关系
     */
    public static synchronized void setPermissionGroup(final IPermissionGroup permissionGroup) {
        // The field is volatile, so a value stored here becomes visible to later lookups on other
        // threads without them taking this lock; passing null switches both lookups back to the
        // built-in tables.
        mIPermissionGroup = permissionGroup;
    }

    /**
     * Matches with equalsIgnoreCase, so "android.permission.camera" still yields CAMERA; a null
     * permission matches nothing because equalsIgnoreCase(null) is false, and it returns DEFAULT.
     */
    @Override
    public PermissionGroup toPermissionGroup(String permission) {
        // 若指定了第三方实现，则直接返回对应枚举对象
        if (null != mIPermissionGroup) {
            // The replacement's answer is returned as is, with no fallback to the tables below.
            return mIPermissionGroup.toPermissionGroup(permission);
        }

        // No permission appears under two groups, so the order of these branches does not change
        // the result.
        if (Manifest.permission.READ_CALENDAR.equalsIgnoreCase(permission)
                || Manifest.permission.WRITE_CALENDAR.equalsIgnoreCase(permission)) {
            return PermissionGroup.CALENDAR;
        } else if (Manifest.permission.CAMERA.equalsIgnoreCase(permission)) {
            return PermissionGroup.CAMERA;
        } else if (Manifest.permission.READ_CONTACTS.equalsIgnoreCase(permission)
                || Manifest.permission.WRITE_CONTACTS.equalsIgnoreCase(permission)
                || Manifest.permission.GET_ACCOUNTS.equalsIgnoreCase(permission)) {
            return PermissionGroup.CONTACTS;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permission)
                || Manifest.permission.ACCESS_COARSE_LOCATION.equalsIgnoreCase(permission)
                || Manifest.permission.ACCESS_BACKGROUND_LOCATION.equalsIgnoreCase(permission)) {
            return PermissionGroup.LOCATION;
        } else if (Manifest.permission.READ_CALL_LOG.equalsIgnoreCase(permission)
                || Manifest.permission.READ_PHONE_STATE.equalsIgnoreCase(permission)
                || Manifest.permission.CALL_PHONE.equalsIgnoreCase(permission)
                || Manifest.permission.WRITE_CALL_LOG.equalsIgnoreCase(permission)
                || Manifest.permission.USE_SIP.equalsIgnoreCase(permission)
                || Manifest.permission.PROCESS_OUTGOING_CALLS.equalsIgnoreCase(permission)
                || Manifest.permission.ADD_VOICEMAIL.equalsIgnoreCase(permission)
                || Manifest.permission.READ_PHONE_NUMBERS.equalsIgnoreCase(permission)) {
            return PermissionGroup.PHONE;
        } else if (Manifest.permission.BODY_SENSORS.equalsIgnoreCase(permission)) {
            return PermissionGroup.SENSOR;
        } else if (Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permission)) {
            return PermissionGroup.MICROPHONE;
        } else if (Manifest.permission.SEND_SMS.equalsIgnoreCase(permission)
                || Manifest.permission.READ_SMS.equalsIgnoreCase(permission)
                || Manifest.permission.RECEIVE_MMS.equalsIgnoreCase(permission)
                || Manifest.permission.RECEIVE_SMS.equalsIgnoreCase(permission)
                || Manifest.permission.RECEIVE_WAP_PUSH.equalsIgnoreCase(permission)) {
            return PermissionGroup.SMS;
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission)
                || Manifest.permission.READ_MEDIA_IMAGES.equalsIgnoreCase(permission)) {
            return PermissionGroup.STORAGE;
        }
        // Any permission not listed above, including custom ones, ends up here.
        return PermissionGroup.DEFAULT;
    }

    /**
     * Compares groups by reference, so a null group or DEFAULT reaches the empty array at the end.
     */
    @Override
    public String[] toPermissions(PermissionGroup permissionGroup) {
        // 若指定了第三方实现，则直接返回对应的权限清单
        if (null != mIPermissionGroup) {
            // As in toPermissionGroup, a set replacement fully overrides the lists below.
            return mIPermissionGroup.toPermissions(permissionGroup);
        }
        // 添加相同组别的权限项清单
        if (permissionGroup == PermissionGroup.CALENDAR) {
            // Each call builds a new array, so callers may modify the result without affecting
            // later calls.
            return new String[]{
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
            };
        } else if (permissionGroup == PermissionGroup.CAMERA) {
            return new String[]{
                    Manifest.permission.CAMERA
            };
        } else if (permissionGroup == PermissionGroup.CONTACTS) {
            return new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS
            };
        } else if (permissionGroup == PermissionGroup.LOCATION) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else if (permissionGroup == PermissionGroup.PHONE) {
            return new String[]{
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_CALL_LOG,
                    Manifest.permission.USE_SIP,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.ADD_VOICEMAIL,
                    Manifest.permission.READ_PHONE_NUMBERS
            };
        } else if (permissionGroup == PermissionGroup.SENSOR) {
            return new String[]{
                    Manifest.permission.BODY_SENSORS
            };
        } else if (permissionGroup == PermissionGroup.MICROPHONE) {
            return new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
        } else if (permissionGroup == PermissionGroup.SMS) {
            return new String[]{
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_MMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.RECEIVE_WAP_PUSH
            };
        } else if (permissionGroup == PermissionGroup.STORAGE) {
            // For example STORAGE yields three names, and each of them maps back to STORAGE in
            // toPermissionGroup.
            return new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        }
        // A zero-length array rather than null, so callers can iterate the result without a null
        // check.
        return new String[0];
    }

}
