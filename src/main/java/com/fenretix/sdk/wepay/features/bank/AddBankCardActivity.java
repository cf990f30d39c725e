/*
 * Runs the bind-card screen, which collects a card number and a phone number, shows the user's
 * real name and lists agreements that must be accepted before submitting. Edits in either field
 * reach the presenter through text watchers, and each edit also recomputes whether the submit
 * button is enabled. The agreement checkbox state is held as a Boolean tag on its image button.
 * The presenter pushes agreement visibility and titles back through onAgreementLayoutVisible and
 * onAgreementList. Listeners are attached in onResume and removed in onPause, and onActivityResult
 * handles both the scan result and the redirect request.
 */
package com.fenretix.sdk.wepay.features.bank;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.app.Navigation;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.function.TextWatcherAdapter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.ClearEditTextView;
import com.fenretix.sdk.wepay.widget.FormatNumberByFourDigits;
import com.fenretix.sdk.wepay.widget.FormatNumberByPhoneNumber;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.extentions.ViewX;

import java.util.List;

/*绑卡页面*/
@ScanField
@InjectPresenter({AddBankCardPresenter.class})
public class AddBankCardActivity extends WbxBizBaseAppCompatActivity implements AddBankCardApi, ViewX.OnClickRestrictedListener {

    // Request code for which onActivityResult asks the presenter to fetch the bind-card result,
    // whatever the result code or intent data.
    public static final int NEED_REDIRECT_REQUEST = 100;
    // Updates the button state before passing the Editable to the presenter; it only fires between
    // onResume and onPause, when it is attached.
    private final TextWatcherAdapter mAddBankCardNumberEditWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            checkSubmitBtnEnableState();
            mAddBankCardPresenterApi.setAddBankCardNumber(s);
        }
    };
    // No assignment to this field appears in the class; the watchers, onActivityResult and the
    // click handler all dereference it.
    @InjectPresenterFiled
    private AddBankCardPresenterApi mAddBankCardPresenterApi;
    // 提醒开户名 - 平台真实姓名
    private TextView mAddBankNameTv;
    // 银行卡号
    private ClearEditTextView mAddBankCardNumberEdit;
    // 开户手机号
    private ClearEditTextView mAddBankPhoneEdit;
    // 银行卡图片识别
    private ImageButton mBankCardScanImageBtn;
    // 下一步
    private Button mSubmitBtn;
    // Container, checkbox and text of the agreement row; onAgreementLayoutVisible toggles the
    // container and onAgreementList fills the text.
    private LinearLayoutCompat mAgreementLl;
    private ImageButton mCheckAgreementBtn;
    private TextView mAgreementTv;
    private final TextWatcherAdapter mAddBankPhoneEditWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            checkSubmitBtnEnableState();
            mAddBankCardPresenterApi.setAddBankPhoneNumber(s);
        }
    };

    // Enables the button only when both fields are non-empty and the agreement is checked; length
    // is not checked, so a single digit in each field with the box ticked is enough, while two
    // full fields with the box unticked give false.
    private void checkSubmitBtnEnableState() {
        Editable bankCardNumberEditable = mAddBankCardNumberEdit.getText();
        boolean isCardNumberEnable = !TextUtils.isEmpty(bankCardNumberEditable);
        Editable phoneEditable = mAddBankPhoneEdit.getText();
        boolean isPhoneEnable = !TextUtils.isEmpty(phoneEditable);
        boolean isCheckAgreementPassed = isCheckAgreementPassed();
        boolean enable = isCardNumberEnable && isPhoneEnable && isCheckAgreementPassed;
        getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable(mSubmitBtn, enable);
    }

    // A missing tag reads as null and fails the instanceof test, so the box counts as unchecked
    // until its first click.
    private boolean isCheckAgreementPassed() {
        Object property = mCheckAgreementBtn.getTag(R.id.wbx_sdk_tag_check_agreement_state);
        return (property instanceof Boolean) && (boolean) property;
    }

    // Stores a boxed Boolean under the same tag id that isCheckAgreementPassed reads back.
    private void setCheckAgreementState(Boolean isChecked) {
        mCheckAgreementBtn.setTag(R.id.wbx_sdk_tag_check_agreement_state, isChecked);
    }

    // The forget-password flow uses a fixed string resource; any other flow uses the label of the
    // evoke code.
    private void setToolbarLabel() {
        String label;
        if (getWbxBundle().getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
            label = getString(R.string.wbx_sdk_page_label_for_add_bank_card);
        } else {
            label = getWbxBundle().getEvokeCode().getLabel();
        }
        getWbxSupportBar().getLabelTextView().setText(label);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_add_bank;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the result code, so a cancelled return with this request code still
        // triggers the fetch, with this class passed along.
        if (NEED_REDIRECT_REQUEST == requestCode) {
            mAddBankCardPresenterApi.onHttpFetchBindCardResult(getClass());
        } else if (resultCode == RESULT_OK && 3 == requestCode && data != null) {
            // 返回扫描结果
            String cardNumber = StringX.orEmpty(data.getStringExtra("BANK_CARD_NUMBER"));
            // The extra is turned into an empty string when missing, then regrouped in blocks of
            // four before being shown.
            mAddBankCardNumberEdit.setText(StringX.formatNumberByFourDigits(cardNumber));
            // The watchers are detached until onResume, so the presenter and the button are told here.
            mAddBankCardPresenterApi.setAddBankCardNumber(mAddBankCardNumberEdit.getText());
            checkSubmitBtnEnableState();
        }
    }

    @Override
    public void onAgreementLayoutVisible(boolean visible) {
        // The visibility change is routed through AndroidX.runOnUiThread rather than applied on
        // the calling thread.
        AndroidX.runOnUiThread(() -> ViewX.visibleOrInvisible(mAgreementLl, visible));
    }

    @Override
    public void onAgreementList(List<AgreementBean> agreements) {
        // Built in a post to the decor view; a finishing activity or an empty list leaves the
        // agreement text unchanged.
        getWindow().getDecorView().post(() -> {
            if (isFinishing()) return;
            if (agreements.isEmpty()) return;

            // Builds the agree prefix followed by the titles joined by "、": with three agreements
            // a separator follows i = 0 and i = 1 but not i = 2, since size - 1 is 2.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            SpannableString preHintSS = new SpannableString(getString(R.string.wbx_sdk_agree));
            ssb.append(preHintSS);
            for (int i = 0, size = agreements.size(); i < size; i++) {
                AgreementBean agreementBean = agreements.get(i);
                String title = agreementBean.getTitle();
                SpannableString agreementSS = new SpannableString(title);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // The position is looked up when clicked, and indexOf compares with
                        // equals, so among equal beans the first one's title and URL are opened.
                        int position = agreements.indexOf(agreementBean);
                        if (position > -1) {
                            AgreementBean agreementBean = agreements.get(position);
                            Navigation.goWebPage(AddBankCardActivity.this, agreementBean.getTitle(), agreementBean.getUrl());
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Removes the default link underline and shadow so only the foreground
                        // colour marks the title.
                        ds.setUnderlineText(false);//去除超链接的下划线
                        ds.clearShadowLayer();
                    }
                };
                // Both spans cover the whole title and are exclusive at both ends, so the
                // following separator gets neither the click nor the colour.
                agreementSS.setSpan(clickableSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan color = new ForegroundColorSpan(ContextCompat.getColor(AddBankCardActivity.this, R.color.wbx_sdk_agreement_color));
                agreementSS.setSpan(color, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(agreementSS);
                if (i < size - 1) {
                    SpannableString suffixSS = new SpannableString("、");
                    ssb.append(suffixSS);
                }
            }
            // The movement method lets the ClickableSpans receive taps, and the transparent
            // highlight hides the press tint.
            mAgreementTv.setMovementMethod(LinkMovementMethod.getInstance());
            mAgreementTv.setHighlightColor(getResources().getColor(android.R.color.transparent));
            mAgreementTv.setText(ssb);
        });
    }

    @Override
    public void onBackPressed() {
        // In the forget-password flow back closes at once and steps to the previous business;
        // otherwise a dialog asks first.
        if (getWbxBundle().getEvoke().getCheckPwdType() == CheckPasswordType.FORGET_PAYMENT_PASSWORD) {
            super.onBackPressed();
            getWbxController().prevBusiness();
        } else {
            final Alert2ChooseDialog chooseDialog = new Alert2ChooseDialog();
            chooseDialog.showMessage(this, getString(R.string.wbx_sdk_biz_give_up_bind_card_hint), getString(R.string.wbx_sdk_no), getString(R.string.wbx_sdk_yes));
            // Only the confirm choice closes the page, removes this evoke code's businesses from
            // the queue and moves to the next one; declining keeps the page open.
            chooseDialog.setOnConfirmClickListener(value -> {
                super.onBackPressed();

                getWbxController().removeLeftLinkedQueueWithBusiness(getWbxBundle().getEvokeCode()).nextBusiness();
            });
        }
    }

    @Override
    public void onClickRestricted(View v) {
        // Every click is ignored while the support bar does not allow business access.
        if (!getWbxSupportBar().isAllowBizAccessing()) return;
        if (mBankCardScanImageBtn == v) {
            // Request code 3 is the one onActivityResult matches for the scan result.
            Navigation.goORCSourcePageForResult(this, 3);
        } else if (mCheckAgreementBtn == v) {
            // Toggles the tag and then reads it back, so the icon and button state follow the new
            // value.
            setCheckAgreementState(!isCheckAgreementPassed());
            mCheckAgreementBtn.setImageResource(isCheckAgreementPassed()?R.drawable.wbx_sdk_icon_checkbox_selected2:R.drawable.wbx_sdk_icon_checkbox_unselected2);
            checkSubmitBtnEnableState();
        } else if (mSubmitBtn == v) {
            mAddBankCardPresenterApi.onHttpSubmitBindCardData();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInitView() {
        super.onInitView();
        // These fields stay null until this runs; onInitViewData, the watchers and the click
        // handler all read them.
        mAddBankNameTv = findViewById(R.id.webox_edit_add_bank_name);
        mAddBankCardNumberEdit = findViewById(R.id.webox_edit_add_bank_card_number);
        mAddBankPhoneEdit = findViewById(R.id.webox_edit_add_bank_phone);
        mBankCardScanImageBtn = findViewById(R.id.webox_bankcard_scanImageId);
        mSubmitBtn = findViewById(R.id.webox_btn_add_bank_next);
        mAgreementLl = findViewById(R.id.layout_agreement);
        mCheckAgreementBtn = findViewById(R.id.iv_check);
        mAgreementTv = findViewById(R.id.tv_agreement);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        setToolbarLabel();
        // setFilters replaces the field's whole filter array, so any filters set in the layout are
        // dropped.
        mAddBankCardNumberEdit.setFilters(new InputFilter[]{new FormatNumberByFourDigits(mAddBankCardNumberEdit)});
        mAddBankPhoneEdit.setFilters(new InputFilter[]{new FormatNumberByPhoneNumber(mAddBankPhoneEdit)});
        mAddBankNameTv.setText(getWbxBundle().getEvoke().getPlusBO().getUserBO().getRealName());
        // Computed once here because the watchers are not attached until onResume.
        checkSubmitBtnEnableState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Watchers and click listeners are detached while paused and reattached in onResume, so a
        // resume never adds a second copy. A scan result set in onActivityResult while paused is
        // passed to the presenter and the button state there.
        mAddBankCardNumberEdit.removeTextChangedListener(mAddBankCardNumberEditWatcher);
        mAddBankPhoneEdit.removeTextChangedListener(mAddBankPhoneEditWatcher);
        ViewX.setOnClickRestrictedListener(null, mBankCardScanImageBtn, mCheckAgreementBtn, mSubmitBtn);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds the same watcher instances that onPause removes, keeping exactly one of each
        // attached while resumed.
        mAddBankCardNumberEdit.addTextChangedListener(mAddBankCardNumberEditWatcher);
        mAddBankPhoneEdit.addTextChangedListener(mAddBankPhoneEditWatcher);
        ViewX.setOnClickRestrictedListener(this, mBankCardScanImageBtn, mCheckAgreementBtn, mSubmitBtn);
    }
}
