/*
 * InputFilter that holds an EditText to a month-first "MM/Y" or "MM/YY" pattern with months 01 to
 * 12. Each edit is applied to a copy of the current text, spaces are removed, and the result is
 * checked by its length. Invalid results return "" and valid ones return null. When the formatted
 * form differs from the last one written, it is posted back with setText, which is how the "/"
 * gets inserted. mOldValue holds that last written value, and atomicFlag stops a second rewrite
 * being queued before the first has run.
 */
package com.fenretix.sdk.wepay.widget;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class FormatDateByCreditCard implements InputFilter {
    private final AtomicBoolean atomicFlag = new AtomicBoolean(true);
    private final EditText mEditText;
    private String mOldValue;

    public FormatDateByCreditCard(EditText editText) {
        mEditText = editText;
    }

    @Override
    public CharSequence filter(CharSequence source,
                               int start, int end, Spanned dest, int dstart, int dend) {
        if (null == mEditText) return null;

        // Clearing the field resets mOldValue, so the next typed digit is checked afresh.
        if (TextUtils.isEmpty(source) && TextUtils.isEmpty(dest)) {
            mOldValue = null;
            return null;
        }

        // Builds the text as it would be after this edit, so the rules check the whole result, not
        // just the typed characters.
        SpannableStringBuilder target = new SpannableStringBuilder(dest);

        if (dstart == dend) {
            target = target.insert(dstart, source, start, end);
        } else {
            target = target.replace(dstart, dend, source, start, end);
        }


        // The posted setText passes through this filter again; its text equals mOldValue, so it is
        // accepted as is.
        if (!TextUtils.isEmpty(mOldValue) && mOldValue.equals(target.toString())) {
            return null;
        }

        final String ret = target.toString().replaceAll("[ ]", "");

        final StringBuilder sb = new StringBuilder();

        String filtered = ret;
        // Only lengths 1 to 5 are accepted. A valid month at length 2 gains "/", so "12"
        // becomes "12/", and the next digit gives "12/3"; a month and digit such as "123" also
        // becomes "12/3".
        if (ret.length() == 1) {
            if (!Pattern.matches("[0-9]", ret)) {
                // Returning "" replaces the edited range with nothing: typed characters are
                // dropped, but a deletion still takes effect.
                return "";
            }
        } else if (ret.length() == 2) {
            if (Pattern.matches("0[1-9]|1[0-2]", ret)) {
                filtered = ret + "/";
            } else {
                return "";
            }

        } else if (ret.length() == 3) {
            if (Pattern.matches("(0[1-9]|1[0-2])[0-9]", ret)) {
                filtered = ret.substring(0, 2) + "/" + ret.substring(2);
            } else {
                return "";
            }
        } else if (ret.length() == 4) {
            if (!Pattern.matches("(0[1-9]|1[0-2])/[0-9]", ret)) {
                return "";
            }
        } else if (ret.length() == 5) {
            if (!Pattern.matches("(0[1-9]|1[0-2])/[0-9]{2}", ret)) {
                return "";
            }
        } else {
            // Length 0, reached when a deletion would empty the field, and anything over 5 also
            // return "".
            return "";
        }

        sb.append(filtered);

        // 内容有变化时，异步回写格式化后的文本
        if (!TextUtils.isEmpty(sb) && !sb.toString().equals(mOldValue)) {
            // The flag is cleared here and set again only inside the posted task, so at most one
            // rewrite is pending.
            if (atomicFlag.get()) {
                atomicFlag.set(false);
                mOldValue = sb.toString();
                final String finalMOldValue = mOldValue;
                this.mEditText.post(() -> {
                    mEditText.setText(finalMOldValue);
                    mEditText.setSelection(finalMOldValue.length());
                    atomicFlag.set(true);
                });
            }
        }
        // null lets the original edit through now; the posted task replaces it with the formatted
        // text afterwards and moves the cursor to the end.
        return null;
    }
}
