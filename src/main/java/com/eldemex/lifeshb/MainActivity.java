/*
 * Hosts the Flutter UI on a cached FlutterBoost engine and turns results from native scanner,
 * picker and camera screens into events sent back to Flutter. onActivityResult routes by request
 * code. QR results are forwarded directly, while image results are resolved to a file and passed
 * to postUploadImage. That method compresses the image on one background thread and waits for it
 * on another. It then uploads the bytes as a multipart part through the client held in oio and
 * reports success or failure under PictureSelectorEventListener.KEY, with each reply starting as a
 * copy of the caller's args so keys such as "front" are echoed back.
 */
package com.eldemex.lifeshb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.fenretix.pictureselector.PictureBean;
import com.fenretix.sdk.loading.LoadingTip;
import com.fenretix.sdk.utils.FileUtils;
import com.fenretix.sdk.utils.ImageUtil;
import com.fenretix.sdk.utils.ToastUtils;
import com.fenretix.sdk.wecash.WeCashSDK;
import com.fenretix.sdk.wecash.app.App;
import com.fenretix.sdk.wecash.network.ApiService;
import com.fenretix.sdk.wecash.network.WbxRewriteRequestBody;
import com.fenretix.sdk.wecash.network.WbxRewriteResponseBody;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.property.LazyOrThrows;
import com.android.volley.DefaultRetryPolicy;
import com.fenretix.volley.oio.DataPart;
import com.fenretix.volley.oio.OIO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.embedding.android.FlutterActivity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import support.lifeshb.ErrorReporter;

public class MainActivity extends FlutterActivity {

    /**
     * Both threads are static, so every MainActivity instance shares them, and each runs its
     * posted work one item at a time; this one only waits on compression results.
     */
    private final static HandlerThread COMPRESS_THREAD_LOADER = new HandlerThread(":COMPRESS_THREAD_LOADER"
            , Process.THREAD_PRIORITY_BACKGROUND);

    /**
     * Runs the compression tasks themselves; keeping it apart from the loader thread means a
     * waiting get() never sits in front of the task it waits for on the same queue.
     */
    private final static HandlerThread COMPRESS_THREAD_TASKS = new HandlerThread(":COMPRESS_THREAD_TASKS"
            , Process.THREAD_PRIORITY_BACKGROUND);

    static {
        // getLooper() returns null until a HandlerThread is started, so each thread starts once,
        // when the class loads; the Handlers built in postUploadImage rely on these loopers being
        // non-null.
        if (null == COMPRESS_THREAD_LOADER.getLooper()) {
            COMPRESS_THREAD_LOADER.start();
        }
        if (null == COMPRESS_THREAD_TASKS.getLooper()) {
            COMPRESS_THREAD_TASKS.start();
        }
    }

