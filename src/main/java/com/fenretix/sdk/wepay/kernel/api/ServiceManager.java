/*
 * Static registry that maps each API interface class to its implementation, built lazily from one
 * supplier holding the three services. The public getters look up the map by interface class.
 */
package com.fenretix.sdk.wepay.kernel.api;

import com.fenretix.utils.property.Lazy;

import java.util.HashMap;
import java.util.Map;

public final class ServiceManager {
    private static final Lazy<Map<Class<?>, Object>> K_SERVICE_STORAGE_LAZY = new Lazy<>(() -> {
        final Map<Class<?>, Object> storage = new HashMap<>();
        storage.put(BizApiService.class, new BizApiServiceImpl());
        storage.put(StyleApiService.class, new StyleApiServiceImpl());
        storage.put(HideApiService.class, new HideApiServiceImpl());
        return storage;
    });

    public static BizApiService getBizApi() {
        return getService(BizApiService.class);
    }

    public static HideApiService getHideApi() {
        return getService(HideApiService.class);
    }

    /**
     * Returns null for any class not among the three keys; the unchecked cast holds because each
     * key maps to an instance of that interface.
     */
    private static <T> T getService(Class<T> tClass) {
        Object service = K_SERVICE_STORAGE_LAZY.getValue().get(tClass);
        if (service == null) {
            return null;
        }
        return (T) service;
    }

    public static StyleApiService getStyleApi() {
        return getService(StyleApiService.class);
    }
}
