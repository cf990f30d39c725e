/*
 * Drives the wallet security settings screen. It has rows for user info, portrait authentication,
 * changing or recovering the pay password, and the certificate, plus two switches: face-scan pay
 * and password-free pay. Each switch's state is held in a Delegates whose observer pushes the
 * value onto the Switch. A second Delegates per switch locks taps while an enable flow is running.
 * Turning a switch on checks permissions and then opens FacePayEnableProxyActivity for a result,
 * while turning it off goes through the presenter. Every confirmed change is also written into the
 * wallet-safety bean of the bundle's evoke, so later refreshes read it back.
 */
package com.fenretix.sdk.wepay.features.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.domain.bean.WalletSafetyBean;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.CertStatus;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.property.Delegates;

import java.util.Arrays;

@ScanField
@InjectPresenter(SecuritySettingsPresenter.class)
public class SecuritySettingsActivity extends WbxBizBaseAppCompatActivity implements SecuritySettingsApi,
        ViewX.OnClickRestrictedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request code for the face-scan-pay enable flow, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_FACE_PAY = 2727;

    /**
     * Request code for the password-free-pay enable flow; it opens the same proxy activity as face
     * pay.
     */
    public static final int REQUEST_CODE_FREE_PASSWORD_PAY = 2728;

    /**
     * {@link  SecuritySettingsPresenter}
     */
    @InjectPresenterFiled
    private SecuritySettingsPresenterApi mSecuritySettingsPresenterApi;

    /**
     * Bound in onInitView; click listeners are attached only between onResume and onPause.
     */
    private RelativeLayout mUserInfoRl;
    private LinearLayout mPersonAuthLl;
    private RelativeLayout mModifyPayPwdRl;
    private RelativeLayout mRetrievePayPwdRl;
    private RelativeLayout mCertRl;
    private TextView mPersonAuthStatusLabelTv;
    private ImageView mPersonAuthLeftArrowImg;
    private Switch mScanFacePaySwitch;
    private RelativeLayout mScanFacePaySwitchRl;
    private RelativeLayout mFreePwdPaySwitchRl;
    private Switch mFreePwdPaySwitch;

    /**
     * 刷脸支付开关状态
     * usage ：<br><li>{@link  SecuritySettingsActivity#onRollbackScanFacePayState()}
     * <li>{@link  SecuritySettingsActivity#onInitViewData(Bundle)}
     */
    private final Delegates<Boolean> mScanFacePayStateDelegate = new Delegates<>(Boolean.FALSE,
            (oldValue, newValue) -> mScanFacePaySwitch.setChecked(newValue));

    /**
     * 允许点击刷脸支付开关 用于流程控制
     * usage ：<br><li>{@link  SecuritySettingsActivity#onCheckedChanged(CompoundButton, boolean)}
     * <li>{@link  SecuritySettingsActivity#onActivityResult(int, int, Intent)}
     * <li>{@link  SecuritySettingsActivity#disableScanFace(boolean)}
     * <li>{@link  SecuritySettingsActivity#enableScanFace()}
     * <pre>
     * true:允许点击
     * false:不允许点击
     * </pre>
     */
    private final Delegates<Boolean> mAllowClickScanFacePaySwitchDelegate = new Delegates<>(Boolean.TRUE);

    /**
     * <p>是否开启支付码免密支付状态
     * <p>true : 已开启<br>false：未开启
     */
    private final Delegates<Boolean> mFreePwdPayStateDelegate = new Delegates<>(Boolean.FALSE,
            (oldValue, newValue) -> mFreePwdPaySwitch.setChecked(newValue));

    /**
     * <p>是否允许点击支付码免密开关
     * <p>true : 允许<br>false：不允许
     */
    private final Delegates<Boolean> mAllowClickFreePwdPaySwitchDelegate = new Delegates<>(Boolean.TRUE);

    /**
     * Asks for the storage group plus CAMERA and runs the blocker only on the first callback,
     * after hiding the loading tip. The second callback shows an alert built from the custom
     * denied hints, and confirming it re-runs this whole check. The third sends the user to grant
     * the permissions instead. Both refusal paths unlock the two switches, because the enable flow
     * was never started and the switch must stay tappable.
     */
    private void checkWbxPermission(Blocker blocker) {
        PermissionSettings.INSTANCE.requestPermission(this,
                Arrays.asList(PermissionGroup.storage(), Manifest.permission.CAMERA),
                () -> {
                    getWbxFailureHandler().handlerLoading(false);
                    blocker.block();
                },
                list -> {
                    getWbxFailureHandler().handlerLoading(true);
                    PermissionSettings.INSTANCE.showAlertDialog(this,
                            WbxSdkConstants.WbxCustomPermission.toHintMessage(list, group ->
                                    WalletPay.getCustomPermission().getDeniedHint(group)), () -> {
                                // Recursive retry with the same blocker, so a grant on this pass
                                // still launches the pending enable flow.
                                checkWbxPermission(blocker);
                                getWbxFailureHandler().handlerLoading(false);
                                mAllowClickScanFacePaySwitchDelegate.setValue(Boolean.TRUE);
                                mAllowClickFreePwdPaySwitchDelegate.setValue(Boolean.TRUE);

                            });
                },
                list -> {
                    getWbxFailureHandler().handlerLoading(false);
                    PermissionSettings.INSTANCE.goGrant(this, WbxSdkConstants.WbxCustomPermission.toHintMessage(list,
                            group -> WalletPay.getCustomPermission().getDeniedHint(group)));
                    mAllowClickScanFacePaySwitchDelegate.setValue(Boolean.TRUE);
                    mAllowClickFreePwdPaySwitchDelegate.setValue(Boolean.TRUE);
                });
    }

    /**
     * Posted to the UI handler because setting the state delegates calls setChecked on the
     * switches. A row stays visible only when the bean reports that feature as available, and the
     * checked state comes from the bean's switch flag.
     */
    private void onCheckPaySwitch() {
        AndroidX.runOnUiThread(getUIHandler(), () -> {

            WalletSafetyBean walletSafe = getWbxBundle().getEvoke().getPlusBO().getWalletSafe();

            ViewX.visibleOrGone(mScanFacePaySwitchRl, walletSafe.enableFaceScan());

            mScanFacePayStateDelegate.setValue(walletSafe.switchFaceScan());

            ViewX.visibleOrGone(mFreePwdPaySwitchRl, walletSafe.enableFreePassword());
            mFreePwdPayStateDelegate.setValue(walletSafe.switchFreePassword());

        });
    }

    /**
     * Rebuilds the evoke through nested copies and stores it back in the bundle, because each
     * level is replaced rather than changed in place. For example, ("switchFaceScan", true) copies
     * walletSafe with that key set to true, puts that under "walletSafe" in a plusBO copy, and
     * puts that under "plusBO" in an evoke copy. The next onCheckPaySwitch then shows face pay as
     * on.
     */
    private void updateWalletSafetyBean(String key, boolean value) {
        EvokeBO evoke = getWbxBundle().getEvoke();
        EvokePlusBO plusBO = evoke.getPlusBO();

        WalletSafetyBean walletSafetyBean = plusBO.getWalletSafe().copy(MapX.toMap(
                new Pair[]{new Pair<>(key, Boolean.valueOf(value))}));

        EvokePlusBO evokePlusBO = plusBO.copy(MapX.toMap(new Pair[]{new Pair<>("walletSafe", walletSafetyBean)}));
        EvokeBO evokeBO = evoke.copy(MapX.toMap(new Pair[]{new Pair<>("plusBO", evokePlusBO)}));

        getWbxBundle().updateEvoke(evokeBO);
    }

    /**
     * Unlocks the switch before the early return, so every outcome leaves it tappable again. When
     * isKeep is true the displayed and stored states are left as they were, with no toast.
     */
    @Override
    public void disableFreePassword(boolean isKeep) {

        mAllowClickFreePwdPaySwitchDelegate.setValue(Boolean.TRUE);

        if (isKeep) return;

        mFreePwdPayStateDelegate.setValue(Boolean.FALSE);

        // Persists the off state into the bundle so a later onCheckPaySwitch does not turn the
        // switch back on.
        updateWalletSafetyBean("switchFreePassword", false);

        AndroidX.showToast(this, R.string.wbx_sdk_title_tip_close_success, Toast.LENGTH_LONG);

    }

    /**
     * Same contract as disableFreePassword, applied to the face-scan-pay switch and the
     * switchFaceScan key.
     */
    @Override
    public void disableScanFace(boolean isKeep) {

        mAllowClickScanFacePaySwitchDelegate.setValue(Boolean.TRUE);

        if (isKeep) return;

        mScanFacePayStateDelegate.setValue(Boolean.FALSE);

        updateWalletSafetyBean("switchFaceScan", false);

        AndroidX.showToast(this, R.string.wbx_sdk_title_tip_close_success, Toast.LENGTH_LONG);
    }

    /**
     * Called after the enable flow returns OK. This is the only path here that turns the
     * password-free switch on with a success toast; setFreePasswordState turns it on silently.
     */
    @Override
    public void enableFreePassword() {

        mAllowClickFreePwdPaySwitchDelegate.setValue(Boolean.TRUE);
        mFreePwdPayStateDelegate.setValue(Boolean.TRUE);
        updateWalletSafetyBean("switchFreePassword", true);

        AndroidX.showToast(this, R.string.wbx_sdk_title_tip_open_success, Toast.LENGTH_LONG);
    }

    /**
     * Face-scan counterpart of enableFreePassword. After a user tap, the switch is reverted to off
     * at once and only turns on here.
     */
    @Override
    public void enableScanFace() {

        mAllowClickScanFacePaySwitchDelegate.setValue(Boolean.TRUE);
        mScanFacePayStateDelegate.setValue(Boolean.TRUE);
        updateWalletSafetyBean("switchFaceScan", true);

        AndroidX.showToast(this, R.string.wbx_sdk_title_tip_open_success, Toast.LENGTH_LONG);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_webox_setting;
    }

    /**
     * Results with any other code, such as a cancel, match none of the branches. They only reach
     * the unlock step at the end, so the switch keeps its previous state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_FACE_PAY && Activity.RESULT_OK == resultCode) {

            enableScanFace();

        } else if (requestCode == REQUEST_CODE_FACE_PAY && FacePayEnableProxyActivity.RESULT_FAILURE == resultCode) {

            // 这里异常视为人脸注册失败，可能已经刷脸注册了
            boolean isKeep = null != data && data.getBooleanExtra("FAILURE_KEEP", false);
            // isKeep is false when no data Intent came back or the FAILURE_KEEP extra is absent,
            // so a plain failure switches face pay off.
            disableScanFace(isKeep);

        } else if (requestCode == REQUEST_CODE_FREE_PASSWORD_PAY && Activity.RESULT_OK == resultCode) {

            enableFreePassword();

        } else if (requestCode == REQUEST_CODE_FREE_PASSWORD_PAY && FacePayEnableProxyActivity.RESULT_FAILURE == resultCode) {

            // 这里异常视为免密支付注册失败，可能已经免密支付注册了
            boolean isKeep = null != data && data.getBooleanExtra("FAILURE_KEEP", false);
            // Same failure handling for the password-free flow: switch off unless the result asks
            // to keep the current state.
            disableFreePassword(isKeep);
        }

        // Unlocks the switch for every result of its request code, including results no branch
        // above handled, so a cancelled flow does not leave taps blocked.
        if (requestCode == REQUEST_CODE_FACE_PAY) {
            mAllowClickScanFacePaySwitchDelegate.setValue(Boolean.TRUE);

        } else if (requestCode == REQUEST_CODE_FREE_PASSWORD_PAY) {
            mAllowClickFreePwdPaySwitchDelegate.setValue(Boolean.TRUE);
        }
    }

    /**
     * Besides closing the screen, releases the business controller and reports CANCEL with the
     * user-cancelled message to the caller.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getWbxController().disposeBusinessController();
        getWbxBizActivityDelegate().onCallback(Status.CANCEL, getString(R.string.wbx_sdk_biz_callback_result_user_cancelled));
    }

    /**
     * Both switches share this listener, which is registered only while the activity is resumed.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The isPressed check drops the setChecked calls made by the delegates' observers, so only
        // real user taps go on to start a flow.
        if (null == buttonView || !buttonView.isPressed()) return;

        if (mScanFacePaySwitch == buttonView) {

            // While an enable flow is pending, any tap is reverted to the stored state.
            if (!mAllowClickScanFacePaySwitchDelegate.getValue()) {

                onRollbackScanFacePayState();
                return;
            }

            // Off-to-on taps start the enable flow. Taps that agree with the stored state, such as
            // on while already on, fall through with no action.
            if (isChecked && !mScanFacePayStateDelegate.getValue()) {

                // Locked before the permission check so a second tap cannot launch the proxy
                // activity twice.
                mAllowClickScanFacePaySwitchDelegate.setValue(Boolean.FALSE);


                checkWbxPermission(() -> FacePayEnableProxyActivity.toHere(this,
                        REQUEST_CODE_FACE_PAY));
                // Reverts the visual toggle at once, because the state only becomes true in
                // enableScanFace after an OK result.
                onRollbackScanFacePayState();

            } else if (!isChecked && mScanFacePayStateDelegate.getValue()) {

                // Turning off only asks the presenter; the stored state is not changed at this
                // point.
                mSecuritySettingsPresenterApi.onHttpCloseScanFacePay();
            }

        } else if (mFreePwdPaySwitch == buttonView) {

            // Password-free switch follows the same lock, launch and revert rules as the face-scan
            // switch above.
            if (!mAllowClickFreePwdPaySwitchDelegate.getValue()) {

                onRollbackFreePasswordState();
                return;
            }

            if (isChecked && !mFreePwdPayStateDelegate.getValue()) {

                mAllowClickFreePwdPaySwitchDelegate.setValue(Boolean.FALSE);
                //开启免密支付

                checkWbxPermission(() -> FacePayEnableProxyActivity.toHere(this, REQUEST_CODE_FREE_PASSWORD_PAY));
                // Reverted right away; enableFreePassword turns the switch on only after an OK
                // result.
                onRollbackFreePasswordState();

            } else if (!isChecked && mFreePwdPayStateDelegate.getValue()) {

                //关闭免密支付
                mSecuritySettingsPresenterApi.onHttpPaycodeFreePasswordPayClose();
            }
        }
    }

    /**
     * Does nothing unless the support bar allows business access. Each row shows the loading tip
     * and queues one or more business steps on the controller; nextBusiness then starts the first.
     */
    @Override
    public void onClickRestricted(View v) {
        if (!getWbxSupportBar().isAllowBizAccessing()) {
            return;
        }
        if (v == mUserInfoRl) {
            getWbxFailureHandler().handlerLoading(true);
            getWbxController()
                    .pushBusiness(EvokeCode.USER_INFO, getWbxBundle().getEvoke())
                    .nextBusiness();

        } else if (v == mPersonAuthLl) {

            // When the presenter reports portrait auth as not enabled, the row only shows the
            // passed toast and opens nothing.
            if (!mSecuritySettingsPresenterApi.isEnableFaceAuth()) {
                AndroidX.showToast(this, R.string.wbx_sdk_portrait_auth_passed, Toast.LENGTH_LONG);
                return;
            }

            getWbxFailureHandler().handlerLoading(true);

            getWbxController()
                    .pushBusiness(EvokeCode.AUTH_PERSON, getWbxBundle().getEvoke())
                    .nextBusiness();

        } else if (v == mModifyPayPwdRl) {
            getWbxFailureHandler().handlerLoading(true);

            // A copy of the evoke tagged MODIFY_PAYMENT_PASSWORD is pushed, so the bundle's own
            // evoke stays unchanged. The steps are pushed in the order check, setup, result.
            EvokeBO evoke = getWbxBundle().getEvoke().copy(MapX.toMap(
                    new Pair[]{new Pair<>("checkPwdType", CheckPasswordType.MODIFY_PAYMENT_PASSWORD)}));

            getWbxController()
                    .pushBusiness(Arrays.asList(EvokeCode.CHECK_PASSWORD, EvokeCode.SETUP_PAY_PASSWORD, EvokeCode.ACCESS_EVOKE_RESULT), evoke)
                    .nextBusiness();

        } else if (v == mRetrievePayPwdRl) {
            getWbxFailureHandler().handlerLoading(true);

            // The recovery chain runs find password, add bank card, SMS check, set new password,
            // then result, all tagged FORGET_PAYMENT_PASSWORD.
            EvokeBO evoke = getWbxBundle().getEvoke().copy(MapX.toMap(
                    new Pair[]{new Pair<>("checkPwdType", CheckPasswordType.FORGET_PAYMENT_PASSWORD)}));

            getWbxController()
                    .pushBusiness(Arrays.asList(EvokeCode.FIND_PAY_PASSWORD, EvokeCode.ADD_BANK_CARD, EvokeCode.CHECK_SMS,
                            EvokeCode.SETUP_PAY_PASSWORD, EvokeCode.ACCESS_EVOKE_RESULT), evoke)
                    .nextBusiness();

        } else if (v == mCertRl) {
            getWbxFailureHandler().handlerLoading(true);

            // Marks the certificate status as UPDATE before verify-cert and auth-user are pushed.
            EvokeBO evoke = getWbxBundle().getEvoke().copy(MapX.toMap(
                    new Pair[]{new Pair<>("certStatus", CertStatus.UPDATE)}));

            getWbxController()
                    .pushBusiness(Arrays.asList(EvokeCode.VERIFY_CERT, EvokeCode.AUTH_USER), evoke)
                    .nextBusiness();
        }
    }

    /**
     * Binds every view the other methods touch. It must run before any delegate value is set,
     * because the observers call setChecked on these switches.
     */
    @Override
    public void onInitView() {
        super.onInitView();

        mUserInfoRl = (RelativeLayout) findViewById(R.id.rl_user_info);
        mPersonAuthLl = (LinearLayout) findViewById(R.id.personAuthLL);
        mModifyPayPwdRl = (RelativeLayout) findViewById(R.id.rl_modify);
        mRetrievePayPwdRl = (RelativeLayout) findViewById(R.id.rl_find);
        mCertRl = (RelativeLayout) findViewById(R.id.rl_certificate);

        mPersonAuthStatusLabelTv = (TextView) findViewById(R.id.personAuthStatusLabel);
        mPersonAuthLeftArrowImg = (ImageView) findViewById(R.id.personAuthLeftArrowImg);

        mScanFacePaySwitch = (Switch) findViewById(R.id.switch_face);
        mScanFacePaySwitchRl = (RelativeLayout) findViewById(R.id.rl_face_switch);
        mFreePwdPaySwitchRl = (RelativeLayout) findViewById(R.id.rl_free_pwd_pay_switch);
        mFreePwdPaySwitch = (Switch) findViewById(R.id.free_pwd_pay_switch);

    }

    /**
     * The success callback is posted to the decor view so it runs after the first layout pass. It
     * is skipped if the activity is already finishing by then.
     */
    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);

        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_security_settings);
        onCheckPaySwitch();

        getWindow().getDecorView().post(() -> {
            if (!isFinishing()) {

                getWbxBizActivityDelegate().onCallback(Status.SUCCESS, "");
            }
        });

    }

    /**
     * Runs when this activity is brought back with a new Intent. It hides the loading tip shown by
     * a row click, re-reads both switches from the bundle (business steps may have replaced the
     * evoke), and refreshes the portrait auth status.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LoadingTip.getInstance().hide(this);
        onCheckPaySwitch();
        // 查询人像认证状态
        mSecuritySettingsPresenterApi.onHttpQueryPersonAuthStatus();
    }

    /**
     * Removes all listeners so taps made while another screen is on top start nothing; onResume
     * puts them back.
     */
    @Override
    public void onPause() {
        super.onPause();
        mScanFacePaySwitch.setOnCheckedChangeListener(null);
        mFreePwdPaySwitch.setOnCheckedChangeListener(null);
        ViewX.setOnClickRestrictedListener(null, mUserInfoRl, mPersonAuthLl, mModifyPayPwdRl, mRetrievePayPwdRl, mCertRl);
    }

    /**
     * Re-registers the listeners removed in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mScanFacePaySwitch.setOnCheckedChangeListener(this);
        mFreePwdPaySwitch.setOnCheckedChangeListener(this);
        ViewX.setOnClickRestrictedListener(this, mUserInfoRl, mPersonAuthLl, mModifyPayPwdRl, mRetrievePayPwdRl, mCertRl);
    }

    /**
     * Re-sets the stored state on the delegate, relying on its observer to put the switch back to
     * that value after a rejected tap.
     */
    @Override
    public void onRollbackFreePasswordState() {
        mFreePwdPayStateDelegate.setValue(mFreePwdPayStateDelegate.getValue());
    }

    /**
     * Face-scan counterpart of onRollbackFreePasswordState.
     */
    @Override
    public void onRollbackScanFacePayState() {
        mScanFacePayStateDelegate.setValue(mScanFacePayStateDelegate.getValue());
    }

    /**
     * Posted to the UI handler so the presenter may call it from a non-UI thread.
     */
    @Override
    public void onShowPersonAuthLayout(boolean isShow) {
        AndroidX.runOnUiThread(getUIHandler(), () -> {

            ViewX.visibleOrGone(mPersonAuthLl, isShow);
        });
    }

    /**
     * Portrait auth status is re-queried each time the screen becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // 查询人像认证状态
        mSecuritySettingsPresenterApi.onHttpQueryPersonAuthStatus();
    }

    /**
     * Sets and persists the state with no toast and without touching the click lock, unlike
     * enableFreePassword and disableFreePassword.
     */
    @Override
    public void setFreePasswordState(boolean isOpen) {

        updateWalletSafetyBean("switchFreePassword", isOpen);
        mFreePwdPayStateDelegate.setValue(isOpen);
    }

    /**
     * The arrow is shown only when edit is true; the label text is set as given.
     */
    @Override
    public void setPersonAuthStatus(String status, boolean edit) {
        AndroidX.runOnUiThread(getUIHandler(), () -> {

            mPersonAuthStatusLabelTv.setText(status);
            ViewX.visibleOrGone(mPersonAuthLeftArrowImg, edit);
        });
    }

    /**
     * Face-scan counterpart of setFreePasswordState: persists the value first, then updates the
     * switch through the delegate.
     */
    @Override
    public void setScanFacePayState(boolean isOpen) {

        updateWalletSafetyBean("switchFaceScan", isOpen);

        mScanFacePayStateDelegate.setValue(isOpen);
    }

}
