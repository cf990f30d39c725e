/*
 * Formats identity-number input into 6-8-4 character groups separated by spaces. It refuses input
 * that would pass 18 characters, and input that is not digits with an optional final X. Accepted
 * edits are applied as typed, and the regrouped text and cursor are then posted back to the
 * EditText. mOldValue lets the filter recognise its own setText, and atomicFlag allows one pending
 * update at a time.
 */
package com.fenretix.sdk.wepay.widget;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * className: FormatNumberByIdentificationNumber
 */
public class FormatNumberByIdentificationNumber implements InputFilter {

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
    public FormatNumberByIdentificationNumber(EditText editText) {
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
        // Returns 1 when a separator sits just before position dstart + insertCount. Example:
        // "110101" plus "1" at dstart 6 gives "110101 1"; index 6 is a space, so the cursor goes
        // to 8 instead of 7.
        if (dstart + insertCount > 0) {
            // An out-of-range index is caught here and gives 0.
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
        // Clearing the field resets the remembered value so the next input is formatted from
        // scratch.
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
        // The posted setText comes back through this filter with the full formatted text; matching
        // mOldValue stops it here, before the length and pattern checks.
        if (!TextUtils.isEmpty(mOldValue) && mOldValue.equals(newDest.toString())) {
            // 如果原始字符串与新字符串一致，那么则不改变
            return null;
        }
        // 去除空格
        String trim = newDest.toString()
                .replaceAll("[ ]", "");
        // Returning an empty string drops the inserted characters. The source test skips the limit
        // for deletions, whose source is empty.
        if (trim.length() > 18 && !TextUtils.isEmpty(source)) {
            // 身份证号最多18位
            return "";
        }
        // 只能输入数字+X
        if (!Pattern.matches("[0-9]*[Xx]?", trim)) {
            // X is accepted only as the last character, so "12X3" is refused just like a letter.
            return "";
        }
        char[] stringChar = trim
                .toCharArray();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringChar.length; i++) {
            // With at most 18 characters these two tests insert a space only before index 6 and
            // before index 14. Example: "110101199001011234" becomes "110101 19900101 1234".
            if (i > 0 && i < 7 && i % 6 == 0) {
                stringBuilder.append(WHITE_SPACE);
            }
            if (i > 7 && i % 7 == 0) {
                stringBuilder.append(WHITE_SPACE);
            }
            stringBuilder.append(stringChar[i]);
        }
        if (!stringBuilder.toString().equals(mOldValue)) {
            // CPU原子操作
            if (atomicFlag.get()) {
                atomicFlag.set(false);
            } else {
                return null;
            }
            mOldValue = stringBuilder.toString();
            // Deferred so the replacement happens after this edit has been applied to the field.
            mEditText.post(() -> {
                mEditText.setText(stringBuilder.toString());
                // 设置光标位置
                int cursor = dstart;
                // An insertion puts the cursor after the inserted characters, plus one if a
                // separator now precedes them. A replacement or deletion keeps it at dstart.
                if (dstart == dend) {
                    cursor = dstart + end;
                    cursor += getInsertInsertCursor(stringBuilder.toString(), dstart, end);
                }
                // Clamped because the regrouped text can be shorter than the computed position.
                mEditText.setSelection(Math.min(stringBuilder.length(), cursor));
                atomicFlag.set(true);
            });
        }
        return null;
    }
}
