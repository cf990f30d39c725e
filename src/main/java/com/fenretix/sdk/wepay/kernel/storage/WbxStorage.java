/*
 * Resolves per-environment storage directories, internal or external, keyed by WbxStorageType, and
 * offers a clear operation.
 */
package com.fenretix.sdk.wepay.kernel.storage;

import java.io.File;

public interface WbxStorage {

    File getInternalStorageParentFile(WbxStorageType envType);

    boolean isInternalStorageParentFile(File file);

    File getExternalStorageParentFile(WbxStorageType envType);

    void clear();

    File getStorageParentFileCompat(WbxStorageType envType);

}
