/*
 * Answers a Flutter location request over FlutterBoost events. onEvent takes the optional
 * requestId, and startFetchLocation asks for location permission, asking again on each plain
 * denial; once granted it starts Tencent location updates delivered on a shared background looper.
 * The first onLocationChanged that finds a current activity sends address fields or an error to
 * Flutter on the UI thread and removes the updates, so one request yields at most one answer.
 */
package com.eldemex.lifeshb;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.fenretix.permissions.PermissionSettings;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.property.Lazy;
import com.idlefish.flutterboost.FlutterBoost;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Answers the Flutter event KEY with a single location fix. It sends an error instead when
 * permission is permanently denied or no fix comes.
 */
public class LocationEventListener implements EventCallback, TencentLocationListener {
    public static final String KEY = "jumpTofeatchLocation";
    /**
     * One background HandlerThread, started on first use and shared by all instances, receives
     * location callbacks away from the main thread.
     */
    private static final Lazy<Looper> mLooperLazy = new Lazy<>(() -> {
        HandlerThread lt = new HandlerThread(":SHB_LOCATION_SERVICE", Process.THREAD_PRIORITY_BACKGROUND);
        lt.start();
        return lt.getLooper();
    });
    /**
     * Above S_V2 (API 32) only coarse location is requested; older releases request fine and
     * coarse together.
     */
    private final List<String> permissionList = Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 ? Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION) : Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    private TencentLocationManager mLocationManager;

    @Override
    public void onEvent(String key, Map<String, Object> arguments) {
        // The event key is ignored; a missing requestId becomes "", and a stored value must be a
        // String or the cast throws.
        startFetchLocation(arguments.containsKey("requestId") ? (String) arguments.get("requestId") : "");

    }

    private void startFetchLocation(String requestId) {
        Activity activity = FlutterBoost.instance().currentActivity();
        PermissionSettings.INSTANCE.requestPermission(activity, permissionList, () -> {
            // Privacy consent is set before the manager is first obtained; the manager is then
            // created once and reused.
            TencentLocationManager.setUserAgreePrivacy(true);
            if (null == mLocationManager)
                mLocationManager = TencentLocationManager.getInstance(activity);

            TencentLocationRequest request = TencentLocationRequest.create();
            request.setLocMode(10);
            request.setIndoorLocationMode(true);
            request.setGpsFirst(true);
            // Requests updates every 1000 ms with GPS preferred; because the listener removes
            // itself after its first answer, repeats arrive only while no activity is current.
            request.setInterval(1000);
            mLocationManager.requestLocationUpdates(request, this, mLooperLazy.getValue());
        }, deny -> {
            //继续申请权限
            startFetchLocation(requestId);
        }, neverAskAgainDeny -> {
            // Permanent denial ends the request with an error event that echoes requestId.
            FlutterBoost.instance().sendEventToFlutter(KEY, MapX.toMap(new Pair<>("requestId", requestId), new Pair<>("errorMsg", "请开启位置功能"), new Pair<>("hasError", true)));
        });
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // With no current activity the update is ignored and updates keep running until a later
        // one finds an activity.
        Activity activity = FlutterBoost.instance().currentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Error code 0 is a fix; any other code comes with an empty location.
                if (error != 0) {
                    FlutterBoost.instance().sendEventToFlutter(KEY, MapX.toMap(new Pair<>("errorMsg", "请开启位置功能"), new Pair<>("hasError", true)));
                    return;
                }
                Map<String, Object> arguments = MapX.toMap(
                        new Pair<>("hasError", false)
                        , new Pair<>("province", location.getProvince())
                        , new Pair<>("city", location.getCity())
                        , new Pair<>("district", location.getDistrict())
                        , new Pair<>("township", location.getTown())
                        , new Pair<>("street", location.getStreet())
                        , new Pair<>("streetNumber", location.getStreetNo())
                        , new Pair<>("building", location.getName())
                        , new Pair<>("address", location.getAddress())
                        , new Pair<>("longitude", location.getLongitude())
                        , new Pair<>("latitude", location.getLatitude())
                );
                FlutterBoost.instance().sendEventToFlutter(KEY, arguments);
            });
            // Runs on the location looper right after posting, for a location result and an error
            // alike, so the request ends after one event.
            mLocationManager.removeUpdates(this);
        }
    }
}
