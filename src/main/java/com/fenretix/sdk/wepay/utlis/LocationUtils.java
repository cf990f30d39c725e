/*
 * Reads device location on Android. It checks the runtime permission first, then prefers the most
 * precise cached fix. If no fix is cached, it registers one listener with every enabled provider
 * on the UI thread. It then polls that listener on otherHandler until a fix arrives or a time
 * limit passes, and posts the result or null to uiHandler.
 */
package com.fenretix.sdk.wepay.utlis;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.fenretix.permissions.CheckPermissionCompat;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.function.Consumer;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * 定位
 */
public class LocationUtils {

    /**
     * 检查位置权限
     */
    public static boolean checkLocationPermission(Context context) {
        String requestPermission;
        // API 33 and above needs only coarse location, API 23 to 32 needs fine location, and below
        // 23 permissions are granted at install, so the check always passes.
        if (Build.VERSION.SDK_INT > 32) {
            requestPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            return true;
        }
        return CheckPermissionCompat.checkSelfPermission(
                context, requestPermission);
    }

    /**
     * 异步获取最后已知位置
     *
     * @param context      上下文
     * @param otherHandler 其他线程的handler
     * @param uiHandler    主线程handler
     * @param wTime        执行异步时，最大等待时间(单位毫秒)
     * @param locConsumer  结果回调
     */
    public static void fetchLastKnownLocationByAsync(
            Context context,
            Handler otherHandler,
            Handler uiHandler,
            long wTime,
            Consumer<Location> locConsumer
    ) {
        // The early results here and below go to locConsumer on the calling thread, not through
        // uiHandler.
        if (!checkLocationPermission(context)) {
            locConsumer.accept(null);
            return;
        }
        Location location = getLastKnownLocation(context);
        if (location != null) {
            locConsumer.accept(location);
            return;
        }

        // Providers are registered on the UI thread. Polling and collection run on otherHandler,
        // and the result is delivered on uiHandler.
        AndroidX.runOnUiThread(() -> {
            long wt = wTime;
            // A zero or negative wait becomes 50 ms. The polling limit is then 50 / 0.95 = 52 ms.
            if (wt <= 0) {
                wt = 50;
            }

            // 计算请求最大超时时间
            long waitTime = (long) (wt / 0.95);

            LocationManager locationManager = getService(context);

            // Every enabled provider registers the same listener, which is polled and removed below.
            LocationCallback locationCallback = null;

            // 依次针对GPS定位、网络定位、被动定位三种方式进行定位
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationCallback = new LocationCallback();
                // waitTime is passed as the minimum interval between updates. A minimum distance
                // of 0 accepts every movement.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        waitTime,
                        0,
                        locationCallback
                );
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (locationCallback == null) {
                    locationCallback = new LocationCallback();
                }
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        waitTime,
                        0,
                        locationCallback
                );
            }
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                if (locationCallback == null) {
                    locationCallback = new LocationCallback();
                }
                locationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        waitTime,
                        0,
                        locationCallback
                );
            }
            // No provider is enabled, so there is nothing to wait for and null is delivered at
            // once.
            if (locationCallback == null) {
                uiHandler.post(() -> locConsumer.accept(null));
                return;
            }

            // A final copy is needed because the lambda below captures it.
            LocationCallback localLocationCallback = locationCallback;

            FutureTask<Location> task = new FutureTask<>(
                    () -> {
                        // Checks the callback again and again until a fix arrives or waitTime ms
                        // pass, then returns the fix or null.
                        long startTime = System.currentTimeMillis();
                        Location location1;
                        while (true) {
                            location1 = localLocationCallback.getLocation();
                            boolean findLocation = location1 != null;
                            if (findLocation
                                    || System.currentTimeMillis() - startTime >= waitTime
                            ) {
                                break;
                            }
                        }
                        // One removeUpdates call unregisters every provider, because all of them
                        // share this listener.
                        locationManager.removeUpdates(localLocationCallback);
                        return location1;
                    }
            );
            // The task is posted before the collecting runnable. The collecting runnable waits on
            // otherHandler in get() for up to timeout ms, leaving the UI thread free.
            otherHandler.post(task);

            // The collector waits wt, which is slightly shorter than the polling limit (1000 ms
            // against 1052 ms). It runs after the task on the same handler.
            long timeout = wt;

            otherHandler.post(
                    () -> {
                        try {
                            // Any failure, including TimeoutException after timeout ms, cancels
                            // the task and delivers null instead.
                            Location result = task.get(timeout, TimeUnit.MILLISECONDS);
                            uiHandler.post(() -> locConsumer.accept(result));
                        } catch (Exception e) {
                            e.printStackTrace();
                            task.cancel(true);
                            uiHandler.post(() -> locConsumer.accept(null));
                        }
                    }
            );
        });
    }

    /**
     * 获取已知的位置
     *
     * @param context 上下文
     * @return 位置
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = getService(context);

        // Only enabled providers are listed. Each one's cached fix is compared below.
        List<String> providers = locationManager.getProviders(true);

        Location location = null;

        if (!checkLocationPermission(context)) {
            return null;
        }

        // 取精度值最小(即最精准)的位置
        for (String provider : providers) {

            Location l = locationManager.getLastKnownLocation(provider);

            if (l == null) {
                continue;
            }

            // A smaller accuracy value means a smaller error radius. For example, a 20 m fix
            // replaces a 50 m one, and on a tie the earlier provider's fix is kept.
            if (location == null || l.getAccuracy() < location.getAccuracy()) {

                l.getLatitude();
                l.getLongitude();

                location = l;
            }

        }

        return location;

    }

    public static LocationManager getService(Context context) {
        return ((LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
    }

    public static final class LocationCallback implements LocationListener {
        /**
         * Volatile because onLocationChanged writes it on the UI thread, where the updates were
         * requested, while the polling task reads it on otherHandler's thread.
         */
        private volatile Location mLocation;

        /**
         * Instances are created only inside LocationUtils.
         */
        private LocationCallback() {
        }

        public Location getLocation() {
            return mLocation;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Null updates are ignored. The field keeps the latest fix from whichever provider
            // reported last.
            if (location != null) {
                mLocation = location;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Immutable latitude and longitude pair that can be serialized.
     */
    public static final class LocationRecord implements Serializable {
        private final double latitude;

        private final double longitude;

        public LocationRecord(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
