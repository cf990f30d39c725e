/*
 * Adds window styling and a storage-permission gate on top of the liveness base activity. onCreate
 * runs the base setup first, returns early if the activity is already finishing, then applies
 * portrait orientation and a transparent light status bar. It then checks storage permission
 * through PermissionSettings, calling onCheckPermissionFailure and finishing when it is missing.
 */
package com.fenretix.sensetime260;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;

public abstract class BaseSensetimeDecorationActivity extends BaseSensetimeActivity {

    /**
     * Returns true only if every listed permission is granted; below API 23 it returns true
     * without checking, and an empty list also yields true.
     */
    public boolean checkPermission(String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        boolean isGranted = true;
        for (String permission : permissions) {
            int perm = checkSelfPermission(permission);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
        }
        return isGranted;
    }

    public abstract void onCheckPermissionFailure();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing, no styling or permission check is done.
        if (isFinishing()) {
            return;
        }

        onTopNavigationAdapter();

        boolean hasPermission = PermissionSettings.INSTANCE.checkPermission(BaseSensetimeDecorationActivity.this,
                PermissionGroup.storage());
        if (!hasPermission) {
            Log.e("Permission", "权限不足");
            onCheckPermissionFailure();
            finish();
        }
    }

    public void onTopNavigationAdapter() {
        int version = Build.VERSION.SDK_INT;
        // Portrait is requested on every version except API 26 and 27.
        if (version != Build.VERSION_CODES.O && version != Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setFitsSystemWindows(true);
        // Below API 23 the layout is fullscreen and stable; from 23 on, the light status bar flag
        // requests dark icons over the transparent bar, with a fullscreen layout.
        getWindow().getDecorView().setSystemUiVisibility(
                (version < Build.VERSION_CODES.M) ?
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE :
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
