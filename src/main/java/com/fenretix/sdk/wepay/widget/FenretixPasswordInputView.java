/*
 * A RelativeLayout that inflates a password screen with title, message and error labels, an
 * EhkPasswordEditText and a WbxNumberKeyboard, and acts as that keyboard's key listener. Each key
 * change arrives in onKeyChange, which mirrors it as a "*" added or removed in the supplied
 * Editable. When the keyboard's key list reaches six entries, they are joined with ";" and passed
 * to OnGeneratePasswordCallback. The weak-password check, the allowed-input supplier and the
 * wallet secret are passed straight through to the keyboard.
 */
package com.fenretix.sdk.wepay.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.function.Supplier;

import java.util.LinkedList;

/**
 * The password input view container
 */
public class FenretixPasswordInputView extends RelativeLayout implements WbxNumberKeyboard.OnPasswordKeyChangeListener {
    private TextView msgLabel;
    private TextView titleLabel;
    private WbxNumberKeyboard keyboard;
    private TextView errLabel;
    private EhkPasswordEditText mPasswordET;

    private OnGeneratePasswordCallback mOnGeneratePasswordCallback;

    public FenretixPasswordInputView(Context context) {
        this(context, null);
    }

    public FenretixPasswordInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FenretixPasswordInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // With attachToRoot true the layout's children are added to this view, so the lookups
        // below search them through the returned root.
        View view = LayoutInflater.from(context).inflate(R.layout.wbx_sdk_layout_password_input, this, true);
        if (null == view) {
            this.setVisibility(View.GONE);
            return;
        }
        msgLabel = (TextView) view.findViewById(R.id.layout_password_label_message);

        // Optional layout for the ViewStub; 0 means the attribute is absent and the stub stays
        // uninflated.
        int inflatedId = 0;
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FenretixPasswordInputView, 0, 0);
        try {
            inflatedId = array.getResourceId(R.styleable.FenretixPasswordInputView_inflatedId, 0);
        } finally {
            array.recycle();
        }
        if (0 != inflatedId) {
            final ViewStub viewStub = view.findViewById(R.id.viewStub);
            viewStub.setLayoutResource(inflatedId);
            viewStub.inflate();
        }

        titleLabel = (TextView) view.findViewById(R.id.layout_password_label_title);
        keyboard = (WbxNumberKeyboard) view.findViewById(R.id.layout_password_keyboard);
        errLabel = (TextView) view.findViewById(R.id.layout_password_label_error);
        mPasswordET = (EhkPasswordEditText) view.findViewById(R.id.layout_password_input_password);

        final LinearLayout passwordLayout = view.findViewById(R.id.ll_layout_password_input_password);
        // Posted so it runs after layout, when this container's measured height is known. The top
        // margin becomes 15% of it, so a height of 800px gives 120px.
        passwordLayout.post(() -> {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) passwordLayout.getLayoutParams();
            params.topMargin = (int) (getMeasuredHeight() * 0.15);
            passwordLayout.setLayoutParams(params);
        });

        keyboard.setOnKeyChangeListener(this);
        if (!keyboard.isShowKeyboard()) {
            keyboard.showKeyboard();
        }

        // Passes 3 (bits 1 and 2 set) when the biz API reports a random keyboard, otherwise 2.
        keyboard.setKeyboardFlag(ServiceManager.getBizApi().isRandomKeyboard() ? 1 | 2 : 2);
    }

    /**
     * 销毁密码键盘缓存
     */
    public void disposePasswordKeyboardCache() {
        keyboard.disposePasswordKeyboardCache();
    }

    public String getMessageText() {
        return ObjectX.safeRun(msgLabel.getText(), CharSequence::toString, StringX.empty());
    }

    public String getPassword() {
        return ObjectX.safeRun(mPasswordET.getText(), Editable::toString, StringX.empty());
    }

    /**
     * 弱密码验证
     */
    public boolean isEasyPassword() {
        return keyboard.isEasyPassword();
    }

    @Override
    public void onInputForbiddenAttempt() {
        if (mOnGeneratePasswordCallback != null) {
            mOnGeneratePasswordCallback.onInputForbiddenAttempt();
        }
    }

    @Override
    public void onKeyChange(@NonNull Editable editable, @NonNull CharSequence text, @NonNull CharSequence frontText, @NonNull LinkedList<String> keyList) {
        // Branches by key event. Empty frontText with no keys left clears everything. Empty
        // frontText with keys remaining removes one masked character. Any non-empty frontText is a
        // new key.
        if (TextUtils.isEmpty(frontText) && keyList.isEmpty()) {
            editable.clear();
        } else if (TextUtils.isEmpty(frontText) && !keyList.isEmpty()) {
            // 删除最后一个字符
            int len = editable.length();
            editable.delete(len - 1, len);
        } else if (!TextUtils.isEmpty(frontText)) {
            // A "*" is appended only while the list holds fewer than seven entries. The sixth key
            // both appends its "*" and completes the password.
            if (keyList.size() < 7) {
                editable.append("*");
                if (keyList.size() == 6) {
                    if (mOnGeneratePasswordCallback != null) {
                        StringBuilder sb = new StringBuilder();
                        String key;
                        // poll removes each entry, so the keyboard's list is empty after a
                        // password is produced; this happens only when a callback is set. The
                        // separator is added only while entries remain: six entries k1 to k6
                        // become "k1;k2;k3;k4;k5;k6".
                        while (null != (key = keyList.poll())) {
                            sb.append(key);
                            if (keyList.size() != 0) {
                                sb.append(";");
                            }
                        }

                        mOnGeneratePasswordCallback.onGenerate(FenretixPasswordInputView.this, sb.toString());
                    }
                }
            }
        }
    }

    public void setAllowInput(Supplier<Boolean> allowInput) {
        keyboard.setAllowInput(allowInput);
    }

    public void setErrorText(String text) {
        errLabel.setText(text);
    }

    public void setMessageText(String text) {
        msgLabel.setText(text);
    }

    public void setOnGeneratePasswordCallback(OnGeneratePasswordCallback callback) {
        mOnGeneratePasswordCallback = callback;
    }

    /**
     * Always clears first, so an empty string leaves the field empty and any other value replaces
     * the old text.
     */
    public void setPassword(String password) {
        ObjectX.safeRun(mPasswordET.getText(), Editable::clear);
        if (password.isEmpty()) return;

        ObjectX.safeRun(mPasswordET.getText(), editable -> editable.append(password));
    }

    public void setTitleText(String text) {
        titleLabel.setText(text);
    }

    /**
     * 设置钱包id
     */
    public void setWalletId(String secret) {
        // Forwards the value to the keyboard unchanged.
        keyboard.setSecret(secret);
    }

    public interface OnGeneratePasswordCallback {
        void onGenerate(@NonNull View view, @NonNull String password);

        void onInputForbiddenAttempt();
    }
}
