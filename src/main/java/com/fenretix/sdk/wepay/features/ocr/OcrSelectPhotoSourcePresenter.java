/*
 * Presenter for the photo-source page that passes the take flag and uploads on to the injected
 * OcrBasicPresenterApi. It turns a gallery Uri into a path, or a path into compressed Base64, on a
 * task handler, and then hands the Base64 and the file to the basic presenter. Loading is shown
 * through the failure-handler delegate, which onCreate takes from the view; handlerLoading
 * therefore works only after onCreate.
 */
package com.fenretix.sdk.wepay.features.ocr;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.AbstractWbxPresenter;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.HandlerLoading;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.utlis.ImageUtil;
import com.fenretix.sdk.wepay.utlis.RealPathFromUriUtils;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Lazy;

import java.io.File;
import java.util.concurrent.FutureTask;

public class OcrSelectPhotoSourcePresenter extends AbstractWbxPresenter<OcrSelectPhotoSourceApi> implements OcrSelectPhotoSourcePresenterApi, HandlerLoading {

    private WbxFailureHandlerActivityDelegate mFailureHandlerDelegate;
    @InjectPresenterFiled
    private OcrBasicPresenterApi mOrcPresenterApi;
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> {
        return new Handler(Looper.getMainLooper());
    });

    @Override
    public int getTakeFlag() {
        // The take flag is kept only in the basic presenter; this class stores no copy.
        return this.mOrcPresenterApi.getTakeFlag();
    }

    @Override // com.fenretix.sdk.wepay.platform.app.HandlerLoading
    public void handlerLoading(boolean show) {
        this.mFailureHandlerDelegate.handlerLoading(show);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        this.mFailureHandlerDelegate = this.mViewAPI.getWbxFailureHandlerActivityDelegate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isInitialized check avoids creating a Handler just to clear it.
        if (this.mUIHandlerLazy.isInitialized()) {
            this.mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
        this.mUIHandlerLazy.dispose();
    }

    @Override
    public void onHttpUploadOcrFile(Uri uri) {
        // When the Uri cannot be resolved to a path, a toast is shown and no loading is started.
        String realPathFromUri = RealPathFromUriUtils.getRealPathFromUri(getContext(), uri);
        if (!TextUtils.isEmpty(realPathFromUri)) {
            onHttpUploadOcrFile(realPathFromUri);
        } else {
            AndroidX.showToast(getContext(), R.string.wbx_sdk_unable_fetch_gallery_content_uri_to_path);
        }
    }

    @Override
    public void onHttpUploadOcrFile(String path) {
        handlerLoading(true);
        final FutureTask<Pair<String, String>> futureTask = new FutureTask<>(() -> {
            // The pair keeps the source path next to its Base64 so that the waiting runnable can
            // build the File from the same value.
            return new Pair<>(path, ImageUtil.imageToBase64(ImageUtil.compressImage(path)));
        });
        WbxContext.getInstance().getEhkTaskHandler().post(futureTask);
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            try {
                Pair<String, String> pair = futureTask.get();
                // A null Base64 means compression or encoding produced nothing, so the upload
                // stops with a toast and loading is hidden.
                if (pair.second == null) {
                    futureTask.cancel(true);
                    handlerLoading(false);
                    AndroidX.showToast(getContext(), R.string.wbx_sdk_unable_image_to_base64);
                    return;
                }
                // Loading is not hidden on this path; the upload goes on to the basic presenter
                // with a null consumer.
                onHttpUploadOcrFile(pair.second, new File(pair.first), null);
            } catch (Exception e) {
                // An exception thrown while compressing or waiting cancels the task, hides loading
                // and shows no toast.
                futureTask.cancel(true);
                handlerLoading(false);
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onHttpUploadOcrFile(String base64, File file, Consumer<Boolean> consumer) {
        this.mOrcPresenterApi.onHttpUploadOcrFile(base64, file, consumer);
    }

    @Override
    public void setTakeFlag(int takeFlag) {
        this.mOrcPresenterApi.setTakeFlag(takeFlag);
    }
}
