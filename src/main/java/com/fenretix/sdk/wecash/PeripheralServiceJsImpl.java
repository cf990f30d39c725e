/*
 * Bridges a WebView page to the camera, the QR scanner, the OCR camera and the gallery, then
 * uploads the chosen image and reports back to the page. Each JavaScript entry point asks
 * PermissionSettings for camera and storage (or storage only), then starts a page with a request
 * code. onActivityResult picks the result up again by that same code: it either hands the scanned
 * text to onScanCameraCallbackResult or resolves an image file for postUploadImage.
 * postUploadImage compresses the file on one static HandlerThread, waits for it on the other,
 * uploads the bytes and calls onSelectPictureCallbackResultOfUri with JSON escaped by
 * toJsStringLiteral. The entry points also write the static flag
 * ImageUtil.ENABLE_XIAOMI_LOW_VERSION_ROTATE90, which stays set for later compressions.
 */
package com.fenretix.sdk.wecash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.pictureselector.PictureBean;
import com.fenretix.pictureselector.PictureSelectType;
import com.fenretix.pictureselector.PictureSelector;
import com.fenretix.sdk.loading.LoadingTip;
import com.fenretix.sdk.utils.FileUtils;
import com.fenretix.sdk.utils.ImageUtil;
import com.fenretix.sdk.utils.ToastUtils;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.fenretix.volley.oio.DataPart;
import com.fenretix.zxing.wrapper.android.CaptureActivity;
import com.fenretix.zxing.wrapper.bean.ZxingConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外设服务：相机(摄像头)、相册
 */
final class PeripheralServiceJsImpl extends BaseWebJsInterface {

    /**
     * 图片压缩子线程
     */
    private static final HandlerThread COMPRESS_THREAD_LOADER;
    /**
     * Compression runs on the tasks thread while the loader thread blocks waiting for it; on a
     * single looper the wait would hold the thread that must run the task, so every upload would
     * hit the timeout.
     */
    private static final HandlerThread COMPRESS_THREAD_TASKS;

    static {
        // Both threads start once, when the class loads, at background priority; the shown code
        // never quits them, so they serve every instance.
        COMPRESS_THREAD_LOADER = new HandlerThread(":COMPRESS_THREAD_LOADER", Process.THREAD_PRIORITY_BACKGROUND);
        COMPRESS_THREAD_LOADER.start();
        COMPRESS_THREAD_TASKS = new HandlerThread(":COMPRESS_THREAD_TASKS", Process.THREAD_PRIORITY_BACKGROUND);
        COMPRESS_THREAD_TASKS.start();
    }

    /**
     * Every PictureSelector launch uses this code, including the album branch of
     * selectPictureByOCR, so those results all reach the SELECT_REQUEST_CODE case.
     */
    private static final int SELECT_REQUEST_CODE = 2858;

    public PeripheralServiceJsImpl() {}

    @Override
    public String interfaceName() {
        return "androidWecashPeripheralService";
    }

