/*
 * Uploads a captured card image for OCR and turns the reply into an activity result or a retake
 * prompt. setTakeFlag must be called before onHttpUploadOcrFile, because the flag chooses both the
 * uploaded file name and which field of the reply counts as success. onCreate must also run first,
 * since it fetches the failure delegate that every loading and failure call forwards to. When the
 * camera page is the activity reported by WbxContext, loading changes and failures also show or
 * hide LoadingTip there. The complete callback gets true only after a result has been set and the
 * activity finished, and false whenever the user must shoot again.
 */
package com.fenretix.sdk.wepay.features.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bean.OcrResultBean;
import com.fenretix.sdk.wepay.domain.bo.OcrIdentifyBO;
import com.fenretix.sdk.wepay.features.AbstractWbxPresenter;
import com.fenretix.sdk.wepay.features.ocr.OcrBasicApi.OCRFlags;
import com.fenretix.sdk.wepay.features.ocr.OcrBasicApi.OCRKeys;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.HandlerLoading;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.platform.exception.FailureHandler;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.sdk.wepay.widget.ProtectedLoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;

import java.io.File;

public class OcrBasicPresenter extends AbstractWbxPresenter<OcrBasicApi> implements OcrBasicPresenterApi, HandlerLoading, FailureHandler {
    private WbxFailureHandlerActivityDelegate mFailureHandlerDelegate;
    /**
     * Starts at 0, which matches no OCRFlags constant, so an upload before setTakeFlag always
     * falls into the generic failure branch.
     */
    private int mTakeFlag;

    @Override
    public int getTakeFlag() {
        return mTakeFlag;
    }

    @Override
    public void handleFailure(Failure failure) {

        // Hide the camera page's own loading tip before the delegate shows the failure, so the two
        // do not overlap.
        if (WbxContext.getInstance().peekActivity() instanceof OcrCameraDelegateActivity) {
            // 当前在拍照页面内则关闭loading弹框
            LoadingTip.getInstance().hide();
        }
        // Always forwarded, whether or not the camera page is on top.
        mFailureHandlerDelegate.handleFailure(failure);
    }

    @Override
    public void handlerLoading(boolean loading) {

        if (WbxContext.getInstance().peekActivity() instanceof OcrCameraDelegateActivity) {
            // 当前在拍照页面内则同步显示/关闭loading弹框
            ProtectedLoadingTip loadingTip = LoadingTip.getInstance();

            if (loading)
                loadingTip.show();
            else loadingTip.hide();
        }

        // The delegate is told in both cases, so its loading state stays in step with the tip on
        // the camera page.
        mFailureHandlerDelegate.handlerLoading(loading);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFailureHandlerDelegate = mViewAPI.getWbxFailureHandlerActivityDelegate();
    }

