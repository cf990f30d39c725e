/*
 * FlutterBoost delegate that opens screens for routes pushed from Flutter. Flutter page names go
 * to a FlutterBoostActivity on the cached engine. Three native names are handled: the O2O web
 * page, a QR scanner gated by the camera permission, and a picture selector gated by camera and/or
 * storage permissions. Each native branch reads its settings from the route arguments and starts
 * its screen from FlutterBoost's current activity, so results return there under the requested
 * code. The constructor's consumer runs on the first O2O route with that route's URL, after which
 * a static flag blocks further calls.
 */
package com.eldemex.lifeshb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.pictureselector.PictureSelectType;
import com.fenretix.pictureselector.PictureSelector;
import com.fenretix.sdk.wecash.WeCashSDK;
import com.fenretix.utils.function.Consumer;
import com.fenretix.zxing.wrapper.android.CaptureActivity;
import com.fenretix.zxing.wrapper.bean.ZxingConfig;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostDelegate;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FlutterBoostDelegateImpl implements FlutterBoostDelegate {

    /**
     * Supplied by App; it restores the saved environment and records the URL it receives.
     */
    private Consumer<String> init;

    public FlutterBoostDelegateImpl(Consumer<String> consumer) {
        this.init = consumer;
    }

    @Override
    public boolean popRoute(FlutterBoostRouteOptions options) {
        // False: FlutterBoost closes the container whose unique id the options carry.
        return false;
    }

    @Override
    public void pushFlutterRoute(FlutterBoostRouteOptions options) {
        Log.e("EP", "App#pushFlutterRoute, pageName = " + options.pageName());
        // destroyEngineWithActivity(false) keeps the shared engine alive after the page closes;
        // the result comes back to the current activity under options.requestCode().
        Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(FlutterBoostActivity.class)
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                .destroyEngineWithActivity(false)
                .uniqueId(options.uniqueId())
                .url(options.pageName())
                .urlParams(options.arguments())
                .build(FlutterBoost.instance().currentActivity());
        FlutterBoost.instance().currentActivity().startActivityForResult(intent, options.requestCode());
    }

    /**
     * Only STORAGE and CAMERA get labels; other groups are dropped. The labels are joined with
     * "、", so [CAMERA, STORAGE] gives "相机、存储" and an empty list gives "".
     */
    private StringBuilder gp2Name(List<PermissionGroup> groups) {
        List<String> gpNames = new ArrayList<>();
        for (PermissionGroup gp : groups) {
            if (PermissionGroup.STORAGE == gp) {
                gpNames.add("存储");
            } else if (PermissionGroup.CAMERA == gp) {
                gpNames.add("相机");
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gpNames.size(); i++) {
            sb.append(gpNames.get(i));
            if (i < gpNames.size() - 1) {
                sb.append("、");
            }
        }
        return sb;
    }

    /**
     * Static, so it is shared by every delegate instance for the life of the process.
     */
    private static boolean isInitCompleted = false;

    @Override
    public void pushNativeRoute(FlutterBoostRouteOptions options) {
        Log.e("SHB", "App#pushNativeRoute, pageName = " + options.pageName());
        Activity activity = FlutterBoost.instance().currentActivity();
        if ("O2OViewController".equals(options.pageName())) {
            // Expects a String "url" and a Map "account"; a missing account passes null to the
            // copy in toSerializable, which fails.
            HashMap<String, Object> hashMap = toSerializable(options.arguments());
            String activityUrl = (String) hashMap.get("url");
            HashMap<String, Object> account = toSerializable((Map<String, Object>) hashMap.get("account"));
            WeCashSDK.INSTANCE.setAccountInfo(new JSONObject(account));
            // Runs before openWecashPage so the environment and the compared URL are in place
            // before the web activity is created.
            if (!isInitCompleted) {
                init.accept(activityUrl);
                isInitCompleted = true;
            }
            WeCashSDK.INSTANCE.openWecashPage(activity, Uri.parse(activityUrl));
        } else if ("jumpToScanPageMethod".equals(options.pageName())) {
            HashMap<String, Object> hashMap = toSerializable(options.arguments());
            // Request code defaults to the one MainActivity answers scans under, and each flag to
            // false, when its key is absent. Present values must be Integer or Boolean, or the
            // cast throws.
            int requestCode = QrScanEventListener.REQUEST_CODE;
            if (hashMap.containsKey("requestCode")) {
                requestCode = (int) hashMap.get("requestCode");
            }
            // The lambda below needs an effectively final copy of the possibly reassigned code.
            final int finalRequestCode = requestCode;
            final ZxingConfig zxingConfig = new ZxingConfig();
            zxingConfig.setPlayBeep(hashMap.containsKey("isPlayBeep") && (boolean) hashMap.get("isPlayBeep"));
            zxingConfig.setShake(hashMap.containsKey("isShake") && (boolean) hashMap.get("isShake"));
            zxingConfig.setShowbottomLayout(hashMap.containsKey("isShowbottomLayout") && (boolean) hashMap.get("isShowbottomLayout"));
            zxingConfig.setShowFlashLight(hashMap.containsKey("isShowFlashLight") && (boolean) hashMap.get("isShowFlashLight"));
            zxingConfig.setShowAlbum(hashMap.containsKey("isShowAlbum") && (boolean) hashMap.get("isShowAlbum"));
            zxingConfig.setDecodeBarCode(hashMap.containsKey("isDecodeBarCode") && (boolean) hashMap.get("isDecodeBarCode"));
            zxingConfig.setFullScreenScan(hashMap.containsKey("isFullScreenScan") && (boolean) hashMap.get("isFullScreenScan"));
            // The first callback runs with the permission granted and starts the scanner with the
            // config as an extra; the other two only show different toasts.
            PermissionSettings.INSTANCE.requestPermission(activity, "android.permission.CAMERA", () -> {
                activity.startActivityForResult(new Intent(activity, CaptureActivity.class).putExtra("zxingConfig", zxingConfig), finalRequestCode);
            }, (gps) -> {
                Toast.makeText(activity, "拒绝相机功能可能使某些功能不能正常使用", Toast.LENGTH_LONG).show();
            }, (gps) -> {
                Toast.makeText(activity, "重新开启相机请前往权限设置页面", Toast.LENGTH_LONG).show();
            });
        } else if ("onSelectMediaImage".equals(options.pageName())) {
            HashMap<String, Object> hashMap = toSerializable(options.arguments());
            // Used as an index into PictureSelectType.values(), default 0; a value outside that
            // range throws when the grant callback runs.
            int pictureSelectType = 0;
            if (hashMap.containsKey("pictureSelectType")) {
                pictureSelectType = (int) hashMap.get("pictureSelectType");
            }
            int requestCode = PictureSelectorEventListener.REQUEST_CODE;
            if (hashMap.containsKey("requestCode")) {
                requestCode = (int) hashMap.get("requestCode");
            }
            int finalRequestCode = requestCode;
            final int finalPictureSelectType = pictureSelectType;
            final List<String> gps;
            // Type 2 requests storage only; every other type also requests the camera.
            if (finalPictureSelectType == 2) {
                gps = Collections.singletonList(PermissionGroup.storage());
            } else {
                gps = Arrays.asList("android.permission.CAMERA", PermissionGroup.storage());
            }
            PermissionSettings.INSTANCE.requestPermission(activity, gps, () -> {
                PictureSelector.create(activity, finalRequestCode).selectPicture(PictureSelectType.values()[finalPictureSelectType], true);
            }, (gps1) -> {
                // gp2Name fills the blank with the labels of the groups the callback received.
                Toast.makeText(activity, String.format("拒绝%s功能可能使某些功能不能正常使用", gp2Name(gps1)), Toast.LENGTH_LONG).show();
            }, (gps1) -> {
                Toast.makeText(activity, String.format("重新开启%s请前往权限设置页面", gp2Name(gps1)), Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Returns the same instance when it is already a HashMap, so a caller's changes reach the
     * original; any other map is copied.
     */
    private HashMap<String, Object> toSerializable(Map<String, Object> map) {
        return map instanceof HashMap ? (HashMap<String, Object>) map : new HashMap<>(map);
    }
}
