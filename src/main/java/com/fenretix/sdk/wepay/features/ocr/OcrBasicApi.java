/*
 * Constants and a view contract for an OCR capture flow over ID cards and bank cards. A flag from
 * 1 to 4 says which card side is being shot; image file names are fixed per side; the nested key
 * holders name the intent and saved-state extras that carry the flag and the recognised results. A
 * view taking part must hand out a failure handler delegate, which the presenter uses for loading,
 * failure and render calls.
 */
package com.fenretix.sdk.wepay.features.ocr;

import com.fenretix.sdk.wepay.features.AbstractWbxViewApi;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.ViewAPI;
import com.fenretix.utils.annotation.Description;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ViewAPI
public interface OcrBasicApi extends AbstractWbxViewApi {
    String BANK_CARD_NUMBER_IMAGE_FILENAME = "bank_card_number_image.jpg";
    String BANK_CARD_SIGN_IMAGE_FILENAME = "bank_card_sign_image.jpg";
    String NATIONAL_EMBLEM_ID_CARD_IMAGE_FILENAME = "national_emblem_id_card_image.jpg";
    String PORTRAIT_FACE_ID_CARD_IMAGE_FILENAME = "portrait_face_id_card_image.jpg";
    float GOLDEN = 0.618f; // 黄金分割比例
    float BASIC_CENTER_RECT = 0.7f;
    String IMAGE_SUFFIX = "jpg";

    /**
     * Must not return null: OcrBasicPresenter stores it once in onCreate and calls it on every
     * loading or failure event without a check.
     */
    WbxFailureHandlerActivityDelegate getWbxFailureHandlerActivityDelegate();

    /**
     * With SOURCE retention the annotation is gone from class files, so it only marks parameters;
     * its fields are still plain compile-time constants that the presenter compares directly.
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    @interface OCRFlags {

        @Description("身份证人像面")
        int PORTRAIT_FACE_ID_CARD_FLAG = 1;
        @Description("身份证国徽面")
        int NATIONAL_EMBLEM_ID_CARD_FLAG = 2;
        @Description("银行卡卡号面")
        int BANK_CARD_NUMBER_FLAG = 3;
        @Description("银行卡签名面")
        int BANK_CARD_SIGN_FLAG = 4;
    }


    /**
     * Each key's value is its own name or a shortened form of it; they are used as intent extra
     * names and as a saved-state key.
     */
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    @interface OCRKeys {
        // The recognised result bean is stored under these four keys as a Parcelable.
        @Description("上传ORC后返回人像面身份证内容")
        String KEY_ORC_RESULT_BEAN_FOR_PORTRAIT_FACE_ID_CARD = "KEY_ORC_RESULT_BEAN_FOR_PORTRAIT_FACE_ID_CARD";
        @Description("上传ORC后返回国徽面身份证内容")
        String KEY_ORC_RESULT_BEAN_FOR_NATIONAL_EMBLEM_ID_CARD = "KEY_ORC_RESULT_BEAN_FOR_NATIONAL_EMBLEM_ID_CARD";
        @Description("上传ORC后返回银行卡卡号面身份证内容")
        String KEY_ORC_RESULT_BEAN_FOR_BANK_CARD_NUMBER = "KEY_ORC_RESULT_BEAN_FOR_BANK_CARD_NUMBER";
        @Description("上传ORC后返回银行卡签名面身份证内容")
        String KEY_ORC_RESULT_BEAN_FOR_BANK_CARD_SIGN = "KEY_ORC_RESULT_BEAN_FOR_BANK_CARD_SIGN";

        // Used three ways: the launch extra for both camera activities, the saved-instance key for
        // the flag, and an echo of the flag in every success result.
        @Description("照片标签")
        String KEY_TAKE_FLAG = "TAKE_FLAG";

        @Description("身份证人像面图片路经")
        String KEY_PORTRAIT_FACE_ID_CARD_IMAGE_PATH = "PORTRAIT_FACE_ID_CARD_IMAGE_PATH";
        @Description("身份证国徽面图片路经")
        String KEY_NATIONAL_EMBLEM_ID_CARD_IMAGE_PATH = "NATIONAL_EMBLEM_ID_CARD_IMAGE_PATH";

        @Description("身份证号码")
        String KEY_ID_CARD_NUMBER = "ID_CARD_NUMBER";
        @Description("身份证有效期")
        String KEY_ID_CARD_PERIOD = "ID_CARD_PERIOD";
        // The presenter fills this from the result bean's getIdCardNumber value.
        @Description("银行卡卡号")
        String KEY_BANK_CARD_NUMBER = "BANK_CARD_NUMBER";
    }
}
