package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationListener (not
 * served by any registry here).
 */
public interface TencentLocationListener {
    /**
     * @param error 0 for a fix; otherwise why there is none (the location then holds nothing)
     */
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