    /**
     * Base URL comes from the SDK's current environment. The retry policy is a 20 000 ms timeout,
     * one retry and backoff multiplier 1, so Volley gives the retry 20 000 + 20 000 × 1 = 40 000
     * ms.
     */
    private final LazyOrThrows<OIO> oio = new LazyOrThrows<>(() -> {
        return new OIO.Builder(App.get().getApplication())
                .baseUrl(WeCashSDK.INSTANCE.getEnvironment().getBaseUrl())
                .rewriteRequestBody(new WbxRewriteRequestBody())
                .rewriteResponseBody(new WbxRewriteResponseBody())
                .retryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1f))
                .build();
    });

    /**
     * Calling oio.getValue() here means the first use of the service also builds the client; this
     * activity is passed along with the interface.
     */
    private final LazyOrThrows<ApiService> apiServiceLazy = new LazyOrThrows<>(() -> oio.getValue().create(ApiService.class, this));

    /**
     * Overload for uploads with nothing extra to echo, so the reply carries only the result
     * fields.
     */
    private void postUploadImage(File file) {
        postUploadImage(file, new LinkedHashMap<>());
    }

    /**
     * Answers only through Flutter events, never a return value; args is copied into every reply
     * and not modified. A null or missing file is rejected at once, before any loading tip is
     * shown.
     */
    private void postUploadImage(File file, Map<String, Object> args) {
        if (null == file || !file.exists()) {
            Map<String, Object> response = new LinkedHashMap<>(args);
            response.put("hasError", true);
            response.put("errorMsg", "照片未获取成功请重新拍照");
            FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY, response);
            return;
        }

        // The tip is hidden on every later path that replies; on a compression failure while the
        // activity is finishing, neither the hide nor the reply happens.
        LoadingTip.show(this);

        final Handler handlerThreadLoader = new Handler(COMPRESS_THREAD_LOADER.getLooper());
        final Handler handlerThreadTasks = new Handler(COMPRESS_THREAD_TASKS.getLooper());
        // An empty output path becomes a zero-length array, which the loader treats as failure
        // instead of an exception.
        final FutureTask<byte[]> runnableFutureTask = new FutureTask<>(() -> {
            String compress = ImageUtil.compressImage(file.getPath());
            if (TextUtils.isEmpty(compress)) {
                return new byte[0];
            }
            return FileUtils.readAllBytes(new File(compress));
        });
        // The task queues behind any earlier compressions on the shared tasks thread, so a backlog
        // counts against the 10-second wait below.
        handlerThreadTasks.post(runnableFutureTask);
        handlerThreadLoader.post(() -> {
            try {
                // A timeout, an interruption or an exception thrown by compression surfaces here
                // and goes to the catch below; because the loader thread is single, waits from
                // concurrent uploads run one after another.
                byte[] files = runnableFutureTask.get(10, TimeUnit.SECONDS);
                if (0 == files.length) {
                    if (!isFinishing()) {
                        // Hiding the tip is UI work, so it moves from the loader thread to the
                        // main thread.
                        runOnUiThread(() -> {
                            LoadingTip.hide(this);
                            Map<String, Object> response = new LinkedHashMap<>(args);
                            response.put("hasError", true);
                            response.put("errorMsg", "压缩图片出现错误1");
                            FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY, response);
                        });
                    }
                    return;
                }
                Map<String, DataPart> params = new LinkedHashMap<>();
                // The part keeps the original file name even though its bytes are the compressed
                // copy.
                params.put("file", new DataPart(file.getName(), files));
                // On success the three status fields are copied when present; a missing or
                // JSON-null hasError becomes "" rather than false, and errorCode and errorMsg also
                // default to "".
                apiServiceLazy.getValue().uploadImg(params).execute((object) -> {
                    LoadingTip.hide(this);
                    Log.e("WECASH", object.toString());
                    Map<String, Object> response = new LinkedHashMap<>(args);
                    try {
                        response.put("hasError", !object.isNull("hasError") ? object.getBoolean("hasError") : "");
                        response.put("errorCode", !object.isNull("errorCode") ? object.getString("errorCode") : "");
                        response.put("errorMsg", !object.isNull("errorMsg") ? object.getString("errorMsg") : "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // A missing or non-object "data" makes getJSONObject throw, and the reply
                        // goes out without a data key; Gson maps JSON numbers in this Object map
                        // to Double.
                        String data = object.getJSONObject("data").toString();
                        response.put("data", new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {
                        }.getType()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY, response);
                }, (error) -> {
                    LoadingTip.hide(this);
                    Map<String, Object> response = new LinkedHashMap<>(args);
                    response.put("hasError", true);
                    response.put("errorMsg", "网络出现问题");
                    if (null != error) {
                        error.printStackTrace();
                        final String content = ErrorReporter.errorMessage(error);
                        response.put("errorCode", content);
                        ToastUtils.showToast(this, content);
                    }
                    FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY, response);
                });
            } catch (Exception e) {
                // Also catches failures in building the client or starting the request, and sends
                // the stack trace under "exception".
                e.printStackTrace();
                if (!isFinishing()) {
                    runOnUiThread(() -> {
                        LoadingTip.hide(this);
                        Map<String, Object> response = new LinkedHashMap<>(args);
                        response.put("hasError", true);
                        response.put("exception", Log.getStackTraceString(e));
                        response.put("errorMsg", "压缩图片出现错误2");
                        FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY, response);
                    });
                }
            }
        });
    }

    @Override
    public @Nullable
    String getCachedEngineId() {
        // FlutterActivity attaches to the engine cached under this id instead of creating its own,
        // so that engine must already be in FlutterEngineCache.
        return "flutter_boost_default_engine";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // hasError is false only when resultCode is RESULT_OK (-1) and data is present; code is
        // the "codedContent" extra, or "" when data is null.
        if (QrScanEventListener.REQUEST_CODE == requestCode) {
            String codedContent = "";
            if (null != data) {
                codedContent = data.getStringExtra("codedContent");
            }
            FlutterBoost.instance().sendEventToFlutter(QrScanEventListener.KEY
                    , MapX.toMap(new Pair[]{new Pair("hasError", resultCode != -1 || null == data)
                            , new Pair("code", codedContent)}));
        } else if (PictureSelectorEventListener.REQUEST_CODE == requestCode
                && Activity.RESULT_CANCELED == resultCode) {
            // 用户取消
            FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY
                    , MapX.toMap(new Pair[]{new Pair("hasError", true)
                            , new Pair("errorMsg", "用户取消")}));
        } else if (PictureSelectorEventListener.REQUEST_CODE == requestCode
                && Activity.RESULT_OK != resultCode) {
            // 未知错误
            FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY
                    , MapX.toMap(new Pair[]{new Pair("hasError", true)
                            , new Pair("errorMsg", "选择图片出现错误")}));
        } else if (PictureSelectorEventListener.REQUEST_CODE == requestCode && null == data) {
            // 未知错误
            FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY
                    , MapX.toMap(new Pair[]{new Pair("hasError", true)
                            , new Pair("errorMsg", "照片未获取成功请重新拍照")}));
        } else if (PictureSelectorEventListener.REQUEST_CODE == requestCode && null != data) {
            // Selector branches are tested in order (cancel, any other non-OK result, missing
            // data, then this one), so here the result is OK and data is non-null.
            PictureBean pictureBean = data.getParcelableExtra("picture_result");
            if (null == pictureBean) {
                // 未知错误
                FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY
                        , MapX.toMap(new Pair[]{new Pair("hasError", true)
                                , new Pair("errorMsg", "照片未获取成功请重新拍照")}));
                return;
            }

            // A cropped picture must carry a file path and an uncropped one a content Uri; each
            // missing piece gets its own message.
            if (pictureBean.isCut() && TextUtils.isEmpty(pictureBean.getPath())) {
                // 找不到
                FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY
                        , MapX.toMap(new Pair[]{new Pair("hasError", true)
                                , new Pair("errorMsg", "无法获取图库路径")}));
                return;
            }

            if (!pictureBean.isCut() && null == pictureBean.getUri()) {
                // 找不到
                FlutterBoost.instance().sendEventToFlutter(PictureSelectorEventListener.KEY
                        , MapX.toMap(new Pair[]{new Pair("hasError", true)
                                , new Pair("errorMsg", "无法获取图库链接")}));
                return;
            }

            String path;
            if (pictureBean.isCut()) {
                path = pictureBean.getPath();
            } else {
                // If the Uri can't be resolved to a path, file becomes null and postUploadImage
                // sends its missing-file error.
                path = ImageUtil.getPath(this, pictureBean.getUri());
            }
            File file = !TextUtils.isEmpty(path) ? new File(path) : null;
            postUploadImage(file);
        } else if (1 == requestCode) {    //清晰人脸照片通过intent传回
            String path = "";
            if (null != data) {
                path = data.getStringExtra("KEY_OCR_PORTRAIT_FACE_PATH");
            }
            File file = !TextUtils.isEmpty(path) ? new File(path) : null;
            postUploadImage(file, MapX.toMap(new Pair[]{new Pair("front", true)}));
        } else if (2 == requestCode) {    //清晰国徽照片通过intent传回
            String path = "";
            if (null != data) {
                path = data.getStringExtra("KEY_OCR_NATIONAL_EMBLEM_PATH");
            }
            File file = !TextUtils.isEmpty(path) ? new File(path) : null;
            postUploadImage(file, MapX.toMap(new Pair[]{new Pair("front", false)}));
        } else if (3 == requestCode) {    //清晰银行卡照片通过intent传回
            String path = "";
            if (null != data) {
                path = data.getStringExtra("KEY_OCR_BANK_CARD_NUMBER_PATH");
            }

            File file = !TextUtils.isEmpty(path) ? new File(path) : null;
            postUploadImage(file);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so any closing of the activity on back is left to FlutterBoost's
        // plugin.
        FlutterBoost.instance().getPlugin().onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (apiServiceLazy.isDispose()) {
            apiServiceLazy.dispose();
        }
        // Checking isInitialized() keeps destruction from building the client just to cancel it;
        // any failure in cancelAll is logged and ignored.
        if (oio.isInitialized()) {
            try {
                oio.getValue().cancelAll(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
