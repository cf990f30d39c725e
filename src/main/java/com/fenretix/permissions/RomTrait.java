package com.fenretix.permissions;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 系统ROM特征判断
 */
public final class RomTrait {

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    private RomTrait() {
    }

    /**
     * MIUI sets its version name as a system property; any other ROM leaves it empty.
     */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME));
    }

    private static String getSystemProperty(String key) {
        try {
            // The hidden SystemProperties class is read by reflection; a failed lookup counts as
            // an empty value.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            return (String) m.invoke(systemPropertiesClass, key);
        } catch (Exception ignored) {
            return null;
        }
    }
}
