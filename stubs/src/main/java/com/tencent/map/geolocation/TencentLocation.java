package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocation (not served
 * by any registry here): one location fix with its address.
 */
public interface TencentLocation {
    String getProvince();

    String getCity();

    String getDistrict();

    String getTown();

    String getStreet();

    String getStreetNo();

    String getName();

    String getAddress();

    double getLatitude();

    double getLongitude();
}
