/*
 * Draws QR codes and CODE-128 bar codes as bitmaps. The ZXing MultiFormatWriter encodes the text
 * into a BitMatrix scaled to the requested size, and toBitmap copies it pixel for pixel into a
 * bitmap.
 */
package com.fenretix.zxing.wrapper.encode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws QR codes and CODE-128 bar codes as bitmaps.
 */
public final class CodeCreator {

    private CodeCreator() {
    }

    /**
     * A square QR code of size x size pixels.
     */
    public static Bitmap createQRCode(String content, int size) throws WriterException {
        // UTF-8 lets non-ASCII text encode as written, level M is the error correction, and a
        // margin of 1 keeps a one-module quiet zone around the code.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints));
    }

    /**
     * A CODE-128 bar code of width x height pixels.
     */
    public static Bitmap createBarCode(String content, int width, int height) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A margin of 0 lets the bars reach the edges of the bitmap.
        hints.put(EncodeHintType.MARGIN, 0);
        return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height, hints));
    }

    /**
     * Set cells become black and clear cells white, written row by row into one array at offset y
     * * width + x; a 3-wide matrix puts cell (1, 2) at index 7.
     */
    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 holds the opaque colours exactly, and width is passed as the stride because
        // rows lie back to back in the array.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
