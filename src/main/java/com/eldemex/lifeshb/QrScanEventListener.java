/*
 * Handles a Flutter request to scan a code. It builds a ZxingConfig from boolean flags in args,
 * requests camera permission on the current FlutterBoost activity and, once granted, starts
 * CaptureActivity for a result. The scan result arrives in MainActivity.onActivityResult under
 * REQUEST_CODE and is sent to Flutter under KEY. Permission failures are sent from here, with the
 * requestId.
 */
package com.eldemex.lifeshb;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.fenretix.permissions.PermissionSettings;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.zxing.wrapper.android.CaptureActivity;
import com.fenretix.zxing.wrapper.bean.ZxingConfig;
import com.idlefish.flutterboost.FlutterBoost;

import java.util.Map;

public class QrScanEventListener implements EventCallback {

    public static final String KEY = "jumpToScanPageMethod";

    /**
     * Code MainActivity.onActivityResult matches to forward the scanned content.
     */
    public static final int REQUEST_CODE = 998;

    /**
     * Same guard as the picture listener: cleared on entry and set again by every permission
     * callback.
     */
    private volatile boolean enable = true;


    @Override
    public void onEvent(String name, Map<String, Object> args) {
        openScanCamera(args);
    }

    public void openScanCamera(Map<String, Object> args) {
        // A call made during a pending permission request gets no reply at all.
        if (!enable) {
            Log.e("SHB", String.format("%s 上一次执行还未结束", KEY));
            return;
        }
        enable = false;
        String requestId = "";
        if (args.containsKey("requestId")) {
            requestId = (String) args.get("requestId");
        }
        final String finalRequestId = requestId;

        // 未传入的选项均为 false
        ZxingConfig config = new ZxingConfig();
        // Each option is true only when its key is present and holds Boolean true; a non-Boolean
        // value throws ClassCastException, and a null value throws NullPointerException on
        // unboxing.
        config.setPlayBeep(args.containsKey("isPlayBeep") && (boolean) args.get("isPlayBeep"));
        config.setShake(args.containsKey("isShake") && (boolean) args.get("isShake"));
        config.setShowbottomLayout(args.containsKey("isShowbottomLayout") && (boolean) args.get("isShowbottomLayout"));
        config.setShowFlashLight(args.containsKey("isShowFlashLight") && (boolean) args.get("isShowFlashLight"));
        config.setShowAlbum(args.containsKey("isShowAlbum") && (boolean) args.get("isShowAlbum"));
        config.setDecodeBarCode(args.containsKey("isDecodeBarCode") && (boolean) args.get("isDecodeBarCode"));
        config.setFullScreenScan(args.containsKey("isFullScreenScan") && (boolean) args.get("isFullScreenScan"));
        final Activity activity = FlutterBoost.instance().currentActivity();
        PermissionSettings.INSTANCE.requestPermission(activity
                , Manifest.permission.CAMERA
                , () -> {
                            enable = true;
                            // The result goes to the FlutterBoost activity that starts the
                            // scanner, and MainActivity handles it when it is that activity.
                            activity.startActivityForResult(
                                    new Intent(activity, CaptureActivity.class)
                                            .putExtra("zxingConfig", config)
                                    , REQUEST_CODE);
                        }
                , (permissions) -> {
                                // Both failure callbacks send hasError with the requestId, which
                                // the scan result path in MainActivity does not include.
                                enable = true;
                                FlutterBoost.instance().sendEventToFlutter(KEY
                                        , MapX.toMap(new Pair[]{
                                                new Pair("requestId", finalRequestId)
                                                , new Pair("errorMsg", "拒绝相机功能可能使某些功能不能正常使用")
                                                , new Pair("hasError", true)}));
                        }, (permissions)
                                -> {
                                    enable = true;
                                    FlutterBoost.instance().sendEventToFlutter(KEY
                                            , MapX.toMap(new Pair[]{
                                                    new Pair("requestId", finalRequestId)
                                                    , new Pair("errorMsg", "重新开启相机请前往权限设置页面")
                                                    , new Pair("hasError", true)}));
                                });
    }
}
