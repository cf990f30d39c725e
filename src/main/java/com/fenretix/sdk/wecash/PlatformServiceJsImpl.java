/*
 * Exposes platform services to page JavaScript: opening a URL in an external app, checking
 * notification permission, reading account data and per-account storage from WeCashSDK, reporting
 * screen size in dp, and saving a base64 image to the gallery. It also handles WebView chrome
 * events. A file chooser request launches a picture selector, whose result comes back through
 * onActivityResult and is pushed to the page as base64. Page requests for camera or microphone are
 * turned into Android runtime permission requests. Results that cannot be returned synchronously
 * reach the page by loading javascript: URLs that call global callback functions.
 */
package com.fenretix.sdk.wecash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.pictureselector.PictureBean;
import com.fenretix.pictureselector.PictureSelectType;
import com.fenretix.pictureselector.PictureSelector;
import com.fenretix.sdk.loading.LoadingTip;
import com.fenretix.sdk.utils.ImageUtil;
import com.fenretix.sdk.utils.ToastUtils;
import com.fenretix.sdk.wecash.app.App;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class PlatformServiceJsImpl extends BaseWebJsInterface {

    // 相册选择
    private static final int SELECT_IMAGE_REQUEST_CODE = 3245;

    /**
     * Marks the end of a data URL prefix; everything up to and including it is removed before
     * decoding.
     */
    private static final String BASE64_TAG = "base64,";

    @Override
    public String interfaceName() {
        return "androidWecashPlatformService";
    }

    @Override
    public String interfaceThumbName() {
        return "ANPlatform";
    }

    @JavascriptInterface
    public boolean openBrowser(String uriString) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uriString));
        // resolveActivity returns null when no installed app handles ACTION_VIEW for this URI; the
        // method then shows a toast and returns false instead of starting an activity that would
        // throw ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            Log.d("EhkWecash", "componentName = " + intent.resolveActivity(getActivity().getPackageManager()).getClassName());
            // A chooser is shown even when a default handler exists, so the user picks the app
            // each time.
            getActivity().startActivity(Intent.createChooser(intent, "请选择浏览器"));

            return true;
        } else {
            Toast.makeText(getActivity(), "请下载浏览器", Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    @JavascriptInterface
    public boolean getBroadcastStatus() {
        Activity activity = getActivity();
        // Without a live activity the settings screen cannot be opened, so false is returned
        // without checking.
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(App.get().getApplication());
        boolean isListenerNotificationBroadcast = notificationManagerCompat.areNotificationsEnabled();
        // When notifications are off, the app's notification settings screen is opened, but the
        // return value still reports the state from before the user changes anything.
        if (!isListenerNotificationBroadcast) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, App.get().getApplication().getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }

        return isListenerNotificationBroadcast;
    }

    @JavascriptInterface
    public String getAccountInfo() {
        // Fallback built from the four separately stored identifiers, used only when no account
        // object is available.
        JSONObject result = new JSONObject(MapX.toMap(new Pair[]{new Pair<>("merchantId", WeCashSDK.INSTANCE.getMerchantId()),
                new Pair<>("tokenId", WeCashSDK.INSTANCE.getTokenId()),
                new Pair<>("uniqueDeviceId", WeCashSDK.INSTANCE.getUniqueDeviceId()),
                new Pair<>("id", WeCashSDK.INSTANCE.getId())}));
        JSONObject data = WeCashSDK.INSTANCE.getAccountInfo();
        // WeCashSDK parses "{}" when no account is stored, so data is null, and the fallback used,
        // only when the stored account text fails to parse.
        if (data != null) {
            return data.toString();
        } else {
            return result.toString();
        }
    }

    @JavascriptInterface
    public void setStorage(String storage) {
        // Invalid JSON from the page is logged and ignored, and the stored data stays unchanged.
        try {
            WeCashSDK.INSTANCE.setStorage(new JSONObject(storage));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getStorage() {
        // Storage is looked up under the current account's phone; an empty object comes back when
        // nothing is stored.
        return WeCashSDK.INSTANCE.getStorage().toString();
    }

    @JavascriptInterface
    public String getScreenSize() {
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        Map<String, Object> data = new HashMap<>();
        // Pixel sizes are converted with AndroidX.px2dp, so the page gets dp values rather than
        // raw pixels.
        data.put("width", AndroidX.px2dp(getActivity(), dm.widthPixels));
        data.put("height", AndroidX.px2dp(getActivity(), dm.heightPixels));

        return new JSONObject(data).toString();
    }

    @JavascriptInterface
    public void saveImage(int callbackID, String fullPath, String image) {
        Activity activity = getActivity();
        // With no live activity the page is told at once that the save failed; the WebView call is
        // posted to the UI thread because bridge methods run off it.
        if (activity == null || activity.isDestroyed()) {
            WebView webView = getWebView();
            if (webView != null) {
                AndroidX.runOnUiThread(() -> webView.loadUrl(String.format("javascript:onSaveImageResultCallback('%b')", false)));
            }
            return;
        }

        List<String> permissions = Collections.singletonList(PermissionGroup.storage());
        // The three callbacks handle granted, denied and permanently denied, and each ends by
        // calling onSaveImageResultCallback once with the outcome.
        PermissionSettings.INSTANCE.requestPermission(activity, permissions, () -> {
                try {
                    String imageBase64 = image;
                    // For example "data:image/png;base64,ABC" becomes "ABC"; a bare base64 string
                    // passes through unchanged.
                    if (imageBase64.contains(BASE64_TAG)) {
                        imageBase64 = imageBase64.substring(imageBase64.indexOf(BASE64_TAG) + BASE64_TAG.length());
                    }
                    final byte[] decodedString = Base64.decode(imageBase64, Base64.NO_WRAP);
                    // decodeByteArray returns null for bytes that are not an image, and that null
                    // is passed on to saveImageToGallery.
                    final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    boolean res = ImageUtil.saveImageToGallery(activity, new File(fullPath), decodedBitmap);
                    // The bitmap is not used after saving, so it is recycled here to free its
                    // pixel memory.
                    if (decodedBitmap != null) {
                        decodedBitmap.recycle();
                    }
                    // The page hears of the granted permission before it gets the save result.
                    onPermissionRequestGrantCallback(getWebView(), callbackID, permissions);
                    LoadingTip.hide(activity);
                    AndroidX.runOnUiThread(() -> getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSaveImageResultCallback(`%b`)", res)));
                } catch (Exception e) {
                    e.printStackTrace();
                    AndroidX.runOnUiThread(() -> getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSaveImageResultCallback(`%b`)", false)));
                }
        }, (deniedList) -> {
            LoadingTip.hide(activity);
            onPermissionRequestDeniedCallback(getWebView(), callbackID, permissions);
            AndroidX.runOnUiThread(() -> getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSaveImageResultCallback(`%b`)", false)));
        },
                (neverList) -> {
                    LoadingTip.hide(activity);
                    onPermissionRequestNeverCallback(getWebView(), callbackID, permissions);
                    AndroidX.runOnUiThread(() -> getWebView().loadUrl(String.format(Locale.CHINA, "javascript:onSaveImageResultCallback(`%b`)", false)));
                });
    }

    @Override
    public boolean onShowFileChooser(@NonNull WeCashWebActivity activity, WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The selector starts from the permission callback, and its result arrives later through
        // onActivityResult with SELECT_IMAGE_REQUEST_CODE.
        PermissionSettings.INSTANCE.checkPermission(activity, Arrays.asList(Manifest.permission.CAMERA, PermissionGroup.storage()),
                () -> PictureSelector
                        .create(activity, SELECT_IMAGE_REQUEST_CODE)
                        .selectPicture(PictureSelectType.DEFAULT, false));
        // The WebView callback is completed at once with null, so the file input receives no file;
        // the chosen picture reaches the page through onSelectPictureCallbackResultOfBase64
        // instead, and returning true tells WebView the chooser was handled.
        filePathCallback.onReceiveValue(null);
        return true;
    }

    @Override
    public void onPermissionRequest(@NonNull WeCashWebActivity activity, WebView view, PermissionRequest request) {
        // The page asks for WebView resources; the matching Android permissions are what is requested.
        List<String> list = new ArrayList<>();
        // Only video and audio capture are mapped, and other resources add no permission.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) list.add(Manifest.permission.CAMERA);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) list.add(Manifest.permission.RECORD_AUDIO);
        }
        // On grant, every resource the page asked for is granted. On denial, or when no mapped
        // resource was requested, the request is denied so the page is not left waiting.
        if (!list.isEmpty())
            PermissionSettings.INSTANCE.requestPermission(activity, list,
                    () -> request.grant(request.getResources()),
                    (deniedList) -> request.deny(),
                    (deniedForeverList) -> request.deny());
        else
            request.deny();
    }

    @Override
    public void onActivityResult(@NonNull WeCashWebActivity activity, @NonNull WebView webView, int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
            if (data != null) {
                PictureBean bean = data.getParcelableExtra("picture_result");
                if (bean != null) {
                    String imagePath;
                    // Cropped pictures come with a file path. Uncropped ones come only with a
                    // content URI, which ImageUtil.getPath resolves to a path. Each missing case
                    // shows its own toast and stops.
                    if (bean.isCut()) {
                        if (!TextUtils.isEmpty(bean.getPath())) {
                            imagePath = bean.getPath();
                        } else {
                            ToastUtils.showToast(activity, R.string.wbx_sdk_unable_fetch_gallery_content_path);
                            return;
                        }
                    } else {
                        if (bean.getUri() != null) {
                            imagePath = ImageUtil.getPath(activity, bean.getUri());
                        } else {
                            ToastUtils.showToast(activity, R.string.wbx_sdk_unable_fetch_gallery_content_uri);
                            return;
                        }
                    }

                    LoadingTip.show(activity);
                    // The image is first compressed to a file, and that file is decoded and
                    // base64-encoded for the page.
                    Bitmap bitmap = BitmapFactory.decodeFile(ImageUtil.compressImage(imagePath));
                    String base64 = ImageUtil.imageToBase64(bitmap);
                    // The base64 text is passed as a single-quoted argument to the page's global
                    // callback through a javascript: URL.
                    webView.loadUrl(String.format(Locale.CHINA, "javascript:onSelectPictureCallbackResultOfBase64('%s')", base64));
                    LoadingTip.hide(activity);
                } else {
                    ToastUtils.showToast(activity, R.string.wbx_sdk_unable_fetch_gallery_content);
                }
            }
        }
    }
}
