package com.fenretix.sdk.wepay.features.ocr;

import com.fenretix.sdk.wepay.domain.bean.OcrResultBean;

/**
 * The ID-card upload page's presenter: each side's photo path and recognition result, and the
 * submit of both sides.
 */
public interface OcrIdCardUploadPresenterApi {

    void onHttpOcrIdCardUpload();

    String getPortraitImageFilePath();

    void setPortraitImageFilePath(String path);

    OcrResultBean getPortraitOcrResultBean();

    void setPortraitOcrResultBean(OcrResultBean bean);

    String getNationalEmblemImageFilePath();

    void setNationalEmblemImageFilePath(String path);

    OcrResultBean getNationalEmblemOcrResultBean();

    void setNationalEmblemOcrResultBean(OcrResultBean bean);
}
