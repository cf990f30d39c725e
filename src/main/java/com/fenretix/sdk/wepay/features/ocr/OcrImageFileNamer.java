package com.fenretix.sdk.wepay.features.ocr;

import com.fenretix.sdk.wepay.features.ocr.OcrBasicApi.OCRFlags;

/**
 * The image name that belongs to each OCR take flag, from the names OcrBasicApi declares. A flag
 * without an image name gives "".
 */
public final class OcrImageFileNamer {

    private OcrImageFileNamer() {
    }

    /**
     * The image name sent with a recognition request.
     */
    public static String nameFor(int takeFlag) {
        return fileNameOf(takeFlag);
    }

    /**
     * The name of the file the photo of this flag is saved under.
     */
    public static String fileNameOf(int takeFlag) {
        switch (takeFlag) {
            case OCRFlags.PORTRAIT_FACE_ID_CARD_FLAG:
                return OcrBasicApi.PORTRAIT_FACE_ID_CARD_IMAGE_FILENAME;
            case OCRFlags.NATIONAL_EMBLEM_ID_CARD_FLAG:
                return OcrBasicApi.NATIONAL_EMBLEM_ID_CARD_IMAGE_FILENAME;
            case OCRFlags.BANK_CARD_NUMBER_FLAG:
                return OcrBasicApi.BANK_CARD_NUMBER_IMAGE_FILENAME;
            case OCRFlags.BANK_CARD_SIGN_FLAG:
                return OcrBasicApi.BANK_CARD_SIGN_IMAGE_FILENAME;
            default:
                return "";
        }
    }
}
