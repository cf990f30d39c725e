/*
 * Runs a two-entry payment password setup. The password view calls onGenerate with each finished
 * entry. The first entry is held in the presenter after a one-second loading pause, and a matching
 * second entry is submitted through the presenter's onHttpPayPassword. A mismatch or a disallowed
 * easy password clears the held value and restarts from the first entry. When the evoke has no
 * specific check-password type, an agreement row is shown and input is blocked until the checkbox
 * state, kept as a view tag, is true. Agreement pages return through request code 1231 and rewrite
 * the shared evoke in the bundle.
 */
package com.fenretix.sdk.wepay.features.password;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.sdk.wepay.domain.bean.AgreementResultBean;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.BusinessNode;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.FenretixPasswordInputView;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.property.Lazy;

import java.util.List;
import java.util.concurrent.TimeUnit;

@ScanField
@InjectPresenter(SetupPwdPresenter.class)
public class SetupPwdActivity extends WbxBizBaseAppCompatActivity implements SetupPwdApi, FenretixPasswordInputView.OnGeneratePasswordCallback, ViewX.OnClickRestrictedListener {

    public FenretixPasswordInputView mPasswordInputView;
    /**
     * Injected by annotation. Its stored password doubles as the stage marker: empty means the
     * next entry is the first one, non-empty means the next entry is the confirmation.
     */
    @InjectPresenterFiled
    private SetupPwdPresenterApi mSetupPwdPresenterApi;
    /**
     * The handler is created only when the first entry schedules its delayed step, so onDestroy
     * checks isInitialized before clearing it.
     */
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> new Handler(Looper.getMainLooper()));

    /**
     * Row holding the checkbox and agreement text; resetUi makes it visible or invisible, the
     * first-entry step hides it, and an empty agreement list removes it with gone.
     */
    private LinearLayoutCompat mAgreementLayout;
    private AppCompatImageButton mCheckAgreementBtn;
    private AppCompatTextView mAgreementTv;

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_set_pwd;
    }

    /**
     * Besides the up arrow, this also gates the give-up dialog in onBackPressed. With origin code
     * AUTO_CHECK_CER, back on an empty first entry does nothing for non-auth items.
     */
    private boolean allowHomeAsUp() {
        return getWbxBundle().getOriginEvokeCode() != EvokeCode.AUTO_CHECK_CER;
    }

    @Override
    public boolean isEnableAgreement() {
        // A null or UNKNOWN type means no specific password check was requested, and only then is
        // the agreement gate active.
        final CheckPasswordType checkPwdType = getWbxBundle().getEvoke().getCheckPwdType();
        return checkPwdType == null || checkPwdType == CheckPasswordType.UNKNOWN;
    }

    private boolean isCheckAgreementPassed() {
        // An unset tag counts as not passed, so input stays blocked until setCheckAgreementState
        // stores true through a toggle, a returned page or the presenter.
        final Object tag = mCheckAgreementBtn.getTag(R.id.wbx_sdk_tag_check_agreement_state);
        return tag != null && (boolean) tag;
    }

    /**
     * Returns to the first-entry stage. Clearing the presenter's password makes the next
     * onGenerate call treat its input as a new first entry.
     */
    private void resetUi() {
        ObjectX.safeRun(getSupportActionBar(), actionBar -> actionBar.setDisplayHomeAsUpEnabled(allowHomeAsUp()));
        mPasswordInputView.setMessageText(getString(R.string.wbx_sdk_set_new_password_hint));
        mPasswordInputView.setWalletId(CommonUtils.getKeyStorage().getWallet().getWalletId());
        mPasswordInputView.setTitleText(StringX.empty());
        mPasswordInputView.setPassword(StringX.empty());
        mPasswordInputView.disposePasswordKeyboardCache();
        mSetupPwdPresenterApi.setPassword(StringX.empty());

        ViewX.visibleOrInvisible(mAgreementLayout, isEnableAgreement());
    }

    private void setCheckAgreementState(Boolean agreementResult) {
        mCheckAgreementBtn.setTag(R.id.wbx_sdk_tag_check_agreement_state, agreementResult);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1231 is the request code that setAgreementRichText passes to Navigation.goAgreementPage,
        // and the returned bean travels under the same "KEY_BEAN" key it was sent with.
        if (requestCode == 1231) {
            if (data == null) {
                return;
            }
            final AgreementBean agreementBean = data.getParcelableExtra("KEY_BEAN");
            if (agreementBean == null) {
                return;
            }
            //变更可编辑的集合
            final EvokeBO evokeBO = getWbxBundle().getEvoke();
            final EvokePlusBO evokePlusBO = evokeBO.getPlusBO();
            final AgreementResultBean entryBean = evokePlusBO.getAgreementResultBean();
            final List<AgreementBean> agreementList = entryBean.getAgreementList();
            // Swaps in the returned instance wherever an element equals it, keeping list order, so
            // the confirmed state from the agreement page replaces the stale copy.
            final List<AgreementBean> mapList = ListX.map(agreementList, bean -> {
                if (bean.equals(agreementBean)) {
                    return agreementBean;
                } else {
                    return bean;
                }
            });
            // The nested beans are rebuilt bottom-up through copy maps keyed by field name, and
            // the new evoke is stored in the bundle. This lets the later isAllConfirmed check in
            // onClickRestricted see the updated list.
            final AgreementResultBean agreementResultBean = entryBean.copy(MapX.toMap(new Pair[]{new Pair<>("agreementList", mapList)}));
            final EvokePlusBO newEvokePlusBO = evokePlusBO.copy(MapX.toMap(new Pair[]{new Pair<>("agreementResultBean", agreementResultBean)}));
            final EvokeBO newEvokeBO = evokeBO.copy(MapX.toMap(new Pair[]{new Pair<>("plusBO", newEvokePlusBO)}));
            getWbxBundle().updateEvoke(newEvokeBO);
            //变更UI
            final boolean isChecked = agreementResultBean.isAllConfirmed();
            // The box turns checked only once every agreement is confirmed after this update. For
            // example, with two agreements and only one confirmed, it stays unchecked.
            mCheckAgreementBtn.setImageResource(isChecked ? R.drawable.wbx_sdk_icon_checkbox_selected2 : R.drawable.wbx_sdk_icon_checkbox_unselected2);
            setCheckAgreementState(isChecked);
        }
    }

    @Override
    public void onBackPressed() {
        // During the confirmation stage, back discards the held first entry and returns to the
        // first entry instead of leaving the screen.
        if (!TextUtils.isEmpty(mSetupPwdPresenterApi.getPassword())) {
            resetUi();
        } else {
            // Authentication flows report a FAIL callback with the user-canceled text and dispose
            // the business controller, without asking first.
            if (getWbxBundle().isAuthItem()) {
                getWbxBizActivityDelegate().onCallback(Status.FAIL, getString(R.string.wbx_sdk_biz_user_canceled_authentication_hint));
                getWbxController().disposeBusinessController();
            } else if (TextUtils.isEmpty(mSetupPwdPresenterApi.getPassword()) && allowHomeAsUp()) {
                getWbxFailureHandler().postShowAlertDialog(
                        getString(R.string.wbx_sdk_whether_to_give_up_setting_password_hint),
                        getString(R.string.wbx_sdk_no),
                        getString(R.string.wbx_sdk_yes),
                        alert2ChooseDialog -> {
                            // Confirming runs the default back handling, then drops the current
                            // business from the controller's queue and continues with the next
                            // one.
                            alert2ChooseDialog.setOnConfirmClickListener(v -> {
                                super.onBackPressed();
                                getWbxController().removeLeftLinkedQueueWithBusiness(getWbxBundle().getEvokeCode()).nextBusiness();
                            });
                        });
            }
        }
    }

    @Override
    public void onClickRestricted(final View v) {
        if (mCheckAgreementBtn == v) {
            // While any agreement is unconfirmed, a tap opens the confirmation page through the
            // presenter instead of toggling. Once all are confirmed, each tap flips the tag and
            // icon together.
            if (!getWbxBundle().getEvoke().getPlusBO().getAgreementResultBean().isAllConfirmed()) {
                mSetupPwdPresenterApi.startNeedConfirmAgreementsPage();
            } else {
                boolean checkState = isCheckAgreementPassed();
                mCheckAgreementBtn.setImageResource(!checkState ? R.drawable.wbx_sdk_icon_checkbox_selected2 : R.drawable.wbx_sdk_icon_checkbox_unselected2);
                setCheckAgreementState(!checkState);
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds whatever window flags WbxContext supplies, applied before any password is typed.
        getWindow().addFlags(WbxContext.getInstance().getFlagSecure());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all callbacks drops a pending one-second first-entry step, so it cannot touch
        // views after destroy.
        if (mUIHandlerLazy.isInitialized()) {
            mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
        mUIHandlerLazy.dispose();
    }

    @Override
    public void onFailureUi() {
        // Only the typed digits and the message are reset; the presenter's held password is left
        // unchanged here.
        mPasswordInputView.setMessageText(getString(R.string.wbx_sdk_set_password_for_payment_verification_hint));
        mPasswordInputView.setPassword("");
    }

    @Override
    public void onGenerate(@NonNull final View v, @NonNull final String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        // An easy password is rejected unless the global config allows it. The held value is
        // cleared as well, so even a rejected confirmation entry sends the user back to the first
        // entry.
        if (mPasswordInputView.isEasyPassword() && !WbxSdkConstants.GlobalConfig.isAllowEasyPassword()) {
            mSetupPwdPresenterApi.setPassword(StringX.empty());
            mPasswordInputView.setErrorText(getString(R.string.wbx_sdk_easy_password_hint));
            mPasswordInputView.setPassword(StringX.empty());
            mPasswordInputView.setMessageText(getString(R.string.wbx_sdk_set_new_password_hint));
            mPasswordInputView.disposePasswordKeyboardCache();

            ObjectX.safeRun(getSupportActionBar(), actionBar -> {
                actionBar.setDisplayHomeAsUpEnabled(allowHomeAsUp());
            });

            return;
        }
        // First entry: loading is shown, and after 1000 ms the password is stored, the field is
        // cleared and the confirmation prompt appears. For example, typing 135790 stores it, a
        // second 135790 submits, and a second 135791 restarts.
        if (TextUtils.isEmpty(mSetupPwdPresenterApi.getPassword())) {
            getWbxFailureHandler().handlerLoading(true);
            mUIHandlerLazy.getValue().postDelayed(() -> {
                getWbxFailureHandler().handlerLoading(false);
                mSetupPwdPresenterApi.setPassword(password);
                mPasswordInputView.setErrorText("");
                mPasswordInputView.setPassword("");
                mPasswordInputView.setMessageText(getString(R.string.wbx_sdk_confirm_the_new_password_again_hint));
                mPasswordInputView.disposePasswordKeyboardCache();
                ObjectX.safeRun(getSupportActionBar(), actionBar -> {
                    // Up is always enabled in the confirmation stage, even under AUTO_CHECK_CER,
                    // because back here only resets to the first entry.
                    actionBar.setDisplayHomeAsUpEnabled(true);
                });
                // The agreement row is hidden for the confirmation entry; resetUi restores it
                // based on isEnableAgreement.
                ViewX.invisible(mAgreementLayout);
            }, TimeUnit.SECONDS.toMillis(1));
        } else if (!password.equals(mSetupPwdPresenterApi.getPassword())) {
            // On mismatch the held first entry is discarded, so the user must type both entries
            // again.
            mSetupPwdPresenterApi.setPassword(StringX.empty());
            mPasswordInputView.setErrorText(getString(R.string.wbx_sdk_please_enter_again_hint));
            mPasswordInputView.setPassword("");
            mPasswordInputView.setMessageText(getString(R.string.wbx_sdk_set_new_password_hint));
            mPasswordInputView.disposePasswordKeyboardCache();
            ObjectX.safeRun(getSupportActionBar(), actionBar -> {
                actionBar.setDisplayHomeAsUpEnabled(allowHomeAsUp());
            });

        } else {
            mSetupPwdPresenterApi.setPassword(password);
            // The keyboard cache is disposed through the callback handed to the presenter, not
            // directly here.
            mSetupPwdPresenterApi.onHttpPayPassword(() -> mPasswordInputView.disposePasswordKeyboardCache());
        }
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mPasswordInputView = findViewById(R.id.webox_setPwd_pwd_input);
        mAgreementLayout = findViewById(R.id.layout_agreement);
        mCheckAgreementBtn = findViewById(R.id.iv_check);
        mAgreementTv = findViewById(R.id.tv_agreement);
    }

    @Override
    public void onInitViewData(final Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_set_payment_password);
        resetUi();
        // Input is checked against this predicate. With the gate disabled it always allows input;
        // otherwise it waits for the tag, so a false tag blocks typing and leads to
        // onInputForbiddenAttempt.
        mPasswordInputView.setAllowInput(() -> !isEnableAgreement() || isCheckAgreementPassed());
    }

    @Override
    public void onInputForbiddenAttempt() {
        // A blocked attempt with an unchecked box shakes the agreement row to point the user at
        // it.
        if (!isCheckAgreementPassed()) {
            mSetupPwdPresenterApi.showAgreementShakeAnimation(mAgreementLayout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching while paused stops password and checkbox events from reaching the activity in
        // the background; onResume attaches both again.
        mPasswordInputView.setOnGeneratePasswordCallback(null);
        mCheckAgreementBtn.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPasswordInputView.setOnGeneratePasswordCallback(this);
        ViewX.setOnClickRestrictedListener(this, mCheckAgreementBtn);
    }

    @Override
    public void setAgreementCheckboxChecked(final boolean isChecked) {
        // Posted to the decor view so the change runs on the main thread, possibly after a
        // presenter callback from elsewhere. It is skipped once the activity is finishing.
        getWindow().getDecorView().post(() -> {
            if (isFinishing()) {
                return;
            }
            setCheckAgreementState(isChecked);
            mCheckAgreementBtn.setImageResource(isChecked ? R.drawable.wbx_sdk_icon_checkbox_selected2 : R.drawable.wbx_sdk_icon_checkbox_unselected2);
        });
    }

    @Override
    public void setAgreementRichText(final List<AgreementBean> agreementBeanList) {
        getWindow().getDecorView().post(() -> {
            if (isFinishing()) {
                return;
            }
            // An empty list removes the row with gone, unlike the invisible used by resetUi, so it
            // frees its space.
            if (agreementBeanList.isEmpty()) {
                ViewX.gone(mAgreementLayout);
                return;
            }
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // The text is the agree prefix followed by each title as a colored link.
            spannableStringBuilder.append(new SpannableString(getString(R.string.wbx_sdk_agree)));
            for (int i = 0; i < agreementBeanList.size(); ++i) {
                final AgreementBean item = agreementBeanList.get(i);
                final String title = item.getTitle();
                SpannableString spannableString1 = new SpannableString(title);
                spannableString1.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // The item is looked up in the bundle's current list by equals, so the
                        // page gets the latest version after a 1231 return. If it is not found or
                        // the list is missing, the item captured when the text was built is sent
                        // instead.
                        final EvokeBO evokeBO = getWbxBundle().getEvoke();
                        final BusinessNode businessNodeInfo = new BusinessNode(EvokeCode.AGREEMENT_CONFIRM, evokeBO);
                        final AgreementResultBean agreementResultBean = evokeBO.getPlusBO().getAgreementResultBean();
                        if (agreementResultBean != null) {
                            final List<AgreementBean> agreementList = agreementResultBean.getAgreementList();
                            if (agreementList != null && !agreementList.isEmpty()) {
                                final int i = agreementList.indexOf(item);
                                if (i > -1) {
                                    final AgreementBean agreementBean1 = agreementList.get(i);
                                    Navigation.goAgreementPage(SetupPwdActivity.this, getWbxBundle().getOriginEvokeCode(), businessNodeInfo, 1231, new Intent().putExtra("KEY_BEAN", agreementBean1));
                                    return;
                                }
                            }
                        }
                        Navigation.goAgreementPage(SetupPwdActivity.this, getWbxBundle().getOriginEvokeCode(), businessNodeInfo, 1231, new Intent().putExtra("KEY_BEAN", item));
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Drops the default link underline and shadow, leaving only the foreground
                        // color span.
                        ds.setUnderlineText(false);
                        ds.clearShadowLayer();
                    }
                }, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.wbx_sdk_agreement_color)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append(spannableString1);
                // Separators go only between titles; for example, three agreements get two "、"
                // marks.
                if (i < agreementBeanList.size() - 1) {
                    spannableStringBuilder.append(new SpannableString("、"));
                }

            }
            // LinkMovementMethod is needed for ClickableSpan to receive taps, and the transparent
            // highlight hides the press highlight.
            mAgreementTv.setMovementMethod(LinkMovementMethod.getInstance());
            mAgreementTv.setHighlightColor(getResources().getColor(android.R.color.transparent));
            mAgreementTv.setText(spannableStringBuilder);
        });

    }
}
