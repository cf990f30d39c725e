/*
 * Keeps both sides of an identity card (portrait face and national emblem) for upload, holding a
 * file path, a decoded bitmap and an OCR result for each side, all filled through the setters. A
 * non-empty path is decoded on a task handler, stored in that side's slot and posted to the view
 * on the main thread, while an empty path recycles and clears the slot. onHttpOcrIdCardUpload
 * needs both bitmaps and compresses and Base64-encodes them in two parallel tasks. It then checks
 * that the required OCR fields are present, submits the request and routes the flow by the server
 * result. Both OCR result beans must be set before an upload, because their fields are read
 * directly when the request is built.
 */
package com.fenretix.sdk.wepay.features.ocr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.OcrResultBean;
import com.fenretix.sdk.wepay.domain.bo.IdCardPicSubmitBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.utlis.FileUtils;
import com.fenretix.sdk.wepay.utlis.ImageUtil;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.property.Lazy;

import java.io.FileInputStream;
import java.util.concurrent.FutureTask;

public class OcrIdCardUploadPresenter extends AbstractWbxMixinDelegatePresenter<OcrIdCardUploadApi> implements OcrIdCardUploadPresenterApi {

    private String mNationalEmblemImageFilePath;
    /**
     * Volatile because the upload runnable reads the OCR beans on a handler thread, not on the
     * thread that set them.
     */
    private volatile OcrResultBean mNationalEmblemOcrBean;
    private Bitmap mNationalEmblemOcrBitmap;
    private String mPortraitImageFilePath;
    private volatile OcrResultBean mPortraitOcrBean;
    private Bitmap mPortraitOcrBitmap;
    /**
     * The main-thread handler is created only on first use, so onDestroy clears its queue only
     * when it exists.
     */
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> {
        return new Handler(Looper.getMainLooper());
    });

    /**
     * Decodes the file into the slot chosen by takeFlag (1 portrait, 2 national emblem). Any other
     * value still displays the bitmap but stores it nowhere.
     */
    private void postBitmapByFile(final String filePath, final int takeFlag) {
        // Loading is shown here and hidden in the finally block of the waiting runnable, so each
        // call is balanced.
        handlerLoading(true);
        // Decoding is wrapped in a FutureTask so that the runnable on the loader handler can block
        // on get() until the task handler has run it.
        final FutureTask<Bitmap> futureTask = new FutureTask<>(() -> {
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                return BitmapFactory.decodeStream(fileInputStream);
            }
        });
        WbxContext.getInstance().getEhkTaskHandler().post(futureTask);
        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            try {
                // BitmapFactory returns null for a file it cannot decode; that null is stored and
                // passed to the view, and the later upload then stops at the missing-side hint.
                Bitmap bitmap = futureTask.get();
                if (takeFlag == OcrBasicApi.OCRFlags.PORTRAIT_FACE_ID_CARD_FLAG) {
                    this.mPortraitOcrBitmap = bitmap;
                } else if (takeFlag == OcrBasicApi.OCRFlags.NATIONAL_EMBLEM_ID_CARD_FLAG) {
                    this.mNationalEmblemOcrBitmap = bitmap;
                }
                // The view callback is posted to the main looper because this runnable runs on the
                // loader handler.
                this.mUIHandlerLazy.getValue().post(() -> {
                    this.mViewAPI.onDisplayOcrBitmap(bitmap, takeFlag);
                });
            } catch (Exception e) {
                // When decoding throws, neither slot changes and the view gets no callback.
                e.printStackTrace();
                futureTask.cancel(true);
            } finally {
                // Loading is hidden whether decoding succeeded or failed. The file is deleted only
                // when it is the app's own copy (camera shot or crop); a photo picked from the album
                // without cropping is the user's original and stays. The stored path field keeps
                // pointing at a removed copy.
                handlerLoading(false);
                if (filePath.startsWith(getContext().getFilesDir().getParent())) {
                    FileUtils.delete(filePath);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isInitialized check avoids creating a Handler just to clear it.
        if (this.mUIHandlerLazy.isInitialized()) {
            this.mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
        this.mUIHandlerLazy.dispose();
        // Recycled bitmaps must not be drawn again after destroy. They are recycled on the task
        // thread so that a queued compression finishes first.
        Bitmap bitmap = this.mPortraitOcrBitmap;
        if (bitmap != null) {
            WbxContext.getInstance().getEhkTaskHandler().post(bitmap::recycle);
        }
        Bitmap bitmap2 = this.mNationalEmblemOcrBitmap;
        if (bitmap2 != null) {
            WbxContext.getInstance().getEhkTaskHandler().post(bitmap2::recycle);
        }
    }

    @Override
    public void onHttpOcrIdCardUpload() {
        // Portrait is checked before emblem, so if both are missing only the portrait hint
        // appears; each early exit hides the loading it just showed.
        handlerLoading(true);
        if (this.mPortraitOcrBitmap == null) {
            handlerLoading(false);
            AndroidX.showToast(getContext(), getContext().getString(R.string.wbx_sdk_please_upload_portrait_face_id_card_hint));
        } else if (this.mNationalEmblemOcrBitmap == null) {
            handlerLoading(false);
            AndroidX.showToast(getContext(), getContext().getString(R.string.wbx_sdk_please_upload_national_emblem_id_card_hint));
        } else {
            final FutureTask<String> futureTask = new FutureTask<>(() -> {
                // Both sides go through the same quality compression with the same limit argument
                // before Base64 encoding.
                return ImageUtil.imageToBase64(ImageUtil.compressByQuality(this.mPortraitOcrBitmap, 102400L));
            });
            final FutureTask<String> futureTask2 = new FutureTask<>(() -> {
                return ImageUtil.imageToBase64(ImageUtil.compressByQuality(this.mNationalEmblemOcrBitmap, 102400L));
            });
            // Both tasks are posted to the same handler; the waiter below blocks first on the
            // portrait result, then on the emblem result.
            WbxContext.getInstance().getEhkTaskHandler().post(futureTask);
            WbxContext.getInstance().getEhkTaskHandler().post(futureTask2);
            WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
                try {
                    String portraitBase64 = futureTask.get();
                    String nationalEmblemBase64 = futureTask2.get();
                    // A new unique id is generated on each upload attempt, including retries after
                    // a validation toast.
                    String generateUniqueId = CommonUtils.generateUniqueId();
                    // Address, birthday, ID number, nation and sex come from the portrait OCR,
                    // while issue and period come from the emblem OCR; both images are labelled
                    // "jpg". If either bean was never set, the resulting NullPointerException is
                    // handled by the catch below.
                    IdCardPicSubmitBO idCardPicSubmitBO = new IdCardPicSubmitBO(generateUniqueId, this.mPortraitOcrBean.getAddress(), portraitBase64, "jpg", this.mPortraitOcrBean.getBirthday(), nationalEmblemBase64, "jpg", this.mPortraitOcrBean.getIdCardNumber(), this.mNationalEmblemOcrBean.getIssue(), this.mPortraitOcrBean.getNation(), this.mNationalEmblemOcrBean.getPeriod(), this.mPortraitOcrBean.getSex());
                    // The checks run in a fixed order (address, birthday, ID number, period, sex),
                    // and the first empty field stops the upload with a long toast; issue and
                    // nation are not checked.
                    if (TextUtils.isEmpty(idCardPicSubmitBO.getAddress())) {
                        handlerLoading(false);
                        AndroidX.showToast(getContext(), R.string.wbx_sdk_tip_ocr_not_found_address, Toast.LENGTH_LONG);
                    } else if (TextUtils.isEmpty(idCardPicSubmitBO.getBirthday())) {
                        handlerLoading(false);
                        AndroidX.showToast(getContext(), R.string.wbx_sdk_tip_ocr_not_found_birthday, Toast.LENGTH_LONG);
                    } else if (TextUtils.isEmpty(idCardPicSubmitBO.getIdCardNumber())) {
                        handlerLoading(false);
                        AndroidX.showToast(getContext(), R.string.wbx_sdk_tip_ocr_not_found_id, Toast.LENGTH_LONG);
                    } else if (TextUtils.isEmpty(idCardPicSubmitBO.getPeriod())) {
                        handlerLoading(false);
                        AndroidX.showToast(getContext(), R.string.wbx_sdk_tip_ocr_not_found_period, Toast.LENGTH_LONG);
                    } else if (TextUtils.isEmpty(idCardPicSubmitBO.getSex())) {
                        handlerLoading(false);
                        AndroidX.showToast(getContext(), R.string.wbx_sdk_tip_ocr_not_found_sex, Toast.LENGTH_LONG);
                    } else if (!isFinishing()) {
                        UserBehaviorTrackService.point(this.wbxBundle.getEvokeCode().name(), "准备发起身份证采集请求");
                        if (!isFinishing()) {
                            getWePayApi().idCardPicSubmit(idCardPicSubmitBO, idCardPicSubmitResultBean -> {
                                if (!isFinishing()) {
                                    handlerLoading(false);
                                    // Any order status other than SUCCESS is treated as a
                                    // rejection: the tips message is tracked as the cause, shown
                                    // as a toast, and the method stops.
                                    if (idCardPicSubmitResultBean.getOrderStatus() != MerchantStatus.SUCCESS) {
                                        UserBehaviorTrackService.point(this.wbxBundle.getEvokeCode().name(), "身份证采集请求失败", null, null, MapX.toMap(new Pair[]{new Pair("cause", idCardPicSubmitResultBean.getTipsMessage())}));
                                        AndroidX.showToast(getContext(), idCardPicSubmitResultBean.getTipsMessage());
                                        return;
                                    }
                                    UserBehaviorTrackService.point(this.wbxBundle.getEvokeCode().name(), "身份证采集请求成功");
                                    // Unless the origin is AUTO_CHECK_CER, flow moves to the next
                                    // business, and auth items also finish the hosting Activity;
                                    // with no next business the result page is shown, and its
                                    // close ends the business (OcrIdCardUploadActivity).
                                    // AUTO_CHECK_CER instead reports SUCCESS and disposes the
                                    // controller.
                                    if (this.wbxBundle.getOriginEvokeCode() != EvokeCode.AUTO_CHECK_CER) {
                                        if (this.wbxBundle.isAuthItem()) {
                                            this.wbxController.nextBusiness();
                                            if (getContext() instanceof Activity) {
                                                ((Activity) getContext()).finish();
                                                return;
                                            }
                                            return;
                                        }
                                        if (this.wbxController.hasNextBusiness()) {
                                            this.wbxController.nextBusiness();
                                        } else {
                                            OcrIdCardUploadResultActivity.toHere((Activity) getContext(), idCardPicSubmitResultBean.getTipsMessage());
                                        }
                                        return;
                                    }
                                    // The SUCCESS callback carries an empty message.
                                    onCallback(Status.SUCCESS, "");
                                    this.wbxController.disposeBusinessController();
                                }
                            }, failure -> {
                                if (!isFinishing()) {
                                    // A transport failure is tracked with its cause and then
                                    // passed to the shared failure handling, which receives it
                                    // unchanged.
                                    UserBehaviorTrackService.point(this.wbxBundle.getEvokeCode().name(), "身份证采集请求失败", null, null, MapX.toMap(new Pair[]{new Pair("cause", failure.getCause())}));
                                    handleFailure(failure);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Both tasks are cancelled, which has no effect on a task that has already
                    // finished, and loading is hidden.
                    futureTask.cancel(true);
                    futureTask2.cancel(true);
                    handlerLoading(false);
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void setNationalEmblemImageFilePath(String path) {
        // The path is stored before decoding starts, so the getter returns it even while the
        // bitmap is still loading.
        this.mNationalEmblemImageFilePath = path;
        if (!TextUtils.isEmpty(path)) {
            postBitmapByFile(path, OcrBasicApi.OCRFlags.NATIONAL_EMBLEM_ID_CARD_FLAG);
            return;
        }
        Bitmap bitmap = this.mNationalEmblemOcrBitmap;
        if (bitmap != null) {
            // An empty or null path recycles the old bitmap right away on the calling thread,
            // unlike onDestroy, which defers recycling to the task thread.
            bitmap.recycle();
        }
        this.mNationalEmblemOcrBitmap = null;
    }

    @Override
    public void setNationalEmblemOcrResultBean(OcrResultBean ocrResultBean) {
        this.mNationalEmblemOcrBean = ocrResultBean;
    }

    @Override
    public void setPortraitImageFilePath(String path) {
        // The portrait side follows the same rules as the emblem setter above: store the path,
        // decode if it is non-empty, otherwise recycle and clear.
        this.mPortraitImageFilePath = path;
        if (!TextUtils.isEmpty(path)) {
            postBitmapByFile(path, OcrBasicApi.OCRFlags.PORTRAIT_FACE_ID_CARD_FLAG);
            return;
        }
        Bitmap bitmap = this.mPortraitOcrBitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        this.mPortraitOcrBitmap = null;
    }

    @Override
    public void setPortraitOcrResultBean(OcrResultBean ocrResultBean) {
        this.mPortraitOcrBean = ocrResultBean;
    }

    @Override
    public String getNationalEmblemImageFilePath() {
        return this.mNationalEmblemImageFilePath;
    }

    @Override
    public OcrResultBean getNationalEmblemOcrResultBean() {
        return this.mNationalEmblemOcrBean;
    }

    @Override
    public String getPortraitImageFilePath() {
        return this.mPortraitImageFilePath;
    }

    @Override
    public OcrResultBean getPortraitOcrResultBean() {
        return this.mPortraitOcrBean;
    }
}
