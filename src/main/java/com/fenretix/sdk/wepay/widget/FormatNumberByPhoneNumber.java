/*
 * Splits phone-number input into a group of 3 followed by groups of 4, separated by spaces, and
 * keeps the cursor after the edit. Each edit is first applied as typed. The filter then strips
 * spaces from the result, regroups it and posts setText plus setSelection to the EditText.
 * mOldValue identifies the text the filter itself set, and atomicFlag limits it to one pending
 * update at a time.
 */
package com.fenretix.sdk.wepay.widget;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 功能：手机号按 3 4 4 格式分隔
 */
public class FormatNumberByPhoneNumber implements InputFilter {

    /**
     * 空格
     */
    private static final String WHITE_SPACE = " ";
    /**
     * 原始字符串
     */
    private String mOldValue;
    /**
     * 输入框组件
     */
    private final EditText mEditText;
    /**
     * 原子Boolean类型(确保取值与设值的线性一致性) 防止多次触发
     */
    private final AtomicBoolean atomicFlag = new AtomicBoolean(true);


    /**
     * @param editText 输入框组件
     */
    public FormatNumberByPhoneNumber(EditText editText) {
        mEditText = editText;
    }

    /**
     * 获取插入输入时光标新位置
     *
     * @param newValue    原始的字符串
     * @param dstart      输入开始位置
     * @param insertCount 输入的字符数
     * @return 0:光标位置不变，1：光标位置+1
     */
    private int getInsertInsertCursor(String newValue, int dstart,
                                      int insertCount) {
        // Adds 1 when the character before dstart + insertCount in the formatted text is a space.
        // Example: "138" plus "1" at dstart 3 gives "138 1"; index 3 is a space, so the cursor
        // lands at 5 after the new digit.
        if (dstart + insertCount > 0) {
            // If the index runs past the formatted text, the exception is printed and 0 is
            // returned.
            try {
                if (WHITE_SPACE.equals(newValue.substring(dstart
                        + insertCount - 1, dstart + insertCount))) {
                    return 1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (mEditText == null) {
            return null;
        }
        // Empty source and destination mean the field was cleared, so the stored value is dropped.
        if (TextUtils.isEmpty(source) && TextUtils.isEmpty(dest)) {
            mOldValue = null;
            return null;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(dest);
        SpannableStringBuilder newDest;
        if (dstart == dend) {
            newDest = sb.insert(dstart, source, start, end);
        } else {
            newDest = sb.replace(dstart, dend, source, start, end);
        }
        // Ends the call that the posted setText triggers, since its text equals mOldValue.
        if (!TextUtils.isEmpty(mOldValue) && mOldValue.equals(newDest.toString())) {
            // 如果原始字符串与新字符串一致，那么则不改变
            return null;
        }
        // All spaces are removed so grouping depends only on the digits, wherever the user typed
        // or deleted.
        char[] stringChar = newDest.toString()
                .replaceAll("[ ]", "").toCharArray();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringChar.length; i++) {
            // The first test fires only at index 3 and the second at 7, 11, 15 and so on. Eleven
            // digits become "138 1234 5678", and longer input keeps taking a space every four
            // characters.
            if (i > 0 && i < 4 && i % 3 == 0) {
                stringBuilder.append(WHITE_SPACE);
            }
            if (i > 4 && i % 4 == 3) {
                stringBuilder.append(WHITE_SPACE);
            }
            stringBuilder.append(stringChar[i]);
        }
        if (!stringBuilder.toString().equals(mOldValue)) {
            // While a posted update is pending, further differing edits return here unformatted.
            if (atomicFlag.get()) {
                atomicFlag.set(false);
            } else {
                return null;
            }
            mOldValue = stringBuilder.toString();
            // Posted so setText replaces the text only after the current edit has been applied.
            mEditText.post(() -> {
                mEditText.setText(stringBuilder.toString());
                // 设置光标位置
                int cursor = dstart;
                // Insertions put the cursor after the inserted characters, skipping a separator
                // that now precedes them; other edits keep it at dstart.
                if (dstart == dend) {
                    cursor = dstart + end;
                    cursor += getInsertInsertCursor(stringBuilder.toString(), dstart, end);
                }
                // Clamped to the formatted length, which can be shorter than the computed cursor.
                mEditText.setSelection(Math.min(stringBuilder.length(), cursor));
                atomicFlag.set(true);
            });
        }
        return null;
    }
}
