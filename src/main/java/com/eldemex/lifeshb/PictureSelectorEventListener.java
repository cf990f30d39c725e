/*
 * Handles a Flutter request to pick or capture an image. It reads the selection type, OCR flag and
 * requestId from args, asks for camera and/or storage permission on the current FlutterBoost
 * activity, then opens the matching screen. Results of the PictureSelector path come back through
 * MainActivity.onActivityResult under REQUEST_CODE. Permission failures are reported here
 * directly, with the requestId. The enable flag turns away a new request while a permission
 * request is outstanding.
 */
package com.eldemex.lifeshb;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.pictureselector.PictureSelectType;
import com.fenretix.pictureselector.PictureSelector;
import com.fenretix.sdk.wecash.WecashOcrCameraActivity;
import com.fenretix.sdk.wecash.WecashPictureSelectActivity;
import com.fenretix.utils.extentions.MapX;
import com.idlefish.flutterboost.FlutterBoost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PictureSelectorEventListener implements EventCallback {

    /**
     * Channel for every reply about images, used here and by MainActivity.
     */
    public static final String KEY = "onSelectMediaImage";

    /**
     * Code MainActivity.onActivityResult matches to recognise selector results.
     */
    public static final int REQUEST_CODE = 234;

    /**
     * Cleared when a request starts and set again in all three permission callbacks, so it guards
     * only the permission phase; volatile makes those writes visible to later calls.
     */
    private volatile boolean enable = true;

    @Override
    public void onEvent(String name, Map<String, Object> args) {
        // A call during that phase is logged and dropped with no reply to Flutter.
        if (!enable) {
            Log.e("SHB", String.format("%s 上一次执行还未结束", KEY));
            return;
        }
        enable = false;
        int pictureSelectType = 0;
        int ocrFlag = 0;
        String requestId = "";
        if (args.containsKey("pictureSelectType")) {
            // Values must be boxed Integers: a missing key falls back to type 0, ocrFlag 0 or an
            // empty requestId, but a present null or Long value fails the cast.
            pictureSelectType = (int) args.get("pictureSelectType");
        }
        if (args.containsKey("ocrFlag")) {
            ocrFlag = (int) args.get("ocrFlag");
        }
        if (args.containsKey("requestId")) {
            requestId = (String) args.get("requestId");
        }
        final int finalPictureSelectType = pictureSelectType;
        final int finalOcrFlag = ocrFlag;
        final String finalRequestId = requestId;
        Activity activity = FlutterBoost.instance().currentActivity();
        // Type 2 needs storage only; every other type asks for camera and storage.
        List<String> permissionGroups = finalPictureSelectType == 2
                ? Collections.singletonList(PermissionGroup.storage())
                : Arrays.asList(android.Manifest.permission.CAMERA, PermissionGroup.storage());

        PermissionSettings.INSTANCE.requestPermission(activity
                , permissionGroups
                , () -> {
                            enable = true;
                            // With ocrFlag > 0, types 0 and 1 open the SDK's OCR screens, and any
                            // other type falls back to a plain photo pick. Without the flag, the
                            // type indexes PictureSelectType.values() directly and must lie in its
                            // range; for example, type 2 selects its third constant.
                            if (finalOcrFlag > 0) {
                                if (finalPictureSelectType == 0) {
                                    WecashPictureSelectActivity.toHere(activity, finalOcrFlag);
                                } else if (finalPictureSelectType == 1) {
                                    WecashOcrCameraActivity.toHere(activity, finalOcrFlag);
                                } else {
                                    PictureSelector
                                            .create(activity, REQUEST_CODE)
                                            .selectPicture(PictureSelectType.PHOTO, true);

                                }
                            } else {
                                PictureSelector
                                        .create(activity, REQUEST_CODE)
                                        .selectPicture(PictureSelectType.values()[finalPictureSelectType], true);
                            }
                        }, (permissions) -> {
                            enable = true;
                            FlutterBoost.instance().sendEventToFlutter(KEY
                                    , MapX.toMap(new Pair[]{
                                            new Pair("requestId", finalRequestId)
                                            , new Pair("errorMsg", String.format("拒绝%s功能可能使某些功能不能正常使用", gp2Name(permissions)))
                                            , new Pair("hasError", true)}));
                        }
                        , (permissions)
                                -> {
                            enable = true;
                            FlutterBoost.instance().sendEventToFlutter(KEY
                                    , MapX.toMap(new Pair[]{
                                            new Pair("requestId", finalRequestId)
                                            , new Pair("errorMsg", String.format("重新开启%s请前往权限设置页面", gp2Name(permissions)))
                                            , new Pair("hasError", true)}));
                        });
    }

    /**
     * Maps the storage and camera groups to display names and skips any others, joining them with
     * "、". For example, [STORAGE, CAMERA] gives two names with one separator, and an empty or
     * fully unmapped list gives empty text.
     */
    private StringBuilder gp2Name(List<PermissionGroup> permissions) {
        List<String> permission2Group = new ArrayList<>();
        for (Iterator<PermissionGroup> it = permissions.iterator(); it.hasNext(); ) {
            PermissionGroup x = it.next();
            String item = "";
            if (PermissionGroup.STORAGE == x) {
                item = "存储";
            } else if (PermissionGroup.CAMERA == x) {
                item = "相机";
            } else {
                continue;
            }
            permission2Group.add(item);
        }

        StringBuilder merge = new StringBuilder();
        for (int i = 0; i < permission2Group.size(); i++) {
            merge.append(permission2Group.get(i));
            if (i < permission2Group.size() - 1) {
                merge.append("、");
            }
        }
        return merge;
    }
}
