/*
 * A numeric on-screen keyboard built as a LinearLayout: a title bar with a cancel button sits
 * above a non-scrolling 3-column RecyclerView of twelve keys. It binds to one EditText, suppresses
 * the system input method for it, and shows or hides itself by sliding along translationY. It can
 * also shift a chosen view so the EditText stays above the keys. Each key tap goes from
 * KeysViewHolder through the adapter's Consumer into accept. Number modes edit the EditText at the
 * cursor. Password modes leave the EditText alone and keep parallel plain and encrypted digit
 * lists, reporting every change to an OnPasswordKeyChangeListener.
 */
package com.fenretix.sdk.wepay.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.crypto.EhkJNI;
import com.fenretix.sdk.wepay.R;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Supplier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class WbxNumberKeyboard extends LinearLayout implements Consumer<WbxNumberKeyboard.Key> {
    private static final String CONSECUTIVE_REGEX = ("^(?:(\\d)(?!((?<=9)8|(?<=8)7|(?<=7)6|(?<=6)5|(?<=5)4|(?<=4)3|(?<=3)2|(?<=2)1|(?<=1)0){5})(?!" + (char) 1 + "{5})(?!((?<=0)1|(?<=1)2|(?<=2)3|(?<=3)4|(?<=4)5|(?<=5)6|(?<=6)7|(?<=7)8|(?<=8)9){5})){6}$");
    /**
     * Pattern.matches needs the whole buffer to be exactly six digits, and the negative lookahead
     * fails when any digit is followed by five copies of itself, so "111111" does not match while
     * "123456" does.
     */
    private static final String REPEATING_REGEX = "^(?=.*\\d+)(?!.*?([\\d])\\1{5})[\\d]{6}$";
    /**
     * Matched against the whole buffer: two digits, a month 01 to 12, then a day 01 to 31, so
     * "900101" matches; the day is not checked against the month, so "900231" matches as well.
     */
    private static final String BIRTHDAYS_REGEX = "[0-9]{2}(0[1-9]|10|11|12)(0[1-9]|[1-2][0-9]|30|31)";
    /**
     * One dp in pixels, used as the gap between key cells and as a correction in the row height.
     */
    private final int LINE_SPACE_SIZE;
    private final InputMethodManager mInputMethodManager;
    private final int mKeyRowHeight;
    private final int mBindEditTextId;
    private final float mKeyboardTextFontSize;
    private final Vibrator mVibrator;
    /**
     * One encrypted string per password digit, in entry order; it grows and shrinks in step with
     * mPasswordBuffer, which holds the same digits in plain form.
     */
    private final LinkedList<String> mPasswordLinked = new LinkedList<>();
    private int mKeyboardHeight;
    private int mKeyboardFlag;
    private RelativeLayout mTitleRl;
    private TextView mTitleTv;
    private ImageButton mTitleCancelBtn;
    private RecyclerView mKeyboardRv;
    private KeysAdapter mAdapter;
    private EditText mBindEditText;
    private int mAdjustPanViewId;
    private View mAdjustPanView;
    private Animator mAnimator;
    private StringBuffer mPasswordBuffer = new StringBuffer();
    private String mSecret;
    private OnPasswordKeyChangeListener mEhkPasswordKeyChangeListener;
    /**
     * When true, startAnimator returns at once, so showKeyboard and hideKeyboard neither animate
     * nor change visibility.
     */
    private boolean mStillness;
    /**
     * Read in accept without locking; the volatile field lets a supplier set from another thread
     * be seen there.
     */
    private volatile Supplier<Boolean> allowInput;

    public WbxNumberKeyboard(Context context) {
        this(context, null);
    }

    public WbxNumberKeyboard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WbxNumberKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LINE_SPACE_SIZE = (int) AndroidX.dp2px(context, 1.0f);
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The largest z and elevation values make the keyboard draw above sibling views it
        // overlaps.
        setTranslationZ(Float.MAX_VALUE);
        setElevation(Float.MAX_VALUE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WbxNumberKeyboard, defStyleAttr, 0);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // getLayoutDimension returns the WRAP_CONTENT sentinel when the attribute is missing,
        // which selects 29% of the display height; a 2000 px tall screen gives 580 px.
        mKeyboardHeight = ta.getLayoutDimension(R.styleable.WbxNumberKeyboard_wbx_keyboard_height, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mKeyboardHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mKeyboardHeight = (int) (metrics.heightPixels * .29f);
        }
        // Integer math shares the height across four rows: 580 px with a 3 px gap gives 145 - 0 =
        // 145 px per row.
        mKeyRowHeight = mKeyboardHeight / 4 - LINE_SPACE_SIZE / 4;
        // The default text size feeds half the row height into sp2px, so a 145 px row gives 72 sp.
        mKeyboardTextFontSize = ta.getDimension(R.styleable.WbxNumberKeyboard_wbx_keyboard_textSize, AndroidX.sp2px(context, mKeyRowHeight >> 1));
        mKeyboardFlag = ta.getInt(R.styleable.WbxNumberKeyboard_wbx_keyboard_type, KeyboardFlag.NUMBER);
        mBindEditTextId = ta.getResourceId(R.styleable.WbxNumberKeyboard_wbx_keyboard_bind_editTextId, 0);
        mAdjustPanViewId = ta.getResourceId(R.styleable.WbxNumberKeyboard_wbx_keyboard_adjustPanView, 0);
        // Both init calls read from ta, so ta is recycled only after them; the title is added
        // first so it sits above the key grid.
        initTitleRl(context, ta);
        initKeyboardRv(context, ta);
        addView(mTitleRl);
        addView(mKeyboardRv);
        ta.recycle();
    }

    private void initKeyboardRv(Context context, TypedArray ta) {
        mKeyboardRv = new RecyclerView(context);
        mKeyboardRv.setBackgroundColor(ta.getColor(R.styleable.WbxNumberKeyboard_wbx_keyboard_backgroundColor, Color.WHITE));
        mKeyboardRv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mKeyboardHeight));
        mKeyboardRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // With three columns, position 4 is row 1, column 1. The middle column gets left
                // and right gaps that draw the vertical lines. Rows 0 to 2 get top and bottom gaps
                // for the horizontal lines, and row 3 gets only the middle column's sides. With a
                // 3 px gap, the half gaps are 3 / 2 = 1 px.
                int row = position / 3, column = position % 3;
                if (column == 1 && row == 0) {
                    outRect.left = LINE_SPACE_SIZE;
                    outRect.right = LINE_SPACE_SIZE;
                    outRect.top = LINE_SPACE_SIZE;
                } else if (column == 1 && row == 1) {
                    outRect.left = LINE_SPACE_SIZE;
                    outRect.right = LINE_SPACE_SIZE;
                    outRect.top = LINE_SPACE_SIZE;
                    outRect.bottom = LINE_SPACE_SIZE / 2;
                } else if (column == 1 && row == 2) {
                    outRect.left = LINE_SPACE_SIZE;
                    outRect.right = LINE_SPACE_SIZE;
                    outRect.top = LINE_SPACE_SIZE / 2;
                    outRect.bottom = LINE_SPACE_SIZE;
                } else if (column == 1 && row == 3) {
                    outRect.left = LINE_SPACE_SIZE;
                    outRect.right = LINE_SPACE_SIZE;
                } else if (row == 1) {
                    outRect.top = LINE_SPACE_SIZE;
                    outRect.bottom = LINE_SPACE_SIZE / 2;
                } else if (row == 2) {
                    outRect.top = LINE_SPACE_SIZE / 2;
                    outRect.bottom = LINE_SPACE_SIZE;
                } else if (row == 0) {
                    outRect.top = LINE_SPACE_SIZE;
                }
            }
        });
        // Scrolling is turned off because all twelve keys fit in four fixed rows.
        mKeyboardRv.setLayoutManager(new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        mKeyboardRv.setNestedScrollingEnabled(false);
        // The keyboard itself is the adapter's consumer, so every key press lands in accept.
        mAdapter = new KeysAdapter(mKeyRowHeight, mKeyboardTextFontSize, mKeyboardFlag, this);
        mKeyboardRv.setAdapter(mAdapter);
    }

    private void initTitleRl(Context context, TypedArray ta) {
        mTitleRl = new RelativeLayout(context);
        Drawable background = ta.getDrawable(R.styleable.WbxNumberKeyboard_wbx_keyboard_titleLayoutBackground);
        // A missing background attribute falls back to plain white.
        mTitleRl.setBackground(background == null ? new ColorDrawable(Color.WHITE) : background);
        mTitleRl.setPadding(
                ta.getDimensionPixelOffset(R.styleable.WbxNumberKeyboard_wbx_keyboard_leftPadding, 0),
                0,
                ta.getDimensionPixelOffset(R.styleable.WbxNumberKeyboard_wbx_keyboard_rightPadding, 0),
                0
        );
        mTitleRl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ta.getLayoutDimension(R.styleable.WbxNumberKeyboard_wbx_keyboard_titleLayoutHeight, ViewGroup.LayoutParams.WRAP_CONTENT)));
        mTitleRl.addView(mTitleTv = new TextView(context));
        String titleText = ta.getString(R.styleable.WbxNumberKeyboard_wbx_keyboard_titleText);
        // Without title text the TextView gets zero width; with text it spans the bar and centres
        // its text.
        RelativeLayout.LayoutParams titleTvParams = new RelativeLayout.LayoutParams(titleText == null ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTvParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mTitleTv.setLayoutParams(titleTvParams);
        mTitleTv.setGravity(Gravity.CENTER);
        mTitleTv.setSingleLine();
        mTitleTv.setLines(1);
        // The TextView's hash code serves as its id so the cancel button's ALIGN_RIGHT rule can
        // refer to it.
        mTitleTv.setId(mTitleTv.hashCode());
        mTitleTv.setText(titleText);
        RelativeLayout.LayoutParams cancelBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // With a title, the button's right edge matches the full-width title; without one, it gets
        // both parent-left and parent-right rules.
        if (titleText != null) {
            cancelBtnParams.addRule(RelativeLayout.ALIGN_RIGHT, mTitleTv.getId());
        } else {
            cancelBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }
        mTitleRl.addView(mTitleCancelBtn = new ImageButton(context));
        mTitleCancelBtn.setLayoutParams(cancelBtnParams);
        mTitleCancelBtn.setBackground(ta.getDrawable(R.styleable.WbxNumberKeyboard_wbx_keyboard_titleCancelButtonBackground));
        mTitleCancelBtn.setImageResource(ta.getResourceId(R.styleable.WbxNumberKeyboard_wbx_keyboard_titleCancelButtonImage, R.drawable.wbx_sdk_ic_keyboard_arrow_down));
        // The cancel button only hides the keyboard; it does not clear any entered digits.
        ViewX.setOnClickRestrictedListener($ -> hideKeyboard(), mTitleCancelBtn);
    }

    private void startAnimator(boolean show) {
        if (isStillness()) return;
        float[] values = new float[2];
        // Showing slides from one measured height below to 0; hiding does the reverse. The view
        // must already be measured for the distance to be non-zero.
        if (show) {
            values[0] = getMeasuredHeight();
            values[1] = 0f;
        } else {
            values[0] = 0f;
            values[1] = getMeasuredHeight();
        }
        // A running slide is cancelled so two animators never drive translationY at once.
        if (mAnimator != null && mAnimator.isStarted())
            mAnimator.cancel();
        mAnimator = ObjectAnimator.ofFloat(this, "translationY", values);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // onAnimationEnd calls this too, so each finished run drops its listeners and
                // cannot act again.
                if (animation != null)
                    animation.removeAllListeners();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The pan is applied after the slide-in ends, when the keyboard's final position
                // is known. The view becomes INVISIBLE through super because this class ignores
                // setVisibility.
                onAnimationCancel(animation);
                if (show)
                    setAdjustPan(true);
                else
                    WbxNumberKeyboard.super.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The view is made visible before it slides in. The pan is undone at the start of
                // a hide so the panned view moves back while the keys slide out.
                if (show)
                    WbxNumberKeyboard.super.setVisibility(VISIBLE);
                else
                    setAdjustPan(false);
            }
        });
        mAnimator.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.start();
    }

    @Override
    public void accept(Key primaryCode) {
        // Key presses are ignored until an EditText is bound, either directly or through the id
        // resolved in onAttachedToWindow.
        if (mBindEditText == null)
            return;
        // A supplier returning false blocks every key, delete included, and only reports the
        // attempt.
        if (null != allowInput && !allowInput.get()) {
            if (null != mEhkPasswordKeyChangeListener) {
                mEhkPasswordKeyChangeListener.onInputForbiddenAttempt();
            }
            return;
        }
        int codeInt = Key.getPrimaryCode(primaryCode);
        Editable editable = mBindEditText.getText();
        int start = mBindEditText.getSelectionStart();
        // Both password modes share one path; they differ only in whether the adapter shuffled the
        // digits.
        boolean isPassword = mKeyboardFlag == KeyboardFlag.PASSWORD_RANDOM || mKeyboardFlag == KeyboardFlag.PASSWORD_ORDER;
        if (codeInt == Keyboard.KEYCODE_DELETE) {
            if (isPassword) {
                // In password mode, delete drops the last plain and the last encrypted digit
                // together and vibrates only if something was removed. The listener is still told
                // of the now shorter list, with empty key and cipher.
                if (!mPasswordLinked.isEmpty()) {
                    mPasswordBuffer.setLength(Math.max(0, mPasswordBuffer.length() - 1));
                    mPasswordLinked.removeLast();
                    AndroidX.postTouchFeed(mVibrator);
                }
                if (null != mEhkPasswordKeyChangeListener) {
                    LinkedList<String> list = new LinkedList<>(mPasswordLinked);
                    mEhkPasswordKeyChangeListener.onKeyChange(mBindEditText.getEditableText(), "", "", list);
                }
                return;
            }
            // Outside password mode, delete removes the character before the cursor; an empty
            // field or a cursor at 0 is a no-op without vibration.
            if (editable == null || editable.length() <= 0 || start <= 0)
                return;
            editable.delete(start - 1, start);
        } else if (codeInt == -3) {
            hideKeyboard();
            return;
        } else {
            // A digit or 'X' key's code is its character, so code '7' becomes the string "7".
            String key = Character.toString((char) codeInt);
            if (isPassword) {
                // The secret is read on each press, so setSecret affects only digits typed after
                // it. The listener gets a copy of the list so it cannot change the keyboard's own
                // list.
                String s = mSecret;
                String des = EhkJNI.des3Encrypt(key, s, s, "");
                mPasswordBuffer.append(key);
                mPasswordLinked.addLast(des);
                AndroidX.postTouchFeed(mVibrator);
                if (null != mEhkPasswordKeyChangeListener) {
                    LinkedList<String> list = new LinkedList<>(mPasswordLinked);
                    mEhkPasswordKeyChangeListener.onKeyChange(mBindEditText.getEditableText(), key, des, list);
                }
                return;
            } else
                editable.insert(start, key);
        }
        AndroidX.postTouchFeed(mVibrator);
    }

    public void disposePasswordKeyboardCache() {
        // Clears the bound field, both digit lists and the plain buffer; the buffer is replaced
        // with a new StringBuffer rather than emptied.
        if (null != mBindEditText)
            mBindEditText.getEditableText().clear();
        mPasswordLinked.clear();
        mPasswordBuffer = new StringBuffer();
    }

    public void hideKeyboard() {
        // Only starts a slide when not already INVISIBLE, so repeated hides do not restart the
        // animation.
        if (getVisibility() != INVISIBLE) {
            startAnimator(false);
        }
    }

    // Weak if sequential, all the same digit, or shaped like a YYMMDD date.
    public boolean isEasyPassword() {
        // Returns false only when all three checks pass; any other buffer counts as easy. An empty
        // or five-digit buffer fails REPEATING_REGEX and returns true, and "900101" returns true
        // through the date check.
        return !(Pattern.matches(CONSECUTIVE_REGEX, mPasswordBuffer) &&
                Pattern.matches(REPEATING_REGEX, mPasswordBuffer) &&
                !Pattern.matches(BIRTHDAYS_REGEX, mPasswordBuffer));
    }

    public boolean isShowKeyboard() {
        return getVisibility() == VISIBLE;
    }

    public boolean isStillness() {
        return mStillness;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ids from attributes are looked up only under the direct parent. A view set earlier
        // through the setters takes priority over the id.
        ViewGroup parent = (ViewGroup) getParent();
        EditText editText = mBindEditText;
        if (editText == null && mBindEditTextId != 0) {
            editText = parent.findViewById(mBindEditTextId);
        }
        setBindEditText(editText);
        View adjustView = mAdjustPanView;
        if (adjustView == null && mAdjustPanViewId != 0) {
            adjustView = parent.findViewById(mAdjustPanViewId);
        }
        setAdjustPanViewGroup(adjustView);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any running vibration and removes pending repeat-delete callbacks so they do not
        // fire after detachment.
        ObjectX.safeRun(mVibrator, (Consumer<Vibrator>) Vibrator::cancel);
        ObjectX.safeRun(mAdapter, KeysAdapter::dispose);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        final EditText editText = mBindEditText;
        // When the window regains focus with the bound field focused, the system input method is
        // hidden again. The call is posted so it runs after the focus change settles.
        if (editText != null && editText.hasFocus() && hasWindowFocus) {
            editText.post(() -> mInputMethodManager.hideSoftInputFromWindow(mBindEditText.getWindowToken(), 0));
        }
    }

    public void setAdjustPan(boolean show) {
        if (mAdjustPanView != null && mBindEditText != null) {
            // Window coordinates include translations. For example, a field ending at 1300 over
            // keys starting at 1250 moves the pan view up by 50.
            int[] editTextPos = ViewX.getLocationInWindow(mBindEditText);
            int bottom = editTextPos[1] + mBindEditText.getMeasuredHeight();
            int keyboardTop = ViewX.getLocationInWindow(this)[1];
            if (show && bottom > keyboardTop) {
                mAdjustPanView.setTranslationY(-(bottom - keyboardTop));
            } else if (!show && bottom == keyboardTop) {
                mAdjustPanView.setTranslationY(0f);
            }
        }
    }

    public void setAdjustPanViewGroup(View view) {
        mAdjustPanView = view;
    }

    /**
     * Passing null removes the gate, and accept then lets every key through.
     */
    public synchronized void setAllowInput(Supplier<Boolean> allowInput) {
        this.allowInput = allowInput;
    }

    public void setBindEditText(EditText bindEditText) {
        mBindEditText = bindEditText;
        if (bindEditText == null)
            return;
        // The system keyboard is stopped from opening on focus. Focus shows or hides this
        // keyboard, and a click reopens it when the field is already focused. Any focus or click
        // listeners already on the EditText are replaced.
        bindEditText.setShowSoftInputOnFocus(false);
        bindEditText.setOnFocusChangeListener((editText, hasFocus) -> {
            if (hasFocus)
                showKeyboard();
            else
                hideKeyboard();
        });
        bindEditText.setOnClickListener(v -> showKeyboard());
    }

    public void setKeyboardFlag(int flag) {
        mKeyboardFlag = flag;
        // The old adapter's pending callbacks are cleared and a new adapter is built, so
        // PASSWORD_RANDOM gets a fresh shuffle. The password lists are kept.
        ObjectX.safeRun(mAdapter, KeysAdapter::dispose);
        mKeyboardRv.setAdapter(mAdapter = new KeysAdapter(mKeyRowHeight, mKeyboardTextFontSize, mKeyboardFlag, this));
    }

    public void setOnKeyChangeListener(OnPasswordKeyChangeListener onPasswordKeyChangeListener) {
        mEhkPasswordKeyChangeListener = onPasswordKeyChangeListener;
    }

    public void setSecret(String secret) {
        mSecret = secret;
    }

    public void setStillness(boolean stillness) {
        mStillness = stillness;
    }

    /**
     * Calls from outside have no effect; visibility changes only through super calls in the
     * animator listener.
     */
    @Override
    public void setVisibility(int visibility) {
        // do nothing.
    }

    public void showKeyboard() {
        if (mBindEditText != null && mInputMethodManager != null) {
            // Each show hides the system input method as well, posted to the field's queue.
            mBindEditText.post(() -> mInputMethodManager.hideSoftInputFromWindow(mBindEditText.getWindowToken(), 0));
        }
        if (getVisibility() != VISIBLE)
            startAnimator(true);
    }

    public void setTitleCancelButtonBackground(@DrawableRes int id) {
        mTitleCancelBtn.setBackgroundResource(id);
    }

    public void setTitleCancelButtonBackground(Drawable drawable) {
        mTitleCancelBtn.setBackground(drawable);
    }

    public void setTitleCancelButtonImage(@DrawableRes int id) {
        mTitleCancelBtn.setImageResource(id);
    }

    public void setTitleCancelButtonImage(Drawable drawable) {
        mTitleCancelBtn.setImageDrawable(drawable);
    }

    /**
     * Restricts int parameters to the four keyboard modes; PASSWORD_ORDER and PASSWORD_RANDOM both
     * route input to the password lists.
     */
    @IntDef({
            KeyboardFlag.NUMBER, KeyboardFlag.ID_NUMBER,
            KeyboardFlag.PASSWORD_ORDER, KeyboardFlag.PASSWORD_RANDOM
    })
    @Target({ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface KeyboardFlag {
        int NUMBER = 0x0;
        int ID_NUMBER = 0x1;
        int PASSWORD_ORDER = 0x2;
        int PASSWORD_RANDOM = 0x3;
    }

    public interface OnPasswordKeyChangeListener {
        void onInputForbiddenAttempt();
        /**
         * str is the bound field's text, key is the plain digit or "" on delete, ctx is the
         * encrypted digit or "" on delete, and list is a copy of all encrypted digits.
         */
        void onKeyChange(@NonNull Editable str, @NonNull CharSequence key, @NonNull CharSequence ctx, @NonNull LinkedList<String> list);
    }

    /**
     * Pairs a label with a code; accept acts on the code only. DELETE shows an icon, and EMPTY,
     * with code 0, is the disabled blank cell.
     */
    public static class Key {
        public static final Key DELETE = new Key("", Keyboard.KEYCODE_DELETE);
        public static final Key X = new Key("X", 'X');
        public static final Key EMPTY = new Key("", 0);
        private final String keyLabel;
        private final int primaryCode;

        public Key(String keyLabel, int primaryCode) {
            this.keyLabel = keyLabel;
            this.primaryCode = primaryCode;
        }

        public static String getKeyLabel(Key key) {
            return key.keyLabel;
        }

        public static int getPrimaryCode(Key key) {
            return key.primaryCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;

            Key key = (Key) o;

            // Equality uses only the code, so two keys with different labels but the same code are
            // equal.
            return primaryCode == key.primaryCode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(primaryCode);
        }
    }

    /**
     * Builds the twelve key cells, binds them, and sends each press to the consumer. A main-thread
     * Handler drives repeat delete while the delete key is held.
     */
    public static class KeysAdapter extends RecyclerView.Adapter<KeysAdapter.KeysViewHolder> {
        private static final Random RANDOM = ThreadLocalRandom.current();
        private static final Key[] KEYS = new Key[]{
                new Key("1", '1'), new Key("2", '2'), new Key("3", '3'),
                new Key("4", '4'), new Key("5", '5'), new Key("6", '6'),
                new Key("7", '7'), new Key("8", '8'), new Key("9", '9'),
                new Key("0", '0')
        };
        private final Handler mUIHandler;
        private final float mKeyFontSize;
        private final int mRowHeight;
        private final List<Key> mDataList;
        private final int mKeyboardFlag;
        private final Consumer<Key> mConsumer;

        public KeysAdapter(int rowHeight, float keyFontSize, int keyboardFlag, Consumer<Key> consumer) {
            mUIHandler = new Handler(Looper.getMainLooper());
            mDataList = new ArrayList<>();
            mKeyFontSize = keyFontSize;
            mRowHeight = rowHeight;
            mKeyboardFlag = keyboardFlag;
            mConsumer = consumer;
            // KEYS is copied so a shuffle never reorders the shared static array.
            Key[] keys = new Key[KEYS.length];
            System.arraycopy(KEYS, 0, keys, 0, KEYS.length);
            if (keyboardFlag == KeyboardFlag.PASSWORD_RANDOM)
                shuffle(keys);
            mDataList.addAll(Arrays.asList(keys));
            // The extra key is inserted at index 9 and DELETE is added at 11. The bottom row reads
            // X or blank, the tenth digit, delete. In order modes the tenth digit is 0.
            mDataList.add(9, keyboardFlag == KeyboardFlag.ID_NUMBER ? Key.X : Key.EMPTY);
            mDataList.add(Key.DELETE);
        }

        public static Consumer getConsumer(KeysAdapter keysAdapter) {
            return keysAdapter.mConsumer;
        }

        public static List getDataList(KeysAdapter keysAdapter) {
            return keysAdapter.mDataList;
        }

        public static float getKeyFontSize(KeysAdapter keysAdapter) {
            return keysAdapter.mKeyFontSize;
        }

        public static int getRowHeight(KeysAdapter keysAdapter) {
            return keysAdapter.mRowHeight;
        }

        public static Handler getUIHandler(KeysAdapter keysAdapter) {
            return keysAdapter.mUIHandler;
        }

        /**
         * Fisher–Yates: for i from 10 down to 1, the element at i-1 is swapped with a random index
         * in [0, i), so each ordering of the ten digits can occur.
         */
        private <T> void shuffle(T[] array) {
            int count = array.length;
            for (int i = count; i > 0; i--)
                swap(array, RANDOM.nextInt(i), i - 1);
        }

        private <T> void swap(T[] array, int i, int j) {
            T temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }

        public void dispose() {
            // Removes every pending message on the handler, which stops a repeat delete in
            // progress.
            mUIHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull KeysViewHolder holder, int position) {
            holder.bind(holder, position);
        }

        @NonNull
        @Override
        public KeysViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wbx_sdk_item_keyboard_key, parent, false);
            return new KeysViewHolder(view);
        }

        public class KeysViewHolder extends RecyclerView.ViewHolder implements ViewX.OnClickRestrictedListener {
            private final TextView keyTv;
            private final ImageView cancelImg;

            public KeysViewHolder(@NonNull View itemView) {
                super(itemView);
                // Every cell gets the row height computed by the keyboard, so four rows fill its
                // height.
                itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getRowHeight(KeysAdapter.this)));
                // Pressed cells are tinted grey and enabled cells white; disabled cells, such as
                // the blank key, match neither state.
                ColorStateList cs = new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                }, new int[]{Color.parseColor("#DDDDDD"), Color.WHITE});
                itemView.setBackgroundTintList(cs);
                keyTv = itemView.findViewById(R.id.key_tv);
                cancelImg = itemView.findViewById(R.id.cancel_img);
                // Click and repeat handling are attached only when there is a consumer to receive
                // the keys.
                if (getConsumer(KeysAdapter.this) != null) {
                    ViewX.setOnClickRestrictedListener(this, 50L, itemView);
                    // Holding the delete key keeps deleting until released or moved outside
                    itemView.setOnTouchListener(new View.OnTouchListener() {
                        private final AtomicLong mAtomicCount = new AtomicLong(0);
                        private boolean continueBool;

                        // Each run deletes once and posts a new copy of itself, so deletion
                        // repeats every delayedTime ms until the handler is cleared.
                        private Runnable continueDeleteRunnable(final View view, final long delayedTime) {
                            return () -> {
                                onClickRestricted(view);
                                getUIHandler(KeysAdapter.this).postDelayed(continueDeleteRunnable(view, delayedTime), delayedTime);
                            };
                        }

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Any key other than the shared DELETE instance returns false at once
                            // and is left to the click listener.
                            Key key = (Key) getDataList(KeysAdapter.this).get(getAdapterPosition());
                            if (Key.DELETE != key) return false;
                            boolean isInnerBounds = AndroidX.isInnerBounds(v, event);
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    // Repeating is armed only if the press starts inside the cell.
                                    // Moving outside ends it, and it cannot start again within the
                                    // same gesture.
                                    continueBool = isInnerBounds;
                                    mAtomicCount.set(0);
                                    break;
                                }
                                case MotionEvent.ACTION_MOVE: {
                                    if (continueBool)
                                        continueBool = isInnerBounds;
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    continueBool = false;
                                    break;
                                }
                            }
                            // The count is reset on ACTION_DOWN, so only that event reads 0 and
                            // schedules the first repeat after 500 ms. Later repeats come every
                            // 100 ms.
                            long count = mAtomicCount.getAndIncrement();
                            if (continueBool && count == 0) {
                                getUIHandler(KeysAdapter.this).postDelayed(continueDeleteRunnable(v, 100), 500);
                            }
                            if (!continueBool) {
                                getUIHandler(KeysAdapter.this).removeCallbacksAndMessages(null);
                            }
                            // Returning false lets the click listener still handle a normal tap,
                            // so a short press deletes once.
                            return false;
                        }
                    });
                }
            }

            public void bind(@NonNull KeysViewHolder holder, int position) {
                Key key = (Key) getDataList(KeysAdapter.this).get(position);
                FrameLayout frameLayout = (FrameLayout) holder.itemView;
                // The background is reset on every bind because recycled cells may carry the grey
                // of the blank key.
                frameLayout.setBackgroundColor(Color.WHITE);
                keyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getKeyFontSize(KeysAdapter.this));
                switch (Key.getPrimaryCode(key)) {
                    case Keyboard.KEYCODE_DELETE: {
                        frameLayout.setEnabled(true);
                        cancelImg.setVisibility(View.VISIBLE);
                        keyTv.setVisibility(View.INVISIBLE);
                        cancelImg.setImageResource(R.drawable.wbx_sdk_icon_text_delete);
                        break;
                    }
                    // The code-0 blank key is disabled, shows neither text nor icon, and is drawn
                    // grey.
                    case 0: {
                        frameLayout.setEnabled(false);
                        keyTv.setVisibility(View.INVISIBLE);
                        cancelImg.setVisibility(View.INVISIBLE);
                        frameLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
                        break;
                    }
                    default: {
                        frameLayout.setEnabled(true);
                        cancelImg.setVisibility(View.INVISIBLE);
                        keyTv.setVisibility(View.VISIBLE);
                        keyTv.setText(Key.getKeyLabel(key));
                        break;
                    }
                }
            }

            @Override
            public void onClickRestricted(View view) {
                // The key is looked up at the current adapter position, so a cell reused by the
                // RecyclerView sends its new key.
                Consumer<Key> consumer = getConsumer(KeysAdapter.this);
                if (null != consumer) {
                    Key primaryCode = (Key) getDataList(KeysAdapter.this).get(getAdapterPosition());
                    consumer.accept(primaryCode);
                }
            }
        }
    }
}
