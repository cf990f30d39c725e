/*
 * Chooses a directory for the app's files for each WbxStorageType and records the choice in a
 * private SharedPreferences file. getStorageParentFileCompat reuses the recorded path while it is
 * still usable. Otherwise it calls getExternalStorageParentFile, which uses the app-specific
 * external files directory when storage is mounted, the storage permission is granted and package
 * info loads. In any other case it falls back to the internal files directory. A single instance
 * comes from the nested Helper holder.
 */
package com.fenretix.sdk.wepay.kernel.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.property.Lazy;

import java.io.File;
import java.util.Collections;

class WbxStorageImpl implements WbxStorage {

    private static final String SP_NAME_WBX_PATH_CONFIG = "WBX_PATH_CONFIG";
    private static final String SP_KEY_WBX_EXTERNAL_STORAGE_PREFIX = "EXTERNAL_STORAGE_";

    private static final String INNER_STORAGE_PARENT_DIRECTORY = "/data";
    private static final String EXTERNAL_STORAGE_PARENT_DIRECTORY = "/storage";

    /**
     * Wraps opening the WBX_PATH_CONFIG preferences, which need the application context supplied
     * by WbxContext.
     */
    private final Lazy<SharedPreferences> mWbxStorageSPLazy;

    private WbxStorageImpl() {
        mWbxStorageSPLazy = new Lazy<>(() -> getContext().getSharedPreferences(SP_NAME_WBX_PATH_CONFIG, Context.MODE_PRIVATE));
    }

    private Context getContext() {
        return WbxContext.getInstance().getApplicationContext();
    }

    public static WbxStorage getInstance() {
        return WbxStorageImpl.Helper.getInstance();
    }

    @Override
    public File getInternalStorageParentFile(WbxStorageType envType) {
        return new File(getContext().getFilesDir(), envType.getEnv());
    }

    @Override
    public boolean isInternalStorageParentFile(File file) {
        // Pure path-prefix test against the internal files directory; the file need not exist.
        return file.getPath().startsWith(getContext().getFilesDir().getPath());
    }

    @Override
    public File getExternalStorageParentFile(WbxStorageType envType) {
        Context context = getContext();
        boolean permissionsAllowed = PermissionSettings.INSTANCE.checkPermission(context, Collections.singletonList(PermissionGroup.storage()));
        // When storage is not mounted, returns null without recording anything;
        // getStorageParentFileCompat then uses the internal directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }

        if (!permissionsAllowed) {
            //文件访问权限拒绝，使用内部文件
            return saveInnerStorage(envType);
        }
        PackageInfo packageInfo = null;
        // A failed lookup is only printed. packageInfo stays null and the code below falls back to
        // internal storage.
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            //包信息获取失败,使用内部文件
            return saveInnerStorage(envType);
        }
        File file = context.getExternalFilesDir(envType.getEnv());
        // The path is recorded before mkdirs, under the same EXTERNAL_STORAGE_ key that
        // saveInnerStorage uses. The key therefore holds whichever directory was chosen last.
        mWbxStorageSPLazy.getValue().edit().putString(SP_KEY_WBX_EXTERNAL_STORAGE_PREFIX + envType.getEnv(), file.getPath()).apply();
        file.mkdirs();

        return file;

    }

    private File saveInnerStorage(WbxStorageType envType) {
        File internalStorageParentFile = getInternalStorageParentFile(envType);
        // Records the internal path under the external key too. A later getStorageParentFileCompat
        // finds it through the /data prefix check when the files directory lies under /data.
        mWbxStorageSPLazy.getValue().edit().putString(SP_KEY_WBX_EXTERNAL_STORAGE_PREFIX + envType.getEnv(), internalStorageParentFile.getPath()).apply();
        return internalStorageParentFile;
    }

    @Override
    public void clear() {
        // Removes every recorded path, so the next getStorageParentFileCompat call chooses again.
        mWbxStorageSPLazy.getValue().edit().clear().apply();
    }

    @Override
    public File getStorageParentFileCompat(WbxStorageType envType) {
        Context context = getContext();
        boolean permissionsAllowed = PermissionSettings.INSTANCE.checkPermission(context, Collections.singletonList(PermissionGroup.storage()));
        String value = mWbxStorageSPLazy.getValue().getString(SP_KEY_WBX_EXTERNAL_STORAGE_PREFIX + envType.getEnv(), StringX.empty());
        if (!TextUtils.isEmpty(value)) {
            File file = new File(value);
            // Recorded paths under /data are reused without any check. Paths under /storage are
            // reused only while the permission is still granted and storage is mounted. Any other
            // path is chosen again below.
            if (file.getPath().startsWith(INNER_STORAGE_PARENT_DIRECTORY)) {
                return file;
            } else if (file.getPath().startsWith(EXTERNAL_STORAGE_PARENT_DIRECTORY)) {
                //检测权限是否过期
                if (permissionsAllowed && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    return file;
                }
            }

        }

        // Example: a recorded /storage path falls through once the permission is revoked. If
        // storage is mounted, getExternalStorageParentFile records the internal path and returns
        // it. If it is not mounted, null comes back, so the internal directory is returned without
        // being recorded.
        File file = getExternalStorageParentFile(envType);
        if (file == null) {
            return getInternalStorageParentFile(envType);
        } else {
            return file;
        }
    }

    /**
     * Holder class: INSTANCE is built when Helper is first initialized, which the JVM does once
     * under its class-initialization lock.
     */
    public static final class Helper {
        private static final WbxStorage INSTANCE = new WbxStorageImpl();

        private Helper() {}

        public static WbxStorage getInstance() {
            return INSTANCE;
        }
    }


}
