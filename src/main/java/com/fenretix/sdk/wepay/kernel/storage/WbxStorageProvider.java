/*
 * Static entry point returning the shared WbxStorage instance held by WbxStorageImpl.
 */
package com.fenretix.sdk.wepay.kernel.storage;

public final class WbxStorageProvider {

    public static WbxStorage getStorage() {
        return WbxStorageImpl.getInstance();
    }
}
