package com.fenretix.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 权限授权检查
 */
public final class CheckPermissionCompat {

    private CheckPermissionCompat() {
    }

    /**
     * @return true when the permission is granted to this app
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
