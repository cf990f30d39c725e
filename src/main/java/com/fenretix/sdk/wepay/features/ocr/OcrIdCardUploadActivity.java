/*
 * Screen where the user supplies the portrait side and the national emblem side of an ID card.
 * Tapping either card area opens the OCR source page for that side, and an OK result stores the
 * returned image path and OCR result in the injected presenter. onDisplayOcrBitmap puts each
 * bitmap into its view, and the submit button is enabled only while both views hold a drawable.
 * Paths and OCR results survive recreation through the saved instance state, and back navigation
 * reports to the caller according to the evoke code.
 */
package com.fenretix.sdk.wepay.features.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.OcrResultBean;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBizActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.staruct.Size;

@ScanField
@InjectPresenter(OcrIdCardUploadPresenter.class)
public class OcrIdCardUploadActivity
    extends WbxBizBaseAppCompatActivity
    implements OcrIdCardUploadApi, ViewX.OnClickRestrictedListener {

  /**
   * These views are bound in onInitView and must be set before onInitViewData, onResume and
   * onPause touch them.
   */
  public RelativeLayout mPortraitFaceRl;
  public RelativeLayout mNationalEmblemRl;
  public ImageView mPortraitImg;
  public ImageView mNationalEmblemImg;
  public Button mSubmitBtn;

  /**
   * Single store for both sides' image paths and OCR results: onActivityResult and
   * onRestoreInstanceState write it, and onSaveInstanceState reads it.
   */
  @InjectPresenterFiled private OcrIdCardUploadPresenterApi mOcrIdCardUploadPresenterApi;

  @Override
  public int getLayoutResourcesId() {
    return R.layout.wbx_sdk_activity_upload_id_card;
  }

  @Override
  public void onInitView() {
    super.onInitView();
    mPortraitFaceRl = findViewById(R.id.portraitFaceRl);
    mNationalEmblemRl = findViewById(R.id.nationalEmblemRl);
    mPortraitImg = findViewById(R.id.upload_id_card_portrait_img);
    mNationalEmblemImg = findViewById(R.id.upload_id_card_national_emblem_img);
    mSubmitBtn = findViewById(R.id.upload_id_card_submit);
  }

  private void checkEnableSubmit(){
    // The button is enabled only when both image views have a drawable; either one missing
    // disables it.
    boolean enable = (mPortraitImg.getDrawable() != null && mNationalEmblemImg.getDrawable() != null);
    getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable(mSubmitBtn, enable);
  }

  @Override
  public void onInitViewData(Bundle bundle) {
    super.onInitViewData(bundle);

    getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_ocr_id_card_upload);
    final Size screenSize = AndroidX.getScreenSize(this);
    /// 等比例控件高度
    final int lateralSpacing = (int) AndroidX.dp2px(this, 10f);
    final int screenWidth = screenSize.getWidth() - lateralSpacing * 2;
    // Example: on a 1080 px wide screen at density 3, the 10 dp spacing is 30 px, the width is
    // 1080 - 60 = 1020 and the height is (int)(1020 × 0.618) = 630. Both card areas get this
    // height.
    final int height = (int) (screenWidth * 0.618f);
    setOcrLayoutParams(mPortraitFaceRl, lateralSpacing, height);
    setOcrLayoutParams(mNationalEmblemRl, lateralSpacing, height);
    // Sets the button's initial state from whatever the image views hold once the areas are sized.
    checkEnableSubmit();
  }

  @SuppressWarnings("ConstantConditions")
  private void setOcrLayoutParams(View view, int lateralSpacing, int height) {

    // The cast requires the parent to supply margin-capable layout params. Reassigning the params
    // afterwards makes the new height and margins take effect.
    final ViewGroup.MarginLayoutParams mMarginLayoutParamsLp =
        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    mMarginLayoutParamsLp.height = height;
    mMarginLayoutParamsLp.setMarginStart(lateralSpacing);
    mMarginLayoutParamsLp.setMarginEnd(lateralSpacing);
    view.setLayoutParams(mMarginLayoutParamsLp);
  }

  @Override
  public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Each value is read back under the key onSaveInstanceState writes. Missing paths fall back to
    // StringX.empty(), while the OCR results are given no default.
    mOcrIdCardUploadPresenterApi.setPortraitImageFilePath(
        ObjectX.safeRun(
            savedInstanceState,
            mBundle ->
                mBundle.getString("PORTRAIT_FACE_ID_CARD_IMAGE_PATH"),
            StringX.empty()));

    mOcrIdCardUploadPresenterApi.setPortraitOcrResultBean(
        ObjectX.safeRun(
            savedInstanceState,
            mBundle ->
                (OcrResultBean) mBundle.getParcelable(
                    "KEY_ORC_RESULT_BEAN_FOR_PORTRAIT_FACE_ID_CARD")));

    mOcrIdCardUploadPresenterApi.setNationalEmblemImageFilePath(
        ObjectX.safeRun(
            savedInstanceState,
            mBundle ->
                mBundle.getString("NATIONAL_EMBLEM_ID_CARD_IMAGE_PATH"),
            StringX.empty()));

    mOcrIdCardUploadPresenterApi.setNationalEmblemOcrResultBean(
        ObjectX.safeRun(
            savedInstanceState,
            mBundle ->
                (OcrResultBean) mBundle.getParcelable(
                    "KEY_ORC_RESULT_BEAN_FOR_NATIONAL_EMBLEM_ID_CARD")));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an OK result from the portrait request updates portrait data; a cancelled capture keeps
    // the previous path and OCR result.
    if (requestCode == OcrBasicApi.OCRFlags.PORTRAIT_FACE_ID_CARD_FLAG && resultCode == Activity.RESULT_OK) {
      mOcrIdCardUploadPresenterApi.setPortraitImageFilePath(
          ObjectX.safeRun(
              data,
              mData ->
                  mData.getStringExtra("PORTRAIT_FACE_ID_CARD_IMAGE_PATH"),
              StringX.empty()));

      mOcrIdCardUploadPresenterApi.setPortraitOcrResultBean(
          ObjectX.safeRun(
              data,
              mData ->
                  (OcrResultBean) mData.getParcelableExtra(
                      "KEY_ORC_RESULT_BEAN_FOR_PORTRAIT_FACE_ID_CARD")));

    } else if (requestCode == OcrIdCardUploadResultActivity.REQUEST_CODE) {
      // The result page closes the business that had nothing after this page.
      getWbxBizActivityDelegate().onCallback(Status.SUCCESS, "");
      // This branch does not check the result code, so any return from the result page reports
      // success and then disposes the business controller.
      getWbxController().disposeBusinessController();
    } else if (requestCode == OcrBasicApi.OCRFlags.NATIONAL_EMBLEM_ID_CARD_FLAG && resultCode == Activity.RESULT_OK) {

      mOcrIdCardUploadPresenterApi.setNationalEmblemImageFilePath(
          ObjectX.safeRun(
              data,
              mData ->
                  mData.getStringExtra(
                      "NATIONAL_EMBLEM_ID_CARD_IMAGE_PATH"),
              StringX.empty()));

      mOcrIdCardUploadPresenterApi.setNationalEmblemOcrResultBean(
          ObjectX.safeRun(
              data,
              mData ->
                  (OcrResultBean) mData.getParcelableExtra(
                      "KEY_ORC_RESULT_BEAN_FOR_NATIONAL_EMBLEM_ID_CARD")));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // These keys must match those read in onRestoreInstanceState, or the values are lost when the
    // activity is recreated.
    bundle.putString(
        "PORTRAIT_FACE_ID_CARD_IMAGE_PATH",
        mOcrIdCardUploadPresenterApi.getPortraitImageFilePath());
    bundle.putParcelable(
        "KEY_ORC_RESULT_BEAN_FOR_PORTRAIT_FACE_ID_CARD",
        mOcrIdCardUploadPresenterApi.getPortraitOcrResultBean());

    bundle.putString(
        "NATIONAL_EMBLEM_ID_CARD_IMAGE_PATH",
        mOcrIdCardUploadPresenterApi.getNationalEmblemImageFilePath());

    bundle.putParcelable(
        "KEY_ORC_RESULT_BEAN_FOR_NATIONAL_EMBLEM_ID_CARD",
        mOcrIdCardUploadPresenterApi.getNationalEmblemOcrResultBean());
    super.onSaveInstanceState(bundle);
  }

  @Override
  public void onDisplayOcrBitmap(Bitmap bitmap, int takeFlag) {

    // A takeFlag matching neither side leaves both images unchanged but still re-checks the submit
    // button.
    if (takeFlag == OcrBasicApi.OCRFlags.PORTRAIT_FACE_ID_CARD_FLAG) {
      mPortraitImg.setImageBitmap(bitmap);

    } else if (takeFlag == OcrBasicApi.OCRFlags.NATIONAL_EMBLEM_ID_CARD_FLAG) {
      mNationalEmblemImg.setImageBitmap(bitmap);
    }

    checkEnableSubmit();
  }

  @Override
  public void onClickRestricted(View v) {

    // Clicks are ignored while the support bar disallows business access.
    if (!getWbxSupportBar().isAllowBizAccessing()) {
      return;
    }

    if (v == mPortraitFaceRl) {
      Navigation.goORCSourcePageForResult(this, OcrBasicApi.OCRFlags.PORTRAIT_FACE_ID_CARD_FLAG);

    } else if (v == mNationalEmblemRl) {
      Navigation.goORCSourcePageForResult(this, OcrBasicApi.OCRFlags.NATIONAL_EMBLEM_ID_CARD_FLAG);

    } else if (v == mSubmitBtn) {
      // Submitting is left to the presenter; the button reaches this point only after both images
      // are shown and it has been enabled.
      mOcrIdCardUploadPresenterApi.onHttpOcrIdCardUpload();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The listener is attached here and removed in onPause, so taps cannot start navigation or an
    // upload while the activity is paused.
    ViewX.setOnClickRestrictedListener(this, mPortraitFaceRl, mNationalEmblemRl, mSubmitBtn);
  }

  @Override
  public void onPause() {
    super.onPause();
    ViewX.setOnClickRestrictedListener(null, mPortraitFaceRl, mNationalEmblemRl, mSubmitBtn);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    WbxBizActivityDelegate wbxBizActivityDelegate;
    // super runs first, then one of three paths. The AUTO_CHECK_CER evoke code reports success,
    // and an auth item reports a user-cancelled failure; both then dispose the controller. Any
    // other case moves to the next business and returns without disposing.
    if (getWbxBundle().getOriginEvokeCode() == EvokeCode.AUTO_CHECK_CER) {
      wbxBizActivityDelegate = getWbxBizActivityDelegate();
      wbxBizActivityDelegate.onCallback(Status.SUCCESS, "");
    } else {
      if (getWbxBundle().isAuthItem()) {
        wbxBizActivityDelegate = getWbxBizActivityDelegate();
        wbxBizActivityDelegate
            .onCallback(
                Status.FAIL, getString(R.string.wbx_sdk_biz_user_canceled_authentication_hint));

      } else {
        getWbxController().nextBusiness();
        return;
      }
    }
    getWbxController().disposeBusinessController();
  }
}
