package com.fenretix.sdk.wepay.kernel.storage;

import android.os.Environment;

/**
 * Storage folders the SDK keeps its files in, named as the system's standard directories.
 */
public enum WbxStorageType {
    DIRECTORY_DOCUMENTS(Environment.DIRECTORY_DOCUMENTS);

    private final String env;

    WbxStorageType(String env) {
        this.env = env;
    }

    /**
     * Folder name, used under the internal files dir and the external storage root.
     */
    public String getEnv() {
        return env;
    }
}
