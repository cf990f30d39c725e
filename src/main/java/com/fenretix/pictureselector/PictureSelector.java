package com.fenretix.pictureselector;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the picture selection for a result: {@code onActivityResult} of the activity gets RESULT_OK with a
 * {@link PictureBean} under "picture_result", or RESULT_CANCELED.
 */
public class PictureSelector {

    private final Activity activity;
    private final int requestCode;

    private PictureSelector(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public static PictureSelector create(Activity activity, int requestCode) {
        return new PictureSelector(activity, requestCode);
    }

    /**
     * @param cut crop the picture, square, keeping the cropped part's own size
     */
    public void selectPicture(PictureSelectType type, boolean cut) {
        selectPicture(type, cut, 0, 0, 0, 0);
    }

    /**
     * @param cut          crop the picture
     * @param outputX      width of the crop, with outputY its aspect ratio and the picture's size (0: square,
     *                     the cropped part's own size)
     * @param outputY      height of the crop
     * @param targetWidth  when both target sizes are above 0, the picture is scaled down to fit in them
     * @param targetHeight see targetWidth
     */
    public void selectPicture(PictureSelectType type, boolean cut, int outputX, int outputY, int targetWidth, int targetHeight) {
        Intent intent = new Intent(activity, PictureSelectActivity.class)
                .putExtra(PictureSelectActivity.EXTRA_TYPE, type)
                .putExtra(PictureSelectActivity.EXTRA_CUT, cut)
                .putExtra(PictureSelectActivity.EXTRA_OUTPUT_X, outputX)
                .putExtra(PictureSelectActivity.EXTRA_OUTPUT_Y, outputY)
                .putExtra(PictureSelectActivity.EXTRA_TARGET_WIDTH, targetWidth)
                .putExtra(PictureSelectActivity.EXTRA_TARGET_HEIGHT, targetHeight);
        activity.startActivityForResult(intent, requestCode);
    }
}
