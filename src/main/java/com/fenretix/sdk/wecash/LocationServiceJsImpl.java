/*
 * Location bridge for page script. startFetchLocation requests the location permissions and
 * reports the permission outcome through the base-class callbacks; on success it asks the location
 * manager for one fresh fix. The fix, or an error, goes to the page as a JSON object passed to
 * onLocationCallbackResult on the UI thread. The allow flag blocks overlapping requests until a
 * permission callback fires. The manager is created on the first request that passes the
 * permission check and is detached in onDestroy.
 */
package com.fenretix.sdk.wecash;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.wecash.network.ApiService;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.property.Lazy;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 定位服务
 */
@SuppressWarnings("unused")
final class LocationServiceJsImpl extends BaseWebJsInterface implements TencentLocationListener {
    /**
     * One background handler thread is started on first use and shared by all instances; location
     * requests are made on its looper.
     */
    private static final Lazy<Looper> mLooperLazy = new Lazy<>(() -> {
        HandlerThread handlerThread = new HandlerThread(":WECASH_LOCATION_SERVICE", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        return handlerThread.getLooper();
    });
    private final List<String> permissionList = Arrays.asList(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    );

    private TencentLocationManager mLocationManager;

    /**
     * The error payload keeps the same longitude and latitude keys as a success, with empty
     * strings when no location is given, so the page sees one shape; without a WebView the error
     * is dropped.
     */
    private void errorCallbackLocation(Location location, String error) {
        WebView webView = getWebView();
        if(webView == null) return;

        Map<?, ?> params = MapX.toMap(new Pair[]{
            new Pair<>("hasError", true),
            new Pair<>("cause", error),
            new Pair<>("longitude", location != null ? location.getLongitude() : ""),
            new Pair<>("latitude", location != null ? location.getLatitude() : "")
        });
        JSONObject jsonObject = new JSONObject(params);

        String script = String.format(Locale.CHINA, "javascript:onLocationCallbackResult(%s)", jsonObject);
        AndroidX.runOnUiThread(() -> webView.loadUrl(script));
    }

    private void locationRequestLocationUpdates() {
        final Activity activity = getActivity();

        if(activity == null) return;

        // On API levels above S_V2 (33 and up), coarse location alone is enough, so an
        // approximate-only grant still fetches; older levels need both permissions, and any
        // missing one returns silently.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        } else {
            for(String permission : permissionList) {
                if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) return;
            }
        }

        TencentLocationManager.setUserAgreePrivacy(true);
        // Created once and reused for later requests and for removeUpdates in onDestroy.
        if(mLocationManager == null) mLocationManager = TencentLocationManager.getInstance(activity);

        // Any nonzero return is treated as failure: the page gets hasError true with cause
        // "location request failed" and empty coordinates.
        if(mLocationManager.requestSingleFreshLocation(null, this, mLooperLazy.getValue()) != 0) errorCallbackLocation(null, "location request failed");
    }

    @Override
    public String interfaceName() {
        return "androidWecashLocationService";
    }

    @Override
    public String interfaceThumbName() {
        return "ANLocation";
    }

    @Override
    public void onDestroy(@NonNull WeCashWebActivity host, @NonNull WebView webView) {
        super.onDestroy(host, webView);
        // The base class clears its references first, then this listener is detached from the
        // manager if one was ever created.
        if(mLocationManager != null) mLocationManager.removeUpdates(this);
    }

    @Override
    public void onInitJavaScriptInterface(@NonNull WeCashWebActivity host, ApiService apiService) {
        super.onInitJavaScriptInterface(host, apiService);
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        // A nonzero error code sends the library's reason string with empty coordinates instead of
        // the address fields.
        if(error != 0) {
            errorCallbackLocation(null, reason);
            return;
        }
        // The success payload holds hasError false, the administrative address parts, the place
        // name as building, the full address and the coordinates.
        Map<?, ?> params = MapX.toMap(new Pair[]{
            new Pair<>("hasError", false),
            new Pair<>("province", tencentLocation.getProvince()),
            new Pair<>("city", tencentLocation.getCity()),
            new Pair<>("district", tencentLocation.getDistrict()),
            new Pair<>("township", tencentLocation.getTown()),
            new Pair<>("street", tencentLocation.getStreet()),
            new Pair<>("streetNumber", tencentLocation.getStreetNo()),
            new Pair<>("building", tencentLocation.getName()),
            new Pair<>("address", tencentLocation.getAddress()),
            new Pair<>("longitude", tencentLocation.getLongitude()),
            new Pair<>("latitude", tencentLocation.getLatitude())
        });
        JSONObject jsonObject = new JSONObject(params);

        WebView webView = getWebView();
        String script = String.format(Locale.CHINA, "javascript:onLocationCallbackResult(%s)", jsonObject);
        // Posted to the UI thread because the request was made on the background looper.
        AndroidX.runOnUiThread(() -> webView.loadUrl(script));
    }

    @Override
    public void onPageBackground(@NonNull WeCashWebActivity host, @NonNull WebView webView) {

    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }

    /**
     * Guard for startFetchLocation: cleared when a request starts and set back in each of the
     * three permission callbacks, so a second call made before any outcome is ignored.
     */
    public boolean allow = true;

    /**
     * 开始获取定位
     *
     * @param requestCode 请求码
     */
    @JavascriptInterface
    public void startFetchLocation(int requestCode) {
        if(!allow) return;
        allow = false;

        // The request code is echoed back only in the permission callback payload; the location
        // result itself does not carry it.
        PermissionSettings.INSTANCE
            .requestPermission(
                getActivity(),
                permissionList,
                () -> {
                    allow = true;
                    // The location request is issued before the grant callback is sent, but its
                    // result comes later and separately through onLocationChanged.
                    locationRequestLocationUpdates();
                    onPermissionRequestGrantCallback(getWebView(), requestCode, permissionList);
                },
                (list) -> {
                    allow = true;
                    onPermissionRequestDeniedCallback(getWebView(), requestCode, permissionList);
                },
                (list) -> {
                    allow = true;
                    // Third outcome: on API 33 and up it still tries to fetch and reports GRANT,
                    // because coarse access can be enough there and locationRequestLocationUpdates
                    // rechecks it; older levels report NEVER.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                        locationRequestLocationUpdates();
                        onPermissionRequestGrantCallback(getWebView(), requestCode, permissionList);
                    } else {
                        onPermissionRequestNeverCallback(getWebView(), requestCode, permissionList);
                    }
                }
            );
    }
}
