/*
 * Runs a checkout screen made of a payment window (password keyboard or face-scan button) and a
 * drawer listing payment methods, both reached through lazily resolved mixin delegates. Clicks and
 * number-keyboard keys are routed to the injected presenter, which does the HTTP work and calls
 * back through Blocker lambdas that run the delegates' animations and refill the drawer adapter.
 * State is shared through the bundle's evoke object, which is never mutated: each change builds a
 * copy and stores it with updateEvoke. Listeners are attached in onResume and removed in onPause.
 * Face scanning returns through onActivityResult with request code 100.
 */
package com.fenretix.sdk.wepay.features.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.domain.bean.PaymentModel;
import com.fenretix.sdk.wepay.features.sensetime.WbxSilentLivenessDialog;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.PayAuthTypeBizProxy;
import com.fenretix.sdk.wepay.kernel.biz.bo.CurrentPaymentBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.WbxBizDialogBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.EhkPasswordEditText;
import com.fenretix.sdk.wepay.widget.WbxNumberKeyboard;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.property.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The annotations name the two layout delegate implementations appended to this activity and the
 * presenter class injected into the annotated field. The implemented interfaces make this activity
 * the restricted click handler, the keyboard key listener and the drawer item listener.
 */
@ScanField
@WbxMixinActivityDelegate(append = true, value = {
        PaymentWindowLayoutDelegateImpl.class,
        PaymentMethodDrawerLayoutDelegateImpl.class
})
@InjectPresenter(CheckoutCounterPresenter.class)
public class CheckoutCounterActivity extends WbxBizDialogBaseAppCompatActivity implements CheckoutCounterApi,
        ViewX.OnClickRestrictedListener,
        WbxNumberKeyboard.OnPasswordKeyChangeListener,
        PaymentMethodListAdapter.OnItemClickListener {

    // These views are bound by id in onInitView, and onClickRestricted compares each one by
    // identity to choose its branch.
    public ViewGroup mCloseCheckoutCounterActivityBtn;
    public ViewGroup mOpenBottomSelectPaymentMethodListBtn;
    public ImageButton mCloseBottomSelectPaymentMethodListBtn;
    public Button mScanFacePaymentBtn;
    public WbxNumberKeyboard mPasswordPaymentKeyboard;
    public EhkPasswordEditText mPasswordPaymentEdit;
    public TextView mSwitchPaymentModeBtn;
    public ViewGroup mAddCardBtn;

    // These are wrapped in Lazy so that getDelegate runs on first use rather than while the
    // activity is being constructed.
    private final Lazy<PaymentWindowLayoutDelegate> mCheckoutCounterWindowDelegateLazy;
    private final Lazy<PaymentMethodDrawerLayoutDelegate> mCheckoutCounterDrawerDelegateLazy;

    // This field is filled by the presenter injection named on the class, and every user action
    // below goes through it.
    @InjectPresenterFiled
    private CheckoutCounterPresenterApi mCheckoutCounterPresenterApi;

    public CheckoutCounterActivity() {
        mCheckoutCounterWindowDelegateLazy = new Lazy<>(() -> getDelegate(PaymentWindowLayoutDelegate.class));
        mCheckoutCounterDrawerDelegateLazy = new Lazy<>(() -> getDelegate(PaymentMethodDrawerLayoutDelegate.class));
    }

    // If the presenter's pre-confirm check fails, this returns without requesting anything, so the
    // blocker never runs. Otherwise it requests the storage group plus camera and hands the
    // blocker to the request. The first lambda shows an alert built from the denied hints, and the
    // second sends the user to grant screens using the never-ask hints.
    @Override
    public void checkPermission(Blocker blocker) {
        if (!mCheckoutCounterPresenterApi.checkPreCheckoutCounterConfirm()) {
            return;
        }
        PermissionSettings.INSTANCE.requestPermission(
                this,
                Arrays.asList(
                        PermissionGroup.storage(),
                        "android.permission.CAMERA"
                ),
                blocker,
                permissions -> PermissionSettings.INSTANCE.showAlertDialog(this,
                        WbxSdkConstants.WbxCustomPermission.toHintMessage(permissions,
                                group -> WalletPay.getCustomPermission().getDeniedHint(group)),
                        null
                ),
                permissions -> PermissionSettings.INSTANCE.goGrant(this,
                        WbxSdkConstants.WbxCustomPermission.toHintMessage(permissions,
                                group -> WalletPay.getCustomPermission().getNeverHint(group))
                )
        );
    }

    @Override
    public @LayoutRes
    int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_payment;
    }

    @Override
    public PaymentMethodDrawerLayoutDelegate getPaymentMethodDrawerLayoutDelegate() {
        return mCheckoutCounterDrawerDelegateLazy.getValue();
    }

    @Override
    public PaymentWindowLayoutDelegate getPaymentWindowLayoutDelegate() {
        return mCheckoutCounterWindowDelegateLazy.getValue();
    }

    // Only cash-counter flows are checked. There, a BANK_CARD pay type with an empty bindCardId
    // shows a toast and returns false. A BALANCE pay type, or any non-cash-counter flow, returns
    // true.
    @Override
    public boolean isValidBankCard() {
        CurrentPaymentBO currentPaymentBO = getWbxBundle().getEvoke().getPlusBO().getCurrentPaymentBO();
        PaymentModel paymentModel = currentPaymentBO.getPayType();
        if (getWbxBundle().getEvokeCode().isCashCounterBiz()) {
            if (paymentModel == PaymentModel.BANK_CARD && TextUtils.isEmpty(currentPaymentBO.getBindCardId())) {
                AndroidX.showToast(this, R.string.wbx_sdk_text_please_select_mode_of_payment_hint);
                return false;
            }
        }
        return true;
    }


    // Request 100 is the liveness screen started from the scan button or the retry dialog, and the
    // branch order matters. A result of -1 (RESULT_OK) with data posts IMAGE_PATH. Any other code
    // with data, except cancelled and MIN_VALUE, shows the retry dialog with CAUSE. Cancelled or
    // MIN_VALUE with data just stops loading and brings the window back. No data stops loading and
    // re-enters the window only if it has left. For example, a cancelled result (0) with data
    // skips the second branch and lands in the third.
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (100 == requestCode && -1 == resultCode && null != data) {
            mCheckoutCounterPresenterApi.postScanFacePaymentPhoto(data.getStringExtra("IMAGE_PATH"));
        } else if (100 == requestCode && Activity.RESULT_CANCELED != resultCode && Integer.MIN_VALUE != resultCode && null != data) {
            // The retry limit flag is true only when the evoke code is SILENCE_RESCIND, matching
            // the flag used when the scan was first launched.
            showTryAgainScanFaceDialog(getWbxBundle().getEvokeCode() == EvokeCode.SILENCE_RESCIND, data.getStringExtra("CAUSE"), null);
        } else if (100 == requestCode && null != data && null != getWbxFailureHandler()) {
            getWbxFailureHandler().handlerLoading(false);
            getPaymentWindowLayoutDelegate().startWindowLayoutEnterPageAnimate(null, null);
        } else if (100 == requestCode) {
            getWbxFailureHandler().handlerLoading(false);
            if (getPaymentWindowLayoutDelegate().isWindowLayoutLeave()) {
                getPaymentWindowLayoutDelegate().startWindowLayoutEnterPageAnimate(null, null);
            }
        }
    }

    // The keyboard is hidden first in every case. If the window has already left, meaning the
    // drawer is showing, back returns to the window. Otherwise, for flows other than rescind and
    // password validation, the leave dialog is shown only when the keyboard is not reported as
    // showing. Those two flows cancel and finish at once.
    @Override
    public void onBackPressed() {
        getPaymentWindowLayoutDelegate().startPasswordKeyboardHideAnimate();
        if (getPaymentWindowLayoutDelegate().isWindowLayoutLeave()) {
            showPaymentWindowWithHidePaymentList(null);
        } else if (getWbxBundle().getEvokeCode() != EvokeCode.SILENCE_RESCIND && getWbxBundle().getEvokeCode() != EvokeCode.VALIDATE_PASSWORD) {
            if (!this.getPaymentWindowLayoutDelegate().isShowPasswordKeyboard()) {
                showLeaveDialog();
            }
        } else {
            getWbxBizActivityDelegate().onCallback(Status.CANCEL, getString(R.string.wbx_sdk_biz_callback_result_user_cancelled));
            finish();
        }
    }

    @Override
    public void onClickRestricted(View v) {
        // In password-validation and silent-rescind flows, the close button cancels immediately
        // with no confirmation dialog.
        if (v == mCloseCheckoutCounterActivityBtn && (getWbxBundle().getEvokeCode() == EvokeCode.VALIDATE_PASSWORD || getWbxBundle().getEvokeCode() == EvokeCode.SILENCE_RESCIND)) {
            getWbxBizActivityDelegate().onCallback(Status.CANCEL, getString(R.string.wbx_sdk_biz_callback_result_user_cancelled));
            finish();
        } else if (v == mCloseCheckoutCounterActivityBtn) {
            // The pay mode is mapped with toWbxHttpServerStandardEnum before the comparison, so
            // any mode that maps to PAY_PASSWORD also hides the keyboard.
            if (getWbxBundle().getEvoke().getPayMode().toWbxHttpServerStandardEnum() == PayAuthTypeBizProxy.PAY_PASSWORD) {
                // click actionBarCloseBtn to closeWindow directly, need hide keyboard
                getPaymentWindowLayoutDelegate().startPasswordKeyboardHideAnimate();
            }
            // hide keyboard then show the dialog
            showLeaveDialog();
        } else if (v == mOpenBottomSelectPaymentMethodListBtn) {
            // the FIX_CARD payment model has no list to choose from
            if (getWbxBundle().getEvoke().getPlusBO().getPaymentAccountBO().getPaymentModel() == PaymentModel.FIX_CARD) {
                return;
            }
            // no card in use yet, so bind a new one
            if (this.mCheckoutCounterPresenterApi.getLastUsedCardBean() == null) {
                this.mCheckoutCounterPresenterApi.postBindNewBankCard(false);
                return;
            }
            // open the payment list window
            // keyboard hide animate
            getPaymentWindowLayoutDelegate().startPasswordKeyboardHideAnimate();
            // Stillness stays set while the method list is fetched, and the sync callback clears
            // it before any animation starts.
            getPaymentWindowLayoutDelegate().setStillness(true);

            // HTTP api
            this.mCheckoutCounterPresenterApi.onHttpSyncPaymentMethodListData(getWbxBundle().getEvoke().getPayMode(), false, false, () -> {
                getPaymentWindowLayoutDelegate().setStillness(false);
                // refresh the payment method list
                getPaymentMethodDrawerLayoutDelegate().getAdapter().getData().clear();
                getPaymentMethodDrawerLayoutDelegate().getAdapter().setData(getWbxBundle().getEvoke().getPlusBO().getPaymentAccountBO().getCardList());
                getPaymentMethodDrawerLayoutDelegate().getAdapter().setLastPosition(mCheckoutCounterPresenterApi.getLastUsedCardBean());
                // window Layout leave
                getPaymentWindowLayoutDelegate().startWindowLayoutLeavePageAnimate(true, null, () -> {
                    // drawer Layout enter
                    getPaymentMethodDrawerLayoutDelegate().startDrawerLayoutEnterPageAnimate(null, () -> {
                        // The item listener is attached only in the drawer enter animation's
                        // second callback. It is set back to null when the window returns, so
                        // drawer taps reach onItemClick only while the drawer is in place.
                        getPaymentMethodDrawerLayoutDelegate().getAdapter().setOnItemClickListener(this);
                    });
                });
            });
        } else if (v == mCloseBottomSelectPaymentMethodListBtn) {
            this.onBackPressed();
        } else if (v == mScanFacePaymentBtn) {
            // In KAPTCHA_AUTH mode, submit confirms over HTTP instead of scanning a face. The pay
            // mode is read again in the callback because the confirm can switch it to
            // NEED_KAPTCHA, which then shows the captcha layout.
            if (getWbxBundle().getEvoke().getPayMode() == PayAuthTypeBizProxy.KAPTCHA_AUTH) {
                this.mCheckoutCounterPresenterApi.onHttpCheckoutCounterConfirm(() -> {
                    if (getWbxBundle().getEvoke().getPayMode() == PayAuthTypeBizProxy.NEED_KAPTCHA) {
                        getPaymentWindowLayoutDelegate().postVisibleLayoutByPayAuthType(PayAuthTypeBizProxy.NEED_KAPTCHA, null);
                    }
                });
            } else {
                // For face scanning, the permission check gates the window-leave animation, and
                // only after that animation does the liveness screen start with request code 100.
                checkPermission(() -> getPaymentWindowLayoutDelegate().startWindowLayoutLeavePageAnimate(true, null, () -> {
                    startActivityForResult(new Intent(this, WbxSilentLivenessDialog.class)
                            .putExtra("EXTRA_KEY_ENABLE_LIMIT", getWbxBundle().getEvokeCode() == EvokeCode.SILENCE_RESCIND)
                            .putExtra("EXTRA_KEY_WALLET_ID", getWbxBundle().getEvoke().getWallet().getWalletId()), 100);
                }));
            }
        } else if (v == mSwitchPaymentModeBtn) {
            // In password validation, this toggles locally between PAY_PASSWORD and FACE_SCAN. The
            // blocker stores the new pay mode in an evoke copy and is passed to
            // postVisibleLayoutByPayAuthType along with the target layout. In cash-counter flows
            // it instead asks the presenter to sync the list for the opposite mode and returns.
            // Any other combination does nothing.
            Blocker blocker = null;
            PayAuthTypeBizProxy payAuthTypeBizProxy = null;
            if (getWbxBundle().getEvokeCode() == EvokeCode.VALIDATE_PASSWORD && PayAuthTypeBizProxy.PAY_PASSWORD == getWbxBundle().getEvoke().getPayMode()) {
                payAuthTypeBizProxy = PayAuthTypeBizProxy.FACE_SCAN;
                blocker = () -> getWbxBundle().updateEvoke(
                        getWbxBundle().getEvoke().copy(MapX.toMap(
                                new Pair<>("payMode", PayAuthTypeBizProxy.FACE_SCAN)
                        ))
                );
            } else if (getWbxBundle().getEvokeCode() == EvokeCode.VALIDATE_PASSWORD && PayAuthTypeBizProxy.FACE_SCAN == getWbxBundle().getEvoke().getPayMode()) {
                payAuthTypeBizProxy = PayAuthTypeBizProxy.PAY_PASSWORD;
                blocker = () -> getWbxBundle().updateEvoke(
                        getWbxBundle().getEvoke().copy(MapX.toMap(
                                new Pair<>("payMode", PayAuthTypeBizProxy.PAY_PASSWORD)
                        ))
                );
            } else if (getWbxBundle().getEvokeCode().isCashCounterBiz() && PayAuthTypeBizProxy.PAY_PASSWORD == getWbxBundle().getEvoke().getPayMode()) {
                this.mCheckoutCounterPresenterApi.onHttpSyncPaymentMethodListData(PayAuthTypeBizProxy.FACE_SCAN, false, false, null);
                return;
            } else if (getWbxBundle().getEvokeCode().isCashCounterBiz() && PayAuthTypeBizProxy.FACE_SCAN == getWbxBundle().getEvoke().getPayMode()) {
                this.mCheckoutCounterPresenterApi.onHttpSyncPaymentMethodListData(PayAuthTypeBizProxy.PAY_PASSWORD, false, false, null);
                return;
            } else {
                return;
            }
            getPaymentWindowLayoutDelegate().postVisibleLayoutByPayAuthType(payAuthTypeBizProxy, blocker);
        } else if (v == mAddCardBtn) {
            this.mCheckoutCounterPresenterApi.postBindNewBankCard(false);
        } else if (v == mPasswordPaymentEdit) {
            // The clip check runs before the keyboard slides in.
            getPaymentWindowLayoutDelegate().onPrimaryClipChanged();
            // keyboard show animate
            getPaymentWindowLayoutDelegate().startPasswordKeyboardShowAnimate();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, the delegate wiring is
        // skipped.
        if (isFinishing()) {
            return;
        }
        // The window delegate gets its own reference to the presenter so it can call it directly.
        getPaymentWindowLayoutDelegate().setCheckoutCounterPresenterApi(mCheckoutCounterPresenterApi);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the window delegate's Lazy is disposed here.
        mCheckoutCounterWindowDelegateLazy.dispose();
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mCloseCheckoutCounterActivityBtn = findViewById(R.id.closeBtn);
        mOpenBottomSelectPaymentMethodListBtn = findViewById(R.id.switchPaymentMethodBtn);
        mCloseBottomSelectPaymentMethodListBtn = findViewById(R.id.closePaymentCardListLayoutBtn);
        mScanFacePaymentBtn = findViewById(R.id.submitBtn);
        mPasswordPaymentKeyboard = findViewById(R.id.keyboardView);
        mPasswordPaymentEdit = findViewById(R.id.passwordEdit);
        mSwitchPaymentModeBtn = findViewById(R.id.switchPaymentModeBtn);
        mAddCardBtn = findViewById(R.id.addCardBtn);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        // The initial layout follows the evoke pay mode, and the payment label follows the
        // presenter's last used card, which may be null here.
        getPaymentWindowLayoutDelegate().postVisibleLayoutByPayAuthType(getWbxBundle().getEvoke().getPayMode(), null);
        getPaymentWindowLayoutDelegate().postUpdatePaymentMethodLabel(mCheckoutCounterPresenterApi.getLastUsedCardBean());
        // keyboard flag: 3 for a random key layout, 2 otherwise
        mPasswordPaymentKeyboard.setKeyboardFlag(ServiceManager.getBizApi().isRandomKeyboard() ? 3 : 2);
        // This branch tests the original evoke code, not the current one. The presenter's callback
        // supplies the card to select in the drawer, show in the label and use when redrawing the
        // layout.
        if (getWbxBundle().getOriginEvokeCode() == EvokeCode.ACCESS_OWN_PAYCODE) {
            mCheckoutCounterPresenterApi.checkOwnPaycodePaymentStatus(cardBean -> {
                getPaymentMethodDrawerLayoutDelegate().setLastPosition(cardBean);
                getPaymentWindowLayoutDelegate().postUpdatePaymentMethodLabel(cardBean);
                getPaymentWindowLayoutDelegate().postVisibleLayoutByPayAuthType(getWbxBundle().getEvoke().getPayMode(), null);
            });
        }
    }

    // This is intentionally empty, so forbidden keyboard input is ignored.
    @Override
    public void onInputForbiddenAttempt() {
    }

    @Override
    public void onItemClick(CardBean cardBean) {
        // The blocker performs the switch after the drawer leaves. It copies the current payment
        // with payType BALANCE for balance cards and BANK_CARD otherwise, plus the card id. It
        // then copies plusBO with that payment and stores a new evoke.
        Blocker blocker = () -> {
            getPaymentMethodDrawerLayoutDelegate().startDrawerLayoutLeavePageAnimate(() -> {
                EvokeBO evokeBO = getWbxBundle().getEvoke();
                CurrentPaymentBO currentPaymentBO = evokeBO.getPlusBO().getCurrentPaymentBO().copy(MapX.toMap(new Pair<>("payType", cardBean.getBankCardType() == CardType.BALANCE ? PaymentModel.BALANCE : PaymentModel.BANK_CARD),
                        new Pair<>("bindCardId", cardBean.getId())));
                EvokePlusBO plusBO = evokeBO.getPlusBO().copy(MapX.toMap(new Pair<>("currentPaymentBO", currentPaymentBO)));
                List<Pair<String, ?>> params = new ArrayList<>(Collections.singletonList(new Pair<>("plusBO", plusBO)));
                // For balance cards, a captcha pay mode (KAPTCHA_AUTH or NEED_KAPTCHA) is reverted
                // to the evoke's original pay mode, and the card becomes the presenter's last used
                // card. This method does not set the last used card for other card types.
                if (cardBean.getBankCardType() == CardType.BALANCE) {
                    params.add(new Pair<>("payMode", evokeBO.getPayMode()));
                    PayAuthTypeBizProxy payAuthType = evokeBO.getPayMode();
                    if (payAuthType == PayAuthTypeBizProxy.KAPTCHA_AUTH || payAuthType == PayAuthTypeBizProxy.NEED_KAPTCHA) {
                        payAuthType = evokeBO.getOriginPayMode();
                    }
                    params.add(new Pair<>("payMode", payAuthType));
                    mCheckoutCounterPresenterApi.setLastUsedCardBean(cardBean);
                }
                // The pairs are turned into an array so they can be passed as MapX.toMap's
                // varargs.
                getWbxBundle().updateEvoke(evokeBO.copy(MapX.toMap(params.toArray(new Pair[]{}))));
                getPaymentMethodDrawerLayoutDelegate().setLastPosition(cardBean);
            }, () -> {
                // Once the drawer has left, the window re-enters, and the label and layout are
                // refreshed from the updated evoke.
                getPaymentWindowLayoutDelegate().startWindowLayoutEnterPageAnimate(() -> {
                    getPaymentWindowLayoutDelegate().postUpdatePaymentMethodLabel(mCheckoutCounterPresenterApi.getLastUsedCardBean());
                    getPaymentWindowLayoutDelegate().postVisibleLayoutByPayAuthType(getWbxBundle().getEvoke().getPayMode(), null);
                }, null);
            });
        };
        // Balance cards switch immediately. Bank cards are first queried by token through the
        // presenter, which is handed the blocker to run.
        if (cardBean.getBankCardType() == CardType.BALANCE) {
            blocker.block();
        } else {
            mCheckoutCounterPresenterApi.onHttpQueryBindCardByTokenApi(cardBean, blocker);
        }
    }

    @Override
    public void onKeyChange(@NonNull Editable editablePassword, @NonNull CharSequence keyCode, @NonNull CharSequence keyValue, @NonNull LinkedList<String> lastPasswordQueue) {
        // All key handling is posted to the presenter's UI handler. It is gated first by the
        // pre-confirm check and then by isValidBankCard, so a bank card without a bind id blocks
        // input.
        AndroidX.runOnUiThread(this.mCheckoutCounterPresenterApi.getUIHandler(), () -> {
            // I. validate the checkPreCheckoutCounterConfirm
            if (!mCheckoutCounterPresenterApi.checkPreCheckoutCounterConfirm()) {
                return;
            }
            // II. validate the bank card is valid
            if (!this.isValidBankCard()) {
                return;
            }
            // III. ready for functional logic
            if (TextUtils.isEmpty(keyValue) && lastPasswordQueue.isEmpty()) {
                editablePassword.clear();
            } else if (TextUtils.isEmpty(keyValue) && !lastPasswordQueue.isEmpty()) {
                int length = editablePassword.length();
                editablePassword.delete(length - 1, length);
            } else if (!TextUtils.isEmpty(keyValue) && lastPasswordQueue.size() < 7) {
                boolean isCashCounterBiz = getWbxBundle().getEvokeCode().isCashCounterBiz();
                boolean kaptchaStatus = getWbxBundle().getEvoke().getPayMode() == PayAuthTypeBizProxy.NEED_KAPTCHA;
                // Each digit is masked as "*", except for a captcha in a cash-counter flow, where
                // the key code itself is shown.
                editablePassword.append(kaptchaStatus && isCashCounterBiz ? keyCode : "*");
                // entered complete
                if (lastPasswordQueue.size() == 6) {
                    StringBuilder passwordOne = new StringBuilder();
                    // This drains the queue, putting ";" between entries, so entries a to f become
                    // "a;b;c;d;e;f" with five separators. The queue is left empty.
                    while (lastPasswordQueue.peek() != null) {
                        passwordOne.append(lastPasswordQueue.poll());
                        if (lastPasswordQueue.size() != 0) {
                            passwordOne.append(";");
                        }
                    }
                    EvokeBO evokeBO = getWbxBundle().getEvoke();
                    CardBean cardBean = this.mCheckoutCounterPresenterApi.getLastUsedCardBean();
                    // In cash-counter flows, the password is the shown field text for a captcha
                    // and the joined queue otherwise. The pay type and card id come from the last
                    // used card: BANK_CARD with an empty id when there is none. Other flows store
                    // only the joined password.
                    CurrentPaymentBO currentPaymentBO = isCashCounterBiz ? getWbxBundle().getEvoke().getPlusBO().getCurrentPaymentBO().copy(MapX.toMap(
                            new Pair<>("password", kaptchaStatus ? editablePassword.toString() : passwordOne.toString()),
                            new Pair<>("payType", cardBean != null && cardBean.getBankCardType() == CardType.BALANCE ? PaymentModel.BALANCE : PaymentModel.BANK_CARD),
                            new Pair<>("bindCardId", (cardBean != null) ? cardBean.getId() : "")))
                            : getWbxBundle().getEvoke().getPlusBO().getCurrentPaymentBO().copy(MapX.toMap(new Pair<>("password", passwordOne.toString())));
                    EvokePlusBO evokePlusBO = evokeBO.getPlusBO().copy(MapX.toMap(new Pair<>("currentPaymentBO", currentPaymentBO)));
                    evokeBO = evokeBO.copy(MapX.toMap(new Pair<>("plusBO", evokePlusBO)));
                    getWbxBundle().updateEvoke(evokeBO);
                    // keyboard hide animate
                    getPaymentWindowLayoutDelegate().startPasswordKeyboardHideAnimate();
                    // HTTP api
                    if (isCashCounterBiz && kaptchaStatus) {
                        this.mCheckoutCounterPresenterApi.onHttpCheckoutCounterKaptchConfirm(() -> mPasswordPaymentKeyboard.disposePasswordKeyboardCache());
                    } else if (isCashCounterBiz) {
                        this.mCheckoutCounterPresenterApi.onHttpCheckoutCounterConfirm(() -> mPasswordPaymentKeyboard.disposePasswordKeyboardCache());
                    } else {
                        this.mCheckoutCounterPresenterApi.onHttpValidatePaymentPassword(() -> mPasswordPaymentKeyboard.disposePasswordKeyboardCache());
                    }
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isFinishing()) {
            return;
        }
        // A new intent always refreshes the list with the selected card position reset. If the
        // drawer is out, the window is brought back first and the refresh runs from its callback.
        if (getPaymentWindowLayoutDelegate().isWindowLayoutLeave()) {
            showPaymentWindowWithHidePaymentList(() -> CheckoutCounterActivity.this.postRefreshPaymentMethodList(true));
        } else {
            this.postRefreshPaymentMethodList(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Click and key listeners exist only while the activity is resumed. Passing null in
        // onPause detaches the same set of views.
        mPasswordPaymentKeyboard.setOnKeyChangeListener(this);
        ViewX.setOnClickRestrictedListener(this,
                mPasswordPaymentEdit,
                mSwitchPaymentModeBtn,
                mCloseCheckoutCounterActivityBtn,
                mOpenBottomSelectPaymentMethodListBtn,
                mCloseBottomSelectPaymentMethodListBtn,
                mScanFacePaymentBtn,
                mAddCardBtn);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPasswordPaymentKeyboard.setOnKeyChangeListener(null);
        ViewX.setOnClickRestrictedListener(null,
                mPasswordPaymentEdit,
                mSwitchPaymentModeBtn,
                mCloseCheckoutCounterActivityBtn,
                mOpenBottomSelectPaymentMethodListBtn,
                mCloseBottomSelectPaymentMethodListBtn,
                mScanFacePaymentBtn,
                mAddCardBtn);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isFinishing()) {
            return;
        }
        // The first onStart skips the refresh because the presenter is not yet initialized, and it
        // is marked initialized right after. On later starts, an open drawer refreshes using the
        // shared reselect flag, and a window in place re-runs the show sequence and then refreshes
        // without reset.
        if (mCheckoutCounterPresenterApi.isInitialized()) {
            if (getPaymentMethodDrawerLayoutDelegate().isShowDrawerLayout()) {
                this.postRefreshPaymentMethodList(WbxContext.getInstance().isReselectBindCard());
            } else if (!getPaymentWindowLayoutDelegate().isWindowLayoutLeave()) {
                this.showPaymentWindowWithHidePaymentList(() -> this.postRefreshPaymentMethodList(false));
            }
        }
        mCheckoutCounterPresenterApi.setInitialized(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The reselect flag is cleared on every stop, so a value set while this activity is
        // stopped is read by at most the next onStart.
        WbxContext.getInstance().setReselectBindCard(false);
    }

    @Override
    public void showTryAgainScanFaceDialog(boolean enableLimit, @Nullable String cause, @Nullable String code) {
        // The retry action repeats the permission, leave animation and liveness launch with the
        // given limit flag. The other action stops loading and brings the window back, dismissing
        // the dialog from the enter animation's first callback.
        ScanFacePaymentResultDialog scanFacePaymentResultDialog = new ScanFacePaymentResultDialog(this, cause, code,
                it -> checkPermission(() -> getPaymentWindowLayoutDelegate().startWindowLayoutLeavePageAnimate(true, null, () -> {
                    startActivityForResult(new Intent(this, WbxSilentLivenessDialog.class)
                                    .putExtra("EXTRA_KEY_ENABLE_LIMIT", enableLimit)
                                    .putExtra("EXTRA_KEY_WALLET_ID", getWbxBundle().getEvoke().getWallet().getWalletId()),
                            100);
                })),
                it -> {
                    getWbxFailureHandler().handlerLoading(false);
                    getPaymentWindowLayoutDelegate().startWindowLayoutEnterPageAnimate(it::dismiss, null);
                });
        scanFacePaymentResultDialog.show();
    }

    /**
     * Syncs the payment method list and refills the drawer adapter with the result.
     */
    private void postRefreshPaymentMethodList(boolean resetSelectedCardPosition) {
        // The flag is forwarded to the presenter sync. When the sync finishes, the adapter is
        // emptied, refilled from the evoke's card list and pointed at the last used card.
        mCheckoutCounterPresenterApi.onHttpSyncPaymentMethodListData(getWbxBundle().getEvoke().getPayMode(), resetSelectedCardPosition, false, () -> {
            getPaymentMethodDrawerLayoutDelegate().getAdapter().getData().clear();
            getPaymentMethodDrawerLayoutDelegate().getAdapter().setData(getWbxBundle().getEvoke().getPlusBO().getPaymentAccountBO().getCardList());
            getPaymentMethodDrawerLayoutDelegate().getAdapter().setLastPosition(mCheckoutCounterPresenterApi.getLastUsedCardBean());
        });
    }

    private void showLeaveDialog() {
        // The window is moved out first unless it has already left, so the dialog is never shown
        // over the window.
        if (!getPaymentWindowLayoutDelegate().isWindowLayoutLeave()) {
            getPaymentWindowLayoutDelegate().startWindowLayoutLeavePageAnimate(true, null, null);
        }
        String message, actionBtnText;
        // The message and continue text are chosen by evoke code: validation, silent rescind and
        // withholding each have their own wording, and every other code uses the pay wording.
        if (getWbxBundle().getEvokeCode() == EvokeCode.VALIDATE_PASSWORD) {
            message = getString(R.string.wbx_sdk_whether_waive_confirm);
            actionBtnText = getString(R.string.wbx_sdk_continue_confirm);
        } else if (getWbxBundle().getEvokeCode() == EvokeCode.SILENCE_RESCIND) {
            message = getString(R.string.wbx_sdk_whether_waive_silent_activation);
            actionBtnText = getString(R.string.wbx_sdk_continue_activation);
        } else if (getWbxBundle().getEvokeCode() == EvokeCode.WITHHOLDING) {
            message = getString(R.string.wbx_sdk_whether_waive_withdraw);
            actionBtnText = getString(R.string.wbx_sdk_continue_withdraw);
        } else {
            message = getString(R.string.wbx_sdk_whether_waive_pay);
            actionBtnText = getString(R.string.wbx_sdk_continue_pay);
        }
        String cancelBtnText = getString(R.string.wbx_sdk_waive);
        getWbxFailureHandler().postShowAlertDialog(message, cancelBtnText, actionBtnText, alertDialog -> {
            alertDialog.setNegativeTextColor(ContextCompat.getColor(this, R.color.wbx_sdk_b3b3b3));
            // Continue brings the window back, and the keyboard too when the mapped pay mode is
            // PAY_PASSWORD. Waive reports a user cancel and finishes.
            alertDialog.setOnConfirmClickListener(dialog -> {
                // continue: bring the payment window back
                if (getWbxBundle().getEvoke().getPayMode().toWbxHttpServerStandardEnum() == PayAuthTypeBizProxy.PAY_PASSWORD) {
                    getPaymentWindowLayoutDelegate().startPasswordKeyboardShowAnimate();
                }
                getPaymentWindowLayoutDelegate().startWindowLayoutEnterPageAnimate(null, null);
            });
            alertDialog.setOnCancleClickListener(dialog -> {
                getWbxBizActivityDelegate().onCallback(Status.CANCEL, getString(R.string.wbx_sdk_biz_callback_result_user_cancelled));
                finish();
            });
        });

    }

    /**
     * @param handler optional callback handed to the window enter animation
     */
    private void showPaymentWindowWithHidePaymentList(Blocker handler) {
        // 1. Drawer Layout leave
        getPaymentMethodDrawerLayoutDelegate().startDrawerLayoutLeavePageAnimate(null, () -> {
            // 2. window Layout show
            getPaymentWindowLayoutDelegate().startWindowLayoutEnterPageAnimate(() -> {
                // The handler may be null, and safeRun only calls it when present. The drawer's
                // item listener is then removed so hidden drawer items cannot switch the card.
                ObjectX.safeRun(handler, Blocker::block);
                getPaymentMethodDrawerLayoutDelegate().getAdapter().setOnItemClickListener(null);
            }, () -> {
                // keyboard show animate
                if (getWbxBundle().getEvoke().getPayMode().toWbxHttpServerStandardEnum() == PayAuthTypeBizProxy.PAY_PASSWORD) {
                    getPaymentWindowLayoutDelegate().startPasswordKeyboardShowAnimate();
                }
            });
        });
    }
}
