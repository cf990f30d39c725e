/*
 * Connects an on-screen KeyboardView to one EditText so that typing goes through that view instead
 * of the system soft keyboard. The view shows a keyboard loaded from a single XML resource. The
 * constructor wires focus and click listeners that show or hide the view. showKeyboard also asks
 * the InputMethodManager to dismiss the system keyboard. Key presses arrive in onKey, which edits
 * the field's text at the cursor; the remaining listener callbacks do nothing.
 */
package com.fenretix.sdk.wepay.widget;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenretix.sdk.wepay.R;
import com.fenretix.utils.extentions.AndroidX;

public class AndroidKeyboardHelper implements KeyboardView.OnKeyboardActionListener {
    private final InputMethodManager mInputMethodManager;
    private final Vibrator mVibrator;
    private Keyboard mKeyboard;
    private KeyboardView mKeyboardView;
    private EditText mEditText;

    /**
     * Same as calling the constructor; the returned helper has already registered itself as the
     * view's key listener and on the field.
     */
    public static AndroidKeyboardHelper attach(KeyboardView keyboardView, EditText editText) {
        return new AndroidKeyboardHelper(keyboardView, editText);
    }

    public AndroidKeyboardHelper(KeyboardView keyboardView, EditText editText) {
        Context context = keyboardView.getContext();
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With this off, the system keyboard does not open when the field gains focus, so only the
        // custom view appears.
        editText.setShowSoftInputOnFocus(false);
        mKeyboard = new Keyboard(editText.getContext(), R.xml.wbx_keyboard_id_card_number);
        mKeyboardView = keyboardView;
        mEditText = editText;
        mKeyboardView.setOnKeyboardActionListener(this);
        mKeyboardView.setKeyboard(mKeyboard);
        mKeyboardView.setEnabled(true);
        mKeyboardView.setPreviewEnabled(false);

        // Focus drives visibility: gaining focus shows the custom keyboard, losing it sets the
        // view to GONE.
        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showKeyboard();
            } else {
                hideKeyboard();
            }
        });
        // A tap on a field that already has focus fires no focus change, so this brings the
        // keyboard back after it was hidden, for example by the cancel key.
        mEditText.setOnClickListener(v -> showKeyboard());
    }

    public boolean isShowKeyboard() {
        return mKeyboardView != null && mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void hideKeyboard() {
        if (mKeyboardView != null && mKeyboardView.getVisibility() != View.GONE) {
            mKeyboardView.setVisibility(View.GONE);
        }
    }

    public void showKeyboard() {
        if (mEditText != null && mInputMethodManager != null) {
            // Posted to the field's queue, so the system keyboard is dismissed after the current
            // event has been handled.
            mEditText.post(() -> mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0));
        }
        if (mKeyboardView != null && mKeyboardView.getVisibility() != View.VISIBLE) {
            mKeyboardView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        Editable editable = mEditText.getText();
        int start = mEditText.getSelectionStart();
        // Haptic feedback is posted for every key, before the key itself is handled.
        AndroidX.postTouchFeed(mVibrator);
        //响应删除键
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // Only the character before selectionStart is removed: with "123" and the cursor at 2,
            // the field becomes "13". A cursor at 0 or an empty field leaves the text unchanged.
            if (editable != null && editable.length() > 0) {
                if (start > 0) {
                    editable.delete(start - 1, start);
                }
            }
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            hideKeyboard();
        } else {
            // Any other code is inserted at the cursor as the single char with that value, so code
            // 48 inserts "0".
            editable.insert(start, Character.toString((char) primaryCode));
        }
    }

    @Override
    public void onPress(int primaryCode) {
        // pass
    }

    @Override
    public void onRelease(int primaryCode) {
        // pass
    }

    @Override
    public void onText(CharSequence text) {
        // pass
    }

    @Override
    public void swipeDown() {
        // pass
    }

    @Override
    public void swipeLeft() {
        // pass
    }

    @Override
    public void swipeRight() {
        // pass
    }

    @Override
    public void swipeUp() {
        // pass
    }
}
