/*
 * An EditText that does not use the base text rendering and instead draws a row of mPasswordLength
 * cells itself. It draws a rounded border, a white fill inset 2px, vertical split lines between
 * cells, and for each entered character either a dot or the character centred in its cell. Style
 * values are read once from XML attributes in the constructor into fields and two Paint objects.
 * Each setter updates its field, and the paint where one holds the value, then calls invalidate to
 * redraw.
 */
package com.fenretix.sdk.wepay.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.fenretix.sdk.wepay.R;
import com.fenretix.utils.extentions.AndroidX;

/**
 * 输入框
 */
public class EhkPasswordEditText extends AppCompatEditText {
    /**
     * 边线间隔值
     */
    private final static int DEFAULT_CONT_MARGIN = 2;

    /**
     * 线宽
     */
    private final static int DEFAULT_SPLIT_LINE_WIDTH = 2;

    /**
     * mTextPaint fills dots and characters. mBoxDecorationPaint is shared by border, background
     * and split lines, so each draw step sets its own colour before drawing.
     */
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 画边框和所有边框之间的线
     */
    private final Paint mBoxDecorationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 边框圆角矩形
     */
    private RectF mBorderRect;
    /**
     * 背景圆角矩形
     */
    private RectF mBackgroundRect;
    /**
     * 输入密码长度
     */
    private int mPasswordLength;
    /**
     * 边框颜色
     */
    private int mBorderColor;
    /**
     * 边框宽度
     */
    private float mBorderWidth;
    /**
     * 密码颜色
     */
    private int mPasswordColor;
    /**
     * 密码宽度
     */
    private float mPasswordWidth;
    /**
     * 文本类型
     */
    private InputType mInputType;
    /**
     * 边线颜色
     */
    private final int mBorderSplitColor;
    /**
     * 边框圆度
     */
    private float mBorderRadius;
    /**
     * 密码圆
     */
    private float mPasswordRadius;

