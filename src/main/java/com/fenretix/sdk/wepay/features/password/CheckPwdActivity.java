/*
 * Payment-password check screen. When the password widget produces a password, onGenerate hands it
 * to the injected presenter along with a callback that empties the input and drops the keyboard
 * cache once the server's answer has been handled. The widget callback is attached in onResume and
 * detached in onPause, so passwords only reach the presenter while the screen is in the
 * foreground. onInitViewData reads the check type from the bundle's evoke to pick the toolbar
 * title, the widget title and the hint text. A back press moves the business controller to the
 * previous business.
 */
package com.fenretix.sdk.wepay.features.password;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.FenretixPasswordInputView;

/**
 * 支付密码校验页面
 *
 * @see AbstractWbxMixinDelegateViewApi 基础
 * @see FenretixPasswordInputView.OnGeneratePasswordCallback 密码控件回调接口
 */
@ScanField
@InjectPresenter(CheckPwdPresenter.class)
public class CheckPwdActivity extends WbxBizBaseAppCompatActivity
        implements AbstractWbxMixinDelegateViewApi, FenretixPasswordInputView.OnGeneratePasswordCallback {

    /** 密码输入控件引用 */
    private FenretixPasswordInputView mPasswordInputView;

    /**
     * Presenter 引用 注意这里的声明是 CheckPwdPresenterApi 而不是 CheckPwdPresenter (由注入方式赋值)
     *
     * @see InjectPresenterFiled
     */
    @InjectPresenterFiled
    private CheckPwdPresenterApi mCheckPwdPresenterApi;

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_check_pwd;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the controller steps the flow back to the previous
        // business.
        getWbxController().prevBusiness();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 按配置设置防截屏标志
        getWindow().addFlags(WbxContext.getInstance().getFlagSecure());
    }

    @Override
    public void onGenerate(@NonNull View boardView, @NonNull String password) {
        // The presenter runs this callback after every handled check response, success or failure,
        // so a wrong password leaves an empty field. For an unbind check it runs as soon as the
        // unbind request has started, not when that request finishes.
        mCheckPwdPresenterApi.onHttpCheckTradePassword(password, () -> {
            // 清空密码
            mPasswordInputView.setPassword("");
            // 销毁键盘控件缓存
            mPasswordInputView.disposePasswordKeyboardCache();
        });
    }

    /**
     * 初始化视图控件 推荐做法：
     * <pre><code>
     *     protected void onInitView() {
     *         // 务必要先执行父类的方法
     *         super.onInitView();
     *
     *         yourToolbarTextView = findViewById(R.id.your_toolbar_tv);
     *         // ...
     *     }
     * </code></pre>
     *
     * @see CheckPwdActivity#onInitViewData(Bundle)
     */
    @Override
    public void onInitView() {
        super.onInitView();
        // 查找密码输入框控件
        mPasswordInputView = (FenretixPasswordInputView) findViewById(R.id.webox_checkPwd_pwd_input);
    }

    /**
     * 初始化视图显示的数据 推荐做法：
     * <pre><code>
     *     protected void onInitViewData(Bundle savedInstanceState) {
     *         // 务必要先执行父类的方法
     *         super.onInitViewData(savedInstanceState);
     *
     *         yourToolbarTextView.setText(...);
     *     }
     * </code></pre>
     *
     * @see CheckPwdActivity#onInitView()
     */
    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        // 复写工具栏标题 注意这里省略了非空判断
        CheckPasswordType checkPasswordType = getWbxBundle().getEvoke().getCheckPwdType();
        // Bank-card bind and unbind checks get an empty toolbar title. Every other type, UNKNOWN
        // included, gets the identity-authentication title; for example, MODIFY_PAYMENT_PASSWORD
        // shows that title.
        String title = checkPasswordType != CheckPasswordType.BIND_BANK_CARD && checkPasswordType != CheckPasswordType.UNBIND_BANK_CARD ? getString(R.string.wbx_sdk_title_identity_authentication) : "";
        getWbxSupportBar().getLabelTextView().setText(title);
        // 设置钱包的识别号
        mPasswordInputView.setWalletId(CommonUtils.getKeyStorage().getWallet().getWalletId());
        // 设置提示文本
        String subMsg = checkPasswordType == CheckPasswordType.UNKNOWN ? getString(R.string.wbx_sdk_hint_please_enter_payment_password) : getString(R.string.wbx_sdk_hint_please_enter_payment_password) + "," + getString(R.string.wbx_sdk_hint_verify_your_identity);
        mPasswordInputView.setTitleText(checkPasswordType.getDesc());
        // For UNKNOWN, subMsg is the enter-password hint alone. For any other type it is that
        // hint, a comma, and then the verify-identity hint.
        mPasswordInputView.setMessageText(subMsg);
    }

    @Override
    public void onInputForbiddenAttempt() {
        // 禁止输入状态
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the callback here keeps onGenerate from firing while the screen is paused.
        // onResume attaches it again, so the two calls must stay paired.
        mPasswordInputView.setOnGeneratePasswordCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPasswordInputView.setOnGeneratePasswordCallback(this);
    }
}
