package com.fenretix.pictureselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture with a crop frame of a fixed aspect ratio that the user moves by dragging. The frame is kept in
 * picture coordinates and starts as the largest centred frame.
 */
public class CropImageView extends View {

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF display = new RectF();
    private final RectF frameOnScreen = new RectF();

    private Bitmap bitmap;
    private final Rect crop = new Rect();
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * @param aspectX with aspectY the frame's aspect ratio
     */
    public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
        this.bitmap = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int frameWidth = width;
        int frameHeight = (int) ((long) width * aspectY / aspectX);
        if (frameHeight > height) {
            frameHeight = height;
            frameWidth = (int) ((long) height * aspectX / aspectY);
        }
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        crop.set(left, top, left + frameWidth, top + frameHeight);
        invalidate();
    }

    /**
     * The part of the picture inside the frame.
     */
    public Bitmap crop() {
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        display.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, display, bitmapPaint);
        frameOnScreen.set(left + crop.left * scale, top + crop.top * scale,
                left + crop.right * scale, top + crop.bottom * scale);
        canvas.drawRect(display.left, display.top, display.right, frameOnScreen.top, shadePaint);
        canvas.drawRect(display.left, frameOnScreen.bottom, display.right, display.bottom, shadePaint);
        canvas.drawRect(display.left, frameOnScreen.top, frameOnScreen.left, frameOnScreen.bottom, shadePaint);
        canvas.drawRect(frameOnScreen.right, frameOnScreen.top, display.right, frameOnScreen.bottom, shadePaint);
        canvas.drawRect(frameOnScreen, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) ((event.getX() - lastX) / scale);
                int dy = (int) ((event.getY() - lastY) / scale);
                dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
                dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
                crop.offset(dx, dy);
                lastX += dx * scale;
                lastY += dy * scale;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