    public EhkPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Not focusable, so taps do not focus this field; its text is set by code.
        setFocusable(false);
        final Resources resources = getResources();
        final int defaultBorderColor = resources.getColor(R.color.wbx_sdk_passwordInputBorderColor);
        final int defaultDecorationColor = resources.getColor(R.color.wbx_sdk_passwordInputSplitColor);
        final int defaultBoxPasswordColor = resources.getColor(R.color.wbx_sdk_colorBlack);
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EhkPasswordEditText, 0, 0);
        try {
            mBorderColor = array.getColor(R.styleable.EhkPasswordEditText_borderColor, defaultBorderColor);
            mBorderSplitColor = array.getColor(R.styleable.EhkPasswordEditText_borderSplitColor, defaultDecorationColor);
            mBorderWidth = array.getDimension(R.styleable.EhkPasswordEditText_borderWidth, AndroidX.dp2px(context, 1.0f));
            mBorderRadius = array.getDimension(R.styleable.EhkPasswordEditText_borderRadius, 0f);
            // Six cells unless the layout sets passwordLength.
            mPasswordLength = array.getInt(R.styleable.EhkPasswordEditText_passwordLength, 6);
            mPasswordColor = array.getColor(R.styleable.EhkPasswordEditText_passwordColor, defaultBoxPasswordColor);
            mPasswordWidth = array.getDimension(R.styleable.EhkPasswordEditText_passwordWidth, AndroidX.dp2px(context, 10.0f));
            mPasswordRadius = array.getDimension(R.styleable.EhkPasswordEditText_passwordRadius, AndroidX.dp2px(context, 3.0f));
            // The attribute is used as an index into the enum constants in declaration order: 0
            // gives PASSWORD, 1 gives TEXT, and any other value throws
            // ArrayIndexOutOfBoundsException.
            mInputType = InputType.class.getEnumConstants()[array.getInt(R.styleable.EhkPasswordEditText_ehkInputType, 0)];
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            array.recycle();
        }

        mBoxDecorationPaint.setStrokeWidth(mBorderWidth);
        mBoxDecorationPaint.setColor(mBorderColor);

        mTextPaint.setStrokeWidth(mPasswordWidth);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mPasswordColor);
    }

    /**
     * 画背景
     *
     * @param canvas 画布
     */
    private void drawBoxBackground(Canvas canvas) {
        if (mBackgroundRect == null || mBackgroundRect.right != getMeasuredWidth() - DEFAULT_CONT_MARGIN || mBackgroundRect.bottom != getMeasuredHeight() - DEFAULT_CONT_MARGIN) {
            // Built from the current size and rebuilt when that size changes. It is inset 2px on
            // every side.
            mBackgroundRect = new RectF(DEFAULT_CONT_MARGIN, DEFAULT_CONT_MARGIN, getMeasuredWidth() - DEFAULT_CONT_MARGIN, getMeasuredHeight() - DEFAULT_CONT_MARGIN);
        }
        // White is fixed here. Because the paint keeps this colour afterwards, the other draw
        // steps set their own colour first.
        mBoxDecorationPaint.setColor(0xFFFFFFFF);
        canvas.save();
        canvas.drawRoundRect(mBackgroundRect, mBorderRadius, mBorderRadius, mBoxDecorationPaint);
        canvas.restore();
    }

    /**
     * 画边框
     *
     * @param canvas 画布
     */
    private void drawBoxBorder(Canvas canvas) {
        // Cached and rebuilt only when the measured width or height no longer matches the rect's
        // right or bottom.
        if (mBorderRect == null || mBorderRect.right != getMeasuredWidth() || mBorderRect.bottom != getMeasuredHeight()) {
            mBorderRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        mBoxDecorationPaint.setColor(mBorderColor);
        canvas.save();
        canvas.drawRoundRect(mBorderRect, mBorderRadius, mBorderRadius, mBoxDecorationPaint);
        canvas.restore();
    }

    /**
     * 画边线
     *
     * @param canvas 画布
     */
    private void drawBoxSplitLine(Canvas canvas) {
        mBoxDecorationPaint.setColor(mBorderSplitColor);
        // This width stays on the shared paint after the loop, so later strokes use 2px until
        // setBorderWidth sets it again.
        mBoxDecorationPaint.setStrokeWidth(DEFAULT_SPLIT_LINE_WIDTH);
        final int size = mPasswordLength;
        for (int i = 1; i < size; i++) {
            // Line i sits at i/size of the width, using integer division: width 300 with 6 cells
            // puts lines at 50, 100, 150, 200 and 250. With 0 or 1 cells no line is drawn.
            int x = getMeasuredWidth() * i / size;
            canvas.save();
            // Lines run from y = 2 down to height minus 4.
            canvas.drawLine(x, DEFAULT_CONT_MARGIN, x, getMeasuredHeight() - 2 * DEFAULT_CONT_MARGIN, mBoxDecorationPaint);
            canvas.restore();
        }
    }

    /**
     * 画数字
     *
     * @param canvas 画布
     */
    private void drawText(Canvas canvas) {
        // mPasswordLength must be positive here, or this divides by zero. For width 300 and 6
        // cells, cellWidth is 50 and startX is 25, which is both the first cell's centre and the
        // base of the text size (25 × 1.2 = 30). cellHeight is half the height, used as the
        // vertical centre.
        final int cellWidth = getMeasuredWidth() / mPasswordLength;
        final int startX = cellWidth / 2;
        final int cellHeight = getMeasuredHeight() / 2;
        mTextPaint.setTextSize(startX * 1.2f);
        for (int index = 0; index < this.getEditableText().length(); ++index) {
            // Centre of cell index: 25 + 300 × index / 6 gives 25, 75, 125, and so on.
            final int centerX = startX + getMeasuredWidth() * index / mPasswordLength;
            canvas.save();
            if (mInputType == InputType.TEXT) {
                // Glyph bounds centre the character: x moves left by half its width plus 4px, and
                // the baseline sits half its height below the middle.
                String text = "" + this.getEditableText().charAt(index);
                Rect bounds = new Rect();
                mTextPaint.getTextBounds(text, 0, 1, bounds);
                float xx = bounds.width() / 2.0f;
                float yy = bounds.height() / 2.0f;
                canvas.drawText(text, centerX - xx - DEFAULT_CONT_MARGIN - 2, cellHeight + yy, mTextPaint);
            } else {
                // The dot radius comes from mPasswordRadius.
                canvas.drawCircle(centerX, cellHeight, mPasswordRadius, mTextPaint);
            }
            canvas.restore();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public float getBorderRadius() {
        return mBorderRadius;
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public int getPasswordColor() {
        return mPasswordColor;
    }

    public InputType getPasswordInputType() {
        return mInputType;
    }

    public int getPasswordLength() {
        return mPasswordLength;
    }

    public float getPasswordRadius() {
        return mPasswordRadius;
    }

    public float getPasswordWidth() {
        return mPasswordWidth;
    }

    /**
     * Order matters. The border is drawn first as a filled rounded rect, because the paint keeps
     * its default FILL style. The white background then covers all but a 2px ring, and split lines
     * and marks go on top. super.onDraw is not called, so the EditText's own text, hint and cursor
     * never appear.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawBoxBorder(canvas);
        drawBoxBackground(canvas);
        drawBoxSplitLine(canvas);
        drawText(canvas);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Runs after the text has already changed, so this check rejects nothing. It only skips
        // the base notification and the redraw while the text is longer than the cell count.
        if (text.length() <= mPasswordLength) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            invalidate();
        }
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        mBoxDecorationPaint.setColor(borderColor);
        invalidate();
    }

    public void setBorderRadius(float borderRadius) {
        mBorderRadius = borderRadius;
        invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
        mBoxDecorationPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    public void setPasswordColor(int passwordColor) {
        mPasswordColor = passwordColor;
        mTextPaint.setColor(passwordColor);
        invalidate();
    }

    public void setPasswordInputType(InputType inputType) {
        mInputType = inputType;
        invalidate();
    }

    /**
     * Takes effect on the next draw, which recomputes cell widths and split lines, and on later
     * onTextChanged checks; must stay positive.
     */
    public void setPasswordLength(int passwordSize) {
        mPasswordLength = passwordSize;
        invalidate();
    }

    public void setPasswordRadius(float passwordRadius) {
        mPasswordRadius = passwordRadius;
        invalidate();
    }

    public void setPasswordWidth(float passwordWidth) {
        mPasswordWidth = passwordWidth;
        mTextPaint.setStrokeWidth(passwordWidth);
        invalidate();
    }

    /**
     * Declaration order is significant, since the ehkInputType attribute selects a constant by
     * position.
     */
    public enum InputType {
        /**
         * 密码
         */
        PASSWORD,
        /**
         * 文本
         */
        TEXT,
    }
}
