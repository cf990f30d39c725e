package com.fenretix.ocr.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {
    /**
     * 从相机采集的数据转成bitmap
     *
     * @param data   相机采集流数据
     * @param width  自定义宽
     * @param height 自定义高
     * @return 转换失败时返回null
     */
    public static Bitmap getBitmapFromByte(byte[] data, int width, int height) {
        // data must be an NV21 frame of width*height*3/2 bytes, so 640x480 needs 460800 bytes.
        final YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
        // The buffer starts at the raw frame size; a quality-100 JPEG is usually smaller, and the
        // stream grows if it is not.
        ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
        // This returns null when JPEG compression fails. A decode failure can also come back as
        // null from decodeByteArray.
        if (image.compressToJpeg(new Rect(0, 0, width, height), 100, os)) {
            byte[] tmp = os.toByteArray();
            return BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
        }
        return null;
    }

    /**
     * 判断bitmap对象是否为空
     *
     * @param src 源图片
     * @return {@code true}: 是<br>{@code false}: 否
     */
    private static boolean isEmptyBitmap(final Bitmap src) {
        return src == null || src.getWidth() == 0 || src.getHeight() == 0;
    }

    /**
     * 旋转Bitmap，仅支持90、180、270度（负角度先换算为正角度），其它角度返回源Bitmap
     *
     * @param src   源Bitmap
     * @param angle 旋转角度
     * @return 旋转后的Bitmap
     */
    public static Bitmap rotateBitmap(final Bitmap src, int angle) {
        // Only one turn is added, so -90 becomes 270. Values below -360, and 360 itself, fall to
        // the else branch and return src unchanged.
        if (angle < 0) angle += 360;
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, srcWidth / 2f, srcHeight / 2f);
        int width = srcWidth;
        int height = srcHeight;
        float translateX = 0;
        float translateY = 0;
        if (angle == 90) {
            width = srcHeight;
            height = srcWidth;
            translateX = srcHeight;
        } else if (angle == 180) {
            translateX = srcWidth;
            translateY = srcHeight;
        } else if (angle == 270) {
            width = srcHeight;
            height = srcWidth;
            translateY = srcWidth;
        } else {
            return src;
        }

        float[] values = new float[9];
        matrix.getValues(values);
        float x1 = values[Matrix.MTRANS_X];
        float y1 = values[Matrix.MTRANS_Y];
        // Worked example for 90 degrees on 100x50: the centre rotation gives translation (75,
        // -25). Post-translating by (50-75, 0+25) leaves (50, 0), so the content fills a 50x100
        // canvas.
        matrix.postTranslate(translateX - x1, translateY - y1);
        // The result is always a new ARGB_8888 bitmap whatever src's config. src is not recycled,
        // and the caller keeps ownership of both.
        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(ret);
        canvas.drawBitmap(src, matrix, paint);
        return ret;
    }

    /**
     * 保存图片
     *
     * @param src      源图片
     * @param file     要保存到的文件
     * @param format   格式
     * @return {@code true}: 成功<br>{@code false}: 失败
     */
    public static boolean save(final Bitmap src,
                               final File file,
                               final Bitmap.CompressFormat format) {
        // This overload never recycles src.
        return save(src, file, format, false);
    }

    /**
     * 保存图片
     *
     * @param src      源图片
     * @param file     要保存到的文件
     * @param format   格式
     * @param recycle  是否回收
     * @return {@code true}: 成功<br>{@code false}: 失败
     */
    public static boolean save(final Bitmap src,
                               final File file,
                               final Bitmap.CompressFormat format,
                               final boolean recycle) {
        // A null or zero-sized bitmap fails before any file is touched.
        if (isEmptyBitmap(src) || !FileUtils.createOrExistsFile(file)) return false;
        System.out.println(src.getWidth() + ", " + src.getHeight());
        OutputStream os = null;
        boolean ret = false;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless and ignores the quality value.
            ret = src.compress(format, 100, os);
            // The bitmap is recycled only after the stream opened. If opening the file throws, src
            // stays usable even with recycle set.
            if (recycle && !src.isRecycled()) src.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeIO(os);
        }
        return ret;
    }

    /**
     * 保存图片
     *
     * @param src      源图片
     * @param filePath 要保存到的文件路径
     * @param format   格式
     * @return {@code true}: 成功<br>{@code false}: 失败
     */
    public static boolean save(final Bitmap src,
                               final String filePath,
                               final Bitmap.CompressFormat format) {
        return save(src, FileUtils.getFileByPath(filePath), format, false);
    }

    /**
     * 保存图片
     *
     * @param src      源图片
     * @param filePath 要保存到的文件路径
     * @param format   格式
     * @param recycle  是否回收
     * @return {@code true}: 成功<br>{@code false}: 失败
     */
    public static boolean save(final Bitmap src,
                               final String filePath,
                               final Bitmap.CompressFormat format,
                               final boolean recycle) {
        return save(src, FileUtils.getFileByPath(filePath), format, recycle);
    }
}
