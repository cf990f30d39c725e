package com.fenretix.ocr.camera;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 拍照结果图片处理
 */
public final class EhkOcrImageUtil {

    private EhkOcrImageUtil() {
    }

    /**
     * JPEG-encodes the bitmap, lowering the quality from 100 in steps of 5 until the bytes fit
     * maxByteSize. At quality 0 the smallest result is returned even if it is still larger.
     */
    public static byte[] compressByQuality(Bitmap src, long maxByteSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        src.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > maxByteSize && quality > 0) {
            quality = Math.max(quality - 5, 0);
            baos.reset();
            src.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }
}