    @Override
    public String interfaceThumbName() {
        return "ANPeripheral";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(@NonNull WeCashWebActivity activity, @NonNull WebView webView, int requestCode, int resultCode, @Nullable Intent data) {
        // Only the scan, the picker and the OCR pages (1-3) are this bridge's; other results
        // (child pages, payment) belong to the other bridges.
        if (requestCode != 995 && requestCode != SELECT_REQUEST_CODE && (requestCode < 1 || requestCode > 3)) {
            return;
        }
        // A result other than OK is reported through onSelectPictureCallbackResultOfUri,
        // including a cancelled scan.
        if (resultCode != Activity.RESULT_OK) {
            // LinkedHashMap keeps insertion order, so the JSON reaches the page as hasError,
            // errorCode, errorMsg.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("hasError", true);
            map.put("errorCode", ErrorType.ME00001.name());
            map.put("errorMsg", "已取消");
            // The JSON is escaped so that it can sit inside the single quotes of the javascript:
            // URL without ending the string.
            getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSelectPictureCallbackResultOfUri('%s')", toJsStringLiteral(new JSONObject(map))));
            return;
        }

        // An OK result with no Intent is reported the same way as a missing file in
        // postUploadImage, ME00404.
        if (data == null) {
            // 无图片
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("hasError", true);
            map.put("errorCode", ErrorType.ME00404.name());
            map.put("errorMsg", "照片未获取成功请重新拍照");
            getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSelectPictureCallbackResultOfUri('%s')", toJsStringLiteral(new JSONObject(map))));
            return;
        }

        switch (requestCode) {

            case 995:
                // 使用zxing二维码识别页面
                String codedContent = data.getStringExtra("codedContent");
                // 转义后放入JS单引号字符串
                String escapedContent = codedContent == null ? null : codedContent.replace("\\", "\\\\")
                        .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                // If the extra is missing, escapedContent is null and String.format writes the
                // text null, so the page receives the string 'null'.
                webView.loadUrl(String.format(Locale.CHINA, "javascript:onScanCameraCallbackResult('%s')", escapedContent));
                break;

            case SELECT_REQUEST_CODE:
                // 图片选择器选择照片（拍照、相册）
                PictureBean result = data.getParcelableExtra("picture_result");
                // This return and the two below only show a toast; no callback reaches the page
                // for these cases.
                if (result == null) {
                    ToastUtils.showToast(activity, R.string.wbx_sdk_unable_fetch_gallery_content);
                    return;
                }
                String abPath;
                // A cropped result carries a file path directly, while an uncropped one carries a
                // content Uri that ImageUtil.getPath turns into a path.
                if (result.isCut()) {
                    if (TextUtils.isEmpty(result.getPath())) {
                        ToastUtils.showToast(activity, R.string.wbx_sdk_unable_fetch_gallery_content_path);
                        return;
                    }
                    abPath = result.getPath();
                } else {
                    if (result.getUri() == null) {
                        ToastUtils.showToast(activity, R.string.wbx_sdk_unable_fetch_gallery_content_uri);
                        return;
                    }
                    abPath = ImageUtil.getPath(activity, result.getUri());
                }
                // An empty path becomes a null file, which postUploadImage reports to the page as
                // ME00404.
                File file = !TextUtils.isEmpty(abPath) ? new File(abPath) : null;
                postUploadImage(file);
                break;

            default:
                // OCR选图：人像面、国徽面、银行卡号
                if (1 == requestCode || 2 == requestCode || 3 == requestCode) {
                    // Each of the three request codes reads its own extra: 1 the portrait face, 2
                    // the national emblem, 3 the bank card number. The JS caller must pass one of
                    // these codes, because onActivityResult ignores any other.
                    String path = 1 == requestCode ? data.getStringExtra("KEY_OCR_PORTRAIT_FACE_PATH")
                            : (2 == requestCode ? data.getStringExtra("KEY_OCR_NATIONAL_EMBLEM_PATH")
                            : data.getStringExtra("KEY_OCR_BANK_CARD_NUMBER_PATH"));
                    file = new File(path);
                    postUploadImage(file);
                }
                break;
        }
    }

    @JavascriptInterface
    public void openScanCamera(final int callbackId, String json) {
        openScanCamera(callbackId, json, false);
    }

    /**
     * @param xiaomiLowRotate90 是否开启小米低版本90度旋转
     */
    @JavascriptInterface
    public void openScanCamera(final int callbackId, String json, boolean xiaomiLowRotate90) {
        // Because the flag is static, it stays in force for every later compression until another
        // entry point overwrites it.
        ImageUtil.ENABLE_XIAOMI_LOW_VERSION_ROTATE90 = xiaomiLowRotate90;
        openScanCamera(getActivity(), callbackId, 995, json);
    }

    public void openScanCamera(final Activity activity, final int callbackId, int openScanCameraRequestCode, String json) {
        // The argument must parse as a JSON object. Each flag missing from it is false, so
        // {"isShowAlbum":true} turns on only the album button.
        JsonObject peripherals = new JsonParser().parse(json).getAsJsonObject();
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(peripherals.has("isPlayBeep") ? peripherals.get("isPlayBeep").getAsBoolean() : false);
        config.setShake(peripherals.has("isShake") ? peripherals.get("isShake").getAsBoolean() : false);
        config.setShowbottomLayout(peripherals.has("isShowbottomLayout") ? peripherals.get("isShowbottomLayout").getAsBoolean() : false);
        config.setShowFlashLight(peripherals.has("isShowFlashLight") ? peripherals.get("isShowFlashLight").getAsBoolean() : false);
        config.setShowAlbum(peripherals.has("isShowAlbum") ? peripherals.get("isShowAlbum").getAsBoolean() : false);
        config.setDecodeBarCode(peripherals.has("isDecodeBarCode") ? peripherals.get("isDecodeBarCode").getAsBoolean() : false);
        config.setFullScreenScan(peripherals.has("isFullScreenScan") ? peripherals.get("isFullScreenScan").getAsBoolean() : false);
        // 请求权限并启动Zxing的解析二维码页面
        final List<String> list = new ArrayList<>(Arrays.asList(
                Manifest.permission.CAMERA, PermissionGroup.storage()
        ));
        // On grant, the page is told which permissions were granted before the scanner starts;
        // denial and "never ask again" each call back under the same callbackId without opening
        // anything.
        PermissionSettings.INSTANCE.requestPermission(activity,
                list,
                () -> {
                    onPermissionRequestGrantCallback(getWebView(), callbackId, list);
                    // 启动zxing的二维码解析界面
                    activity.startActivityForResult(new Intent(activity, CaptureActivity.class)
                            .putExtra("zxingConfig", config), openScanCameraRequestCode);
                },
                perms -> onPermissionRequestDeniedCallback(getWebView(), callbackId, list),
                perms -> onPermissionRequestNeverCallback(getWebView(), callbackId, list));
    }

    @JavascriptInterface
    public void selectPictureByOCR(final int callbackId, int type, int requestCode) {
        selectPictureByOCR(callbackId, type, requestCode, false);
    }

    /**
     * 跳转页面选取图片
     *
     * @param callbackId       回调方法id
     * @param type             0:自定义选图页面  1:OCR相机  其他:相册；为2时只请求存储权限
     * @param requestCode      启动页面使用的请求码
     * @param xiaomiLowRotate90 是否开启小米低版本90度旋转
     */
    @JavascriptInterface
    public void selectPictureByOCR(final int callbackId, int type, int requestCode, boolean xiaomiLowRotate90) {
        // Type 2 asks for storage only and, since it is neither 0 nor 1, opens the gallery branch
        // below.
        ImageUtil.ENABLE_XIAOMI_LOW_VERSION_ROTATE90 = xiaomiLowRotate90;
        //请求权限列表
        final List<String> list = type == 2 ?
                Collections.singletonList(PermissionGroup.storage()) :
                Arrays.asList(
                        Manifest.permission.CAMERA, PermissionGroup.storage()
                );

        // 请求权限后启动图片选择
        PermissionSettings.INSTANCE.requestPermission(getActivity(), list,
                () -> {
                    onPermissionRequestGrantCallback(getWebView(), callbackId, list);
                    // Type 0 and type 1 start their pages with the caller's requestCode, but the
                    // gallery branch uses SELECT_REQUEST_CODE, so its result goes through the
                    // picker case instead of the OCR case.
                    if (type == 0) {
                        //自定义选图页面
                        WecashPictureSelectActivity.toHere(getActivity(), requestCode);
                    } else if (type == 1) {
                        //OCR相机
                        WecashOcrCameraActivity.toHere(getActivity(), requestCode);
                    } else {
                        // 使用相册
                        PictureSelector.create(getActivity(), SELECT_REQUEST_CODE).selectPicture(PictureSelectType.PHOTO, true);
                    }
                },
                perms -> onPermissionRequestDeniedCallback(getWebView(), callbackId, list),
                perms -> onPermissionRequestNeverCallback(getWebView(), callbackId, list));
    }

    @JavascriptInterface
    public void selectPictureByType(final int callbackId, int type) {
        selectPictureByType(callbackId, type, false);
    }

    /**
     * 打开指定类型（拍照、相册）
     *
     * @param callbackId       回调方法id
     * @param type             PictureSelectType的序号；为2时只请求存储权限
     * @param xiaomiLowRotate90 {@code true}是否开启小米低版本90度旋转
     */
    @JavascriptInterface
    public void selectPictureByType(final int callbackId, int type, boolean xiaomiLowRotate90) {
        // Type is used below as an ordinal of PictureSelectType, and type 2 also cuts the
        // permission request down to storage.
        ImageUtil.ENABLE_XIAOMI_LOW_VERSION_ROTATE90 = xiaomiLowRotate90;
        // 请求权限
        final List<String> list = type == 2 ?
                Collections.singletonList(PermissionGroup.storage()) :
                Arrays.asList(
                        Manifest.permission.CAMERA, PermissionGroup.storage()
                );

        // 请求权限后启动图片选择器选择图片
        PermissionSettings.INSTANCE.requestPermission(getActivity(), list, () -> {
                    onPermissionRequestGrantCallback(getWebView(), callbackId, list);
                    // 启动图片选择器
                    PictureSelector.create(getActivity(), SELECT_REQUEST_CODE).selectPicture(PictureSelectType.values()[type], false);
                },
                perms -> onPermissionRequestDeniedCallback(getWebView(), callbackId, list),
                perms -> onPermissionRequestNeverCallback(getWebView(), callbackId, list));
    }

    @JavascriptInterface
    public void selectPictureByTypeWithCrop(final int callbackId, int type, int outputX, int outputY, int targetWidth, int targetHeight) {
        selectPictureByTypeWithCrop(callbackId, type, outputX, outputY, targetWidth, targetHeight, false);
    }

    /**
     * 打开指定类型（拍照、相册）
     *
     * @param callbackId   回调方法id
     * @param type         PictureSelectType的序号；为2时只请求存储权限
     * @param outputX      裁剪框x
     * @param outputY      裁剪框y
     * @param targetWidth  裁剪框宽度
     * @param targetHeight 裁剪框高度
     * @param xiaomiLowRotate90  {@code true}是否开启小米低版本90度旋转
     */
    @JavascriptInterface
    public void selectPictureByTypeWithCrop(final int callbackId, int type, int outputX, int outputY, int targetWidth, int targetHeight, boolean xiaomiLowRotate90) {
        // This is the same flow as selectPictureByType, but the selector also receives the crop
        // box position and size.
        ImageUtil.ENABLE_XIAOMI_LOW_VERSION_ROTATE90 = xiaomiLowRotate90;
        // 请求权限
        final List<String> list = type == 2 ?
                Collections.singletonList(PermissionGroup.storage()) :
                Arrays.asList(
                        Manifest.permission.CAMERA, PermissionGroup.storage()
                );

        // 请求权限后启动图片选择器选择图片
        PermissionSettings.INSTANCE.requestPermission(getActivity(), list, () -> {
                    onPermissionRequestGrantCallback(getWebView(), callbackId, list);
                    // 启动图片选择器
                    PictureSelector.create(getActivity(), SELECT_REQUEST_CODE).selectPicture(PictureSelectType.values()[type], true, outputX, outputY, targetWidth, targetHeight);
                },
                perms -> onPermissionRequestDeniedCallback(getWebView(), callbackId, list),
                perms -> onPermissionRequestNeverCallback(getWebView(), callbackId, list));
    }

    /**
     * 将当前选中的图片异步上传到服务器并获取上传结果
     */
    private void postUploadImage(File file) {
        // The loading tip is hidden here as well because callers may reach this point after it was
        // shown.
        if (file == null || !file.exists()) {
            // 无图片
            LoadingTip.hide(getActivity());
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("hasError", true);
            map.put("errorCode", ErrorType.ME00404.name());
            map.put("errorMsg", "照片未获取成功请重新拍照");
            getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSelectPictureCallbackResultOfUri('%s')", toJsStringLiteral(new JSONObject(map))));
            return;
        }

        // 开启弹窗提示
        LoadingTip.show(getActivity());
        // New Handlers are built on each call, but they share the two static loopers, so uploads
        // queue behind one another on those threads.
        Handler loaderHandler = new Handler(COMPRESS_THREAD_LOADER.getLooper());
        Handler taskHandler = new Handler(COMPRESS_THREAD_TASKS.getLooper());
        // compressImage returns the path of a compressed copy. An empty path becomes an empty
        // array, which the loader reports as "压缩图片出现错误1".
        final FutureTask<byte[]> task = new FutureTask<>(() -> {
            String path = ImageUtil.compressImage(file.getPath());
            if (TextUtils.isEmpty(path)) {
                return new byte[0];
            }
            return FileUtils.readAllBytes(new File(path));
        });
        taskHandler.post(task);

        loaderHandler.post(() -> {
            byte[] fileContent;
            try {
                // The wait lasts at most 10 seconds. A timeout throws TimeoutException, and an
                // exception inside the task surfaces as ExecutionException; both land in the catch
                // below and are reported as "压缩图片出现错误2".
                fileContent = task.get(10L, TimeUnit.SECONDS);
                if (fileContent.length == 0) {
                    // The loader thread is not the UI thread, so the WebView call is posted with
                    // runOnUiThread; with no activity, no callback is sent.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            LoadingTip.hide(getActivity());
                            Map<String, Object> map = new LinkedHashMap<>();
                            map.put("hasError", true);
                            map.put("errorCode", ErrorType.ME00000.name());
                            map.put("errorMsg", "压缩图片出现错误1");
                            getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSelectPictureCallbackResultOfUri('%s')", toJsStringLiteral(new JSONObject(map))));
                        });
                    return;
                }

                Map<String, DataPart> params = new LinkedHashMap<>();
                // The multipart part is named "file" and keeps the original file name, while its
                // body is the compressed bytes.
                params.put("file", new DataPart(file.getName(), fileContent));

                // Exceptions thrown by the upload call itself are also caught by the outer catch
                // and reported as a compression error.
                getApiService().uploadImg(params).execute(json -> {
                    LoadingTip.hide(getActivity());
                    Log.e("WECASH", json.toString());
                    Map<String, Object> resultMap = new LinkedHashMap<>();
                    try {
                        // isNull is also true for absent keys, so a missing field becomes "". A
                        // non-boolean hasError throws, and the fields after it are then skipped.
                        resultMap.put("hasError", !json.isNull("hasError") ? json.getBoolean("hasError") : "");
                        resultMap.put("errorCode", !json.isNull("errorCode") ? json.getString("errorCode") : "");
                        resultMap.put("errorMsg", !json.isNull("errorMsg") ? json.getString("errorMsg") : "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Only data.url is forwarded. For example,
                        // {"hasError":false,"data":{"url":"u"}} yields
                        // {"hasError":false,"errorCode":"","errorMsg":"","url":"u"}, and if url is
                        // missing the key is left out.
                        resultMap.put("url", json.getJSONObject("data").getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSelectPictureCallbackResultOfUri('%s')", toJsStringLiteral(new JSONObject(resultMap))));
                }, e -> {
                    // The page always gets the fixed ME00500 message; only the toast carries the
                    // details of the error.
                    LoadingTip.hide(getActivity());
                    Map<String, Object> resultMap = new LinkedHashMap<>();
                    resultMap.put("hasError", true);
                    resultMap.put("errorCode", ErrorType.ME00500.name());
                    resultMap.put("errorMsg", "网络出现问题");
                    if (e != null) {
                        e.printStackTrace();
                        // The message falls back from the localized message to getMessage to
                        // toString, so the toast never shows empty text while e is non-null.
                        String errorMsg = e.getLocalizedMessage();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = e.getMessage();
                        }
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = e.toString();
                        }
                        NetworkResponse response = e.networkResponse;
                        if (response != null) {
                            int code = response.statusCode;
                            // Null headers become an empty map, so the toast shows headers:{}
                            // instead of failing. A 500 reply, for example, gives "msg:
                            // 500\nheaders:{...}".
                            JSONObject headers = new JSONObject(response.headers != null ? response.headers : new HashMap<String, String>());
                            errorMsg = String.format(Locale.CHINA, "%s: %d\nheaders:%s", errorMsg, code, headers);
                        }
                        ToastUtils.showToast(getActivity(), errorMsg);
                    }
                    getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSelectPictureCallbackResultOfUri('%s')", toJsStringLiteral(new JSONObject(resultMap))));
                });
            } catch (Exception e) {
                e.printStackTrace();
                if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    LoadingTip.hide(getActivity());
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("hasError", true);
                    map.put("errorCode", ErrorType.ME00000.name());
                    map.put("errorMsg", "压缩图片出现错误2");
                    getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSelectPictureCallbackResultOfUri('%s')", toJsStringLiteral(new JSONObject(map))));
                });
            }
        });

    }

    /**
     * 将JSON文本转义后放入JS单引号字符串
     */
    private static String toJsStringLiteral(JSONObject json) {
        // Backslashes are doubled first so the escapes added afterwards are not doubled again; for
        // example, {"a":"it's"} becomes {"a":"it\'s"}. Newline, carriage return, U+2028 and U+2029
        // are replaced because they can end a JavaScript string literal.
        return json.toString().replace("\\", "\\\\")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

}
