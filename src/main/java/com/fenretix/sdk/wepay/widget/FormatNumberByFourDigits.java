/*
 * Regroups an EditText's content into blocks of four characters separated by single spaces while
 * the user types, and keeps the cursor after the edited text. filter always returns null, so every
 * edit is first applied as typed. It then builds the text the edit produces, regroups it and posts
 * a setText plus setSelection to the EditText. mOldValue holds the last formatted text and
 * atomicFlag marks an update that is still pending.
 */
package com.fenretix.sdk.wepay.widget;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 功能：输入的内容每四个字符有一个空格，并保证光标在正确的位置
 */
public class FormatNumberByFourDigits implements InputFilter {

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
    public FormatNumberByFourDigits(EditText editText) {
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
        // Returns 1 when the character before position dstart + insertCount in the formatted text
        // is a space, meaning a separator landed in front of the typed character. Example: "1234"
        // plus "5" at dstart 4 gives "1234 5"; index 4 is a space, so the cursor moves from 5 to
        // 6.
        if (dstart + insertCount > 0) {
            // An index past the end of the formatted text throws, and the method then falls back
            // to 0.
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
        // Both sides empty means the field is being cleared, so the remembered value is reset.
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
        // The setText posted below calls this filter again with the whole formatted text; matching
        // mOldValue ends that call here, which stops it from looping.
        if (!TextUtils.isEmpty(mOldValue) && mOldValue.equals(newDest.toString())) {
            // 如果原始字符串与新字符串一致，那么则不改变
            return null;
        }
        // Spaces are stripped first so separators are always recomputed from the digits alone.
        // Example: deleting '4' from "1234 5678" gives "123 5678", which regroups to "1235 678".
        char[] stringChar = newDest.toString()
                .replaceAll("[ ]", "").toCharArray();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringChar.length; i++) {
            // 判断如果当前位置是4，8，12时，或时加入空格后的字符串(每四个字符一个空格)
            if (i > 0 && i % 4 == 0) {
                stringBuilder.append(WHITE_SPACE);
            }
            stringBuilder.append(stringChar[i]);
        }
        if (!stringBuilder.toString().equals(mOldValue)) {
            // Only one update may be pending at a time; a different edit that arrives before the
            // posted runnable has run returns here and stays unformatted.
            if (atomicFlag.get()) {
                atomicFlag.set(false);
            } else {
                return null;
            }
            mOldValue = stringBuilder.toString();
            // Runs on the EditText's message queue, after this filter has returned and the raw
            // edit has been applied, so setText replaces that result.
            mEditText.post(() -> {
                mEditText.setText(stringBuilder.toString());
                // 设置光标位置
                int cursor = dstart;
                // Only a pure insertion moves the cursor past the new text, with end used as the
                // number of inserted characters. A replacement or deletion leaves it at dstart.
                if (dstart == dend) {
                    cursor = dstart + end;
                    cursor += getInsertInsertCursor(stringBuilder.toString(), dstart, end);
                }
                // Clamped because regrouping can make the text shorter than the computed position.
                mEditText.setSelection(Math.min(stringBuilder.length(), cursor));
                atomicFlag.set(true);
            });
        }
        return null;
    }
}
