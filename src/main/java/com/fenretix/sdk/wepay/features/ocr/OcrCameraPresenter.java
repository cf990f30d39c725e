/*
 * Saves a captured OCR photo and uploads it. The camera view hands over compressed JPEG bytes. One
 * worker handler saves them to the image data directory and converts them to Base64, and a second
 * handler waits for that result before passing it to the injected basic OCR presenter for upload.
 * The take flag lives in that presenter, and setCompressBitmapBytes must be called before the
 * upload starts.
 */
package com.fenretix.sdk.wepay.features.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenretix.ocr.utils.ImageUtils;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.features.AbstractWbxPresenter;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.utlis.ImageUtil;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;

import java.io.File;
import java.util.concurrent.FutureTask;

public class OcrCameraPresenter extends AbstractWbxPresenter<OcrCameraApi>
        implements OcrCameraPresenterApi {

    /**
     * Injected collaborator that owns the take flag and performs the HTTP upload; the flag getter,
     * setter and plain upload call here all forward to it.
     */
    @InjectPresenterFiled
    private OcrBasicPresenterApi mOrcPresenterApi;
    /**
     * If this is null or empty, the save-and-upload call stops with a toast before any work
     * starts.
     */
    private byte[] mCompressBitmapBytes;

    @Override
    public int getTakeFlag() {
        return mOrcPresenterApi.getTakeFlag();
    }

    @Override
    public void onHttpUploadOcrFile(String python, File file, Consumer<Boolean> consumer) {
        mOrcPresenterApi.onHttpUploadOcrFile(python, file, consumer);
    }

    @Override
    public void onHttpUploadOcrFileWithSaveFile(Consumer<Boolean> consumer) {

        if (mCompressBitmapBytes == null || mCompressBitmapBytes.length == 0) {
            AndroidX.showToast(getContext(), "保存图片失败:CompressBitmapBytes");
            return;
        }

        // The file name depends on the current take flag; an empty name stops the call with a
        // toast before the loading tip is shown.
        String fileName = OcrImageFileNamer.fileNameOf(getTakeFlag());
        if (TextUtils.isEmpty(fileName)) {
            AndroidX.showToast(getContext(), "保存图片失败:TakeFlag");
            return;
        }

        LoadingTip.getInstance().show();
        File file = new File(WbxSdkConstants.FileConfig.getImageDataFile(getContext()), fileName);

        // Only take flags 1 and 2 decode the bytes and write the JPEG file. For any other flag the
        // Base64 is still returned and the same File is passed to the upload.
        FutureTask<String> hplFutureTask = new FutureTask<>(() -> {

            if (getTakeFlag() == 1
                    || getTakeFlag() == 2) {
                Bitmap mBitmapPortrait = BitmapFactory.decodeByteArray(mCompressBitmapBytes, 0, mCompressBitmapBytes.length);
                ImageUtils.save(mBitmapPortrait, file, Bitmap.CompressFormat.JPEG);
            }

            return ImageUtil.imageToBase64(mCompressBitmapBytes);
        });

        WbxContext.getInstance().getEhkTaskHandler().post(hplFutureTask);

        // get() blocks this handler until the task posted above has finished. If it throws, the
        // upload never starts, the loading tip is hidden, the preview is re-enabled and the consumer
        // is called with false.
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            try {

                String b64 = hplFutureTask.get();
                // When the upload finishes, the preview is re-enabled and the root layout shown
                // before the consumer gets the result.
                onHttpUploadOcrFile(b64, file, b -> {
                    mViewAPI.setEnableForCameraPreview();
                    mViewAPI.setDisplayRootLayout();
                    ObjectX.safeRun(consumer, mConsumer -> mConsumer.accept(b));
                });
            } catch (Exception e) {
                // UI changes go through the main looper so they run on the UI thread, whichever
                // thread the loader handler uses.
                hplFutureTask.cancel(true);
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    LoadingTip.getInstance().hide();
                    mViewAPI.setEnableForCameraPreview();
                    mViewAPI.setDisplayRootLayout();
                    ObjectX.safeRun(consumer, mConsumer -> mConsumer.accept(false));
                });
            }

        });
    }

    @Override
    public void setCompressBitmapBytes(byte[] bytes) {
        this.mCompressBitmapBytes = bytes;
    }

    @Override
    public void setTakeFlag(int takeFlag) {
        mOrcPresenterApi.setTakeFlag(takeFlag);
    }
}