    @Override
    public void onHttpUploadOcrFile(final String unGzipBase64SourceData,
                                    final File file,
                                    final Consumer<Boolean> complete) {
        // Turned off in the success callback; on the failure path handleFailure hides the camera
        // page's tip instead.
        handlerLoading(true);

        // The request carries the base64 image data, a fresh id from CommonUtils.generateUniqueId,
        // the jpg suffix and a file name chosen for the current flag.
        getWePayApi().ocrIdentify(
                new OcrIdentifyBO(unGzipBase64SourceData, CommonUtils.generateUniqueId(), OcrBasicApi.IMAGE_SUFFIX,
                        OcrImageFileNamer.nameFor(getTakeFlag())),
                ocrResultBean -> {
                    handlerLoading(false);

                    // Branches in order: flag 1 needs a non-empty ID number; flag 2 needs a
                    // non-empty period; flag 2 with an empty period gets its own toast; flag 3
                    // needs a non-empty getIdCardNumber value. For example, a SUCCESS reply with
                    // flag 2 and period "" takes the third branch. Any other status, or flags 1 to
                    // 3 without their field, ends in the else branch, as does any flag other than
                    // 1, 2 or 3.
                    if (ocrResultBean.getOrderStatus() == MerchantStatus.SUCCESS
                            && !TextUtils.isEmpty(ocrResultBean.getIdCardNumber())
                            && getTakeFlag() == OcrBasicApi.OCRFlags.PORTRAIT_FACE_ID_CARD_FLAG) {

                        // The presenter's context is cast to Activity; a context of any other type
                        // would throw here.
                        Activity mActivity = ((Activity) getContext());
                        // setResult must come before finish, or the caller would not receive these
                        // extras.
                        mActivity.setResult(
                                Activity.RESULT_OK,
                                new Intent()
                                        .putExtra(OCRKeys.KEY_PORTRAIT_FACE_ID_CARD_IMAGE_PATH, file.getPath())
                                        .putExtra(OCRKeys.KEY_ID_CARD_NUMBER, ocrResultBean.getIdCardNumber())
                                        .putExtra(OCRKeys.KEY_ORC_RESULT_BEAN_FOR_PORTRAIT_FACE_ID_CARD, (Parcelable) ocrResultBean)
                                        .putExtra(OCRKeys.KEY_TAKE_FLAG, getTakeFlag()));
                        mActivity.finish();

                    } else if (ocrResultBean.getOrderStatus() == MerchantStatus.SUCCESS
                            && !TextUtils.isEmpty(ocrResultBean.getPeriod())
                            && getTakeFlag() == OCRFlags.NATIONAL_EMBLEM_ID_CARD_FLAG) {

                        Activity mActivity = ((Activity) getContext());
                        mActivity.setResult(Activity.RESULT_OK,
                                new Intent()
                                        .putExtra(OCRKeys.KEY_NATIONAL_EMBLEM_ID_CARD_IMAGE_PATH, file.getPath())
                                        .putExtra(OCRKeys.KEY_ID_CARD_PERIOD, ocrResultBean.getPeriod())
                                        .putExtra(OCRKeys.KEY_ORC_RESULT_BEAN_FOR_NATIONAL_EMBLEM_ID_CARD, (Parcelable) ocrResultBean)
                                        .putExtra(OCRKeys.KEY_TAKE_FLAG, getTakeFlag()));
                        mActivity.finish();

                    } else if (ocrResultBean.getOrderStatus() == MerchantStatus.SUCCESS
                            && TextUtils.isEmpty(ocrResultBean.getPeriod())
                            && getTakeFlag() == OCRFlags.NATIONAL_EMBLEM_ID_CARD_FLAG) {
                        // No result is set and nothing is finished; complete gets false, so the
                        // camera page stays open for another shot.
                        AndroidX.showToast(getContext(), R.string.wbx_sdk_the_expiration_date_cannot_be_recognized_please_take_another_photo_hint);
                        ObjectX.safeRun(
                                complete, __ -> __.accept(false)
                        );
                        // Returning here keeps the final accept(true) from running for this retake
                        // case.
                        return;

                    } else if (ocrResultBean.getOrderStatus() == MerchantStatus.SUCCESS
                            && !TextUtils.isEmpty(ocrResultBean.getIdCardNumber())
                            && getTakeFlag() == OCRFlags.BANK_CARD_NUMBER_FLAG) {
                        Activity mActivity = ((Activity) getContext());
                        mActivity.setResult(Activity.RESULT_OK,
                                new Intent()
                                        .putExtra(OCRKeys.KEY_BANK_CARD_NUMBER, ocrResultBean.getIdCardNumber())
                                        .putExtra(OCRKeys.KEY_ORC_RESULT_BEAN_FOR_BANK_CARD_NUMBER, (Parcelable) ocrResultBean)
                                        .putExtra(OCRKeys.KEY_TAKE_FLAG, getTakeFlag()));
                        mActivity.finish();
                    } else {
                        // The generic retake hint; complete gets false so the camera page stays
                        // open.
                        AndroidX.showToast(getContext(), R.string.wbx_sdk_ocr_recognition_failed_please_take_another_photo_hint);

                        ObjectX.safeRun(
                                complete, __ -> __.accept(false)
                        );

                        return;
                    }

                    // Reached only by the three branches that set a result and finished the
                    // activity.
                    ObjectX.safeRun(
                            complete, __ -> __.accept(true)
                    );
                },
                failure -> {
                    // The callback is told about the failure before the failure handler runs.
                    ObjectX.safeRun(
                            complete, __ -> __.accept(false)
                    );
                    handleFailure(failure);
                }
        );
    }

    @Override
    public void renderFailure(Failure failure) {
        mFailureHandlerDelegate.renderFailure(failure);
    }

    @Override
    public void setTakeFlag(int mTakeFlag) {
        this.mTakeFlag = mTakeFlag;
    }
}
