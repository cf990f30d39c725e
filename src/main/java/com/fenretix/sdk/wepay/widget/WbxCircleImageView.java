package com.fenretix.sdk.wepay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view drawn inside the largest circle that fits it.
 */
public class WbxCircleImageView extends AppCompatImageView {

    private final Path mClipPath = new Path();

    public WbxCircleImageView(Context context) {
        super(context);
    }

    public WbxCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WbxCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClipPath.reset();
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
