/*
 * Shows the user's own payment code inside one fragment container whose content the presenter
 * chooses, swapping fragments through replaceFragment. The more button opens a bottom dialog
 * activity, and an OK result from it asks the presenter to show the close alert. The free-password
 * dialog requests storage and camera permissions before launching face verification; that result
 * and the dialog's skip path both record an open timestamp through the presenter. The SDK caller
 * receives SUCCESS once the first layout message runs and CANCEL on back. The window gets the
 * flags supplied by WbxContext, and the network-change mixin delegate is looked up lazily and
 * disposed in onDestroy.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.features.NetworkChangeCompatDelegate;
import com.fenretix.sdk.wepay.features.NetworkChangeCompatDelegateImpl;
import com.fenretix.sdk.wepay.features.settings.FacePayEnableProxyActivity;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.property.Lazy;

import java.util.Arrays;

/**
 * 个人付款码
 */
@ScanField
@WbxMixinActivityDelegate(append = true, value = NetworkChangeCompatDelegateImpl.class)
@InjectPresenter(OwnPaycodePresenter.class)
public class OwnPaycodeActivity extends WbxBizBaseAppCompatActivity implements OwnPaycodeApi,
  ViewX.OnClickRestrictedListener {

    //请求码: 弹出底部展示对话框
    private static final int REQUEST_CODE_BOTTOM_FUN_DIALOG = 0x462;
    //请求码: 免密人脸验证
    public static final int REQUEST_CODE_FACE_AUTH = 0x8a3;
    //结果数据: 30天免密
    private static final String RESULT_AUTH_30_DAY = "RESULT_AUTH_30_DAY";

    /**
     * This class never assigns this field; it relies on the presenter injection annotations to
     * fill it before onInitView calls into it.
     */
    @InjectPresenterFiled
    private OwnPaycodePresenterApi mOwnPaycodePresenterApi;

    private AppCompatImageButton mMoreBtn;
    private FrameLayout mPaycodeFl;

    //验证设置免密支付功能
    public void checkAuthFreePasswordDelegate() {
        getOwnPaycodePresenterApi().checkAuthFreePassword();
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_own_paycode;
    }

    @Override
    public OwnPaycodePresenterApi getOwnPaycodePresenterApi() {
        return mOwnPaycodePresenterApi;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request routing: an OK from the bottom dialog triggers the close alert. An OK from face
        // verification records the timestamp and shows a success toast. Any other
        // face-verification result shows a long failure toast. Other request codes only reach
        // super.
        if (REQUEST_CODE_BOTTOM_FUN_DIALOG == requestCode && resultCode == RESULT_OK) {
            this.mOwnPaycodePresenterApi.showPaycodeCloseAlertDialog();
        } else if (REQUEST_CODE_FACE_AUTH == requestCode && resultCode == RESULT_OK) {
            // A missing result intent counts as not choosing the 30-day option.
            final boolean authResult = null != data && data.getBooleanExtra(RESULT_AUTH_30_DAY, false);
            this.mOwnPaycodePresenterApi.addMarkFreePasswordAuthOpenTimestamp(authResult);
            AndroidX.showToast(this, R.string.wbx_sdk_title_tip_enable_password_free_payment);
        } else if (REQUEST_CODE_FACE_AUTH == requestCode) {
            AndroidX.showToast(this, R.string.wbx_sdk_tip_failed_enable_free_password,
              Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancel callback is sent after the default back handling, which closes the screen.
        getWbxBizActivityDelegate().onCallback(Status.CANCEL, getString(R.string.wbx_sdk_tip_user_exited_own_payment_code));
    }

    @Override
    public void onClickRestricted(View v) {
        if (v == mMoreBtn) {
            OwnPaycodeBottomDialogActivity.toHere(this, REQUEST_CODE_BOTTOM_FUN_DIALOG);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag value comes from WbxContext, so the host setup decides whether screenshots of
        // the code are blocked.
        getWindow().addFlags(WbxContext.getInstance().getFlagSecure());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNetworkChangeCompatDelegateLazy.dispose();
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mMoreBtn = findViewById(R.id.btn_more);
        mPaycodeFl = findViewById(R.id.fl_paycode);
        // Runs after the container is bound, because replaceFragment needs mPaycodeFl to find and
        // fill the container.
        this.mOwnPaycodePresenterApi.postDisplayLayout();
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_own_paycode);
        // SUCCESS is reported on a later UI message rather than during setup, and it is dropped if
        // the activity was destroyed in between.
        getWindow()
          .getDecorView()
          .post(
            () -> {
                if (!isDestroyed()) {
                    getWbxBizActivityDelegate().onCallback(Status.SUCCESS, "");
                }
            });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity re-checks the network and layout. If the display fragment is currently
        // in the container, it reloads its payment model list.
        this.mOwnPaycodePresenterApi.postAvailableNetworkWithDisplayLayout();
        if (!isFinishing()) {
            final Fragment fragment = getSupportFragmentManager().findFragmentById(mPaycodeFl.getId());
            if (fragment instanceof OwnPaycodeDisplayFragment) {
                ((OwnPaycodeDisplayFragment) fragment).reHttpRequestPaycodeQueryPaymentModelList();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed on pause and restored on resume, so the more button reacts only
        // while this screen is in the foreground.
        ViewX.setOnClickRestrictedListener(null, mMoreBtn);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mMoreBtn);
    }

    @Override
    public void onShowFreePasswordAuthDialog() {
        final Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag(
                "FREE_PWD_DIALOG");
        // A dialog is shown when none is registered under the tag or the existing one is not
        // resumed, which avoids stacking a second copy over a visible one.
        if (!(dialogFragment instanceof DialogFragment) || !dialogFragment.isResumed()) {
            // First callback: permissions granted closes the dialog and starts face verification
            // with the 30-day choice; denial shows the denied hints, and permanent denial sends
            // the user to settings with the never-ask hints. Second callback: records the
            // timestamp without verification.
            AuthFreePasswordWebDialog.getInstance(this,
                            (dialog, enable30Day) -> PermissionSettings.INSTANCE.requestPermission(this,
                                    Arrays.asList(
                                            PermissionGroup.storage(),
                                            Manifest.permission.CAMERA),
                                    () -> {
                                        dialog.dismiss();
                                        FacePayEnableProxyActivity.toHere(this, REQUEST_CODE_FACE_AUTH, new Intent().putExtra(RESULT_AUTH_30_DAY, enable30Day));
                                    },
                                    permissions ->
                                            PermissionSettings.INSTANCE.showAlertDialog(this,
                                                    WbxSdkConstants.WbxCustomPermission.toHintMessage(permissions, permission -> WalletPay.getCustomPermission().getDeniedHint(permission))
                                                    , null),
                                    permissions ->
                                            PermissionSettings.INSTANCE.goGrant(this,
                                                    WbxSdkConstants.WbxCustomPermission.toHintMessage(permissions, permission -> WalletPay.getCustomPermission().getNeverHint(permission))
                                            )), (dialog, enable30Day) -> {
                                dialog.dismiss();
                                mOwnPaycodePresenterApi.addMarkFreePasswordAuthOpenTimestamp(enable30Day);
                            }).
                    show(getSupportFragmentManager().beginTransaction(), "FREE_PWD_DIALOG");
        }
    }

    @Override
    public void postMoreButtonVisible(boolean visible) {
        ViewX.visibleOrInvisible(mMoreBtn, visible);
    }

    @Override
    public void replaceFragment(Fragment replaceFragment) {
        // Runs on the UI handler. An empty container gets the fragment added under its class's
        // canonical name as the tag. A different class hides the current fragment, then shows an
        // existing fragment with that tag or replaces the content if there is none. The same class
        // commits an empty transaction, so the passed instance is discarded.
        AndroidX.runOnUiThread(getUIHandler(),
                () -> {
                    final FragmentManager fragmentManager = getSupportFragmentManager();
                    final Fragment currentFragment = fragmentManager
                            .findFragmentById(mPaycodeFl.getId());
                    FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                    if (null == currentFragment) {
                        fragmentTransaction.add(mPaycodeFl.getId(), replaceFragment, replaceFragment.getClass()
                                .getCanonicalName());
                    } else if (currentFragment.getClass() != replaceFragment.getClass()) {
                        fragmentTransaction.hide(currentFragment);
                        final Fragment taggedFragment = fragmentManager.findFragmentByTag(replaceFragment.getClass().getCanonicalName());
                        if (taggedFragment == null) {
                            // replace removes every fragment already in the container, so the
                            // hidden current fragment is dropped here rather than kept.
                            fragmentTransaction.replace(mPaycodeFl.getId(), replaceFragment, replaceFragment.getClass()
                                    .getCanonicalName());
                        } else {
                            fragmentTransaction.show(taggedFragment);
                        }
                    }
                    // commitAllowingStateLoss lets this run after state is saved without throwing,
                    // but the change can be lost on restore.
                    fragmentTransaction.commitAllowingStateLoss();
                });
    }

    /**
     * Resolved on the first getNetworkChangeCompatDelegate call from the mixin delegates that the
     * class annotation appends.
     */
    private final Lazy<NetworkChangeCompatDelegate> mNetworkChangeCompatDelegateLazy = new Lazy<>(
      () -> getDelegate(NetworkChangeCompatDelegate.class));

    @Override
    public NetworkChangeCompatDelegate getNetworkChangeCompatDelegate() {
        return mNetworkChangeCompatDelegateLazy.getValue();
    }

}
