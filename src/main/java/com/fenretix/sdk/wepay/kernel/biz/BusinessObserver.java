/*
 * Takes evoke requests as an (EvokeCode, EvokeBO) pair from an Observable, obtains runtime
 * permissions on the top activity, and then runs the business as a chain of BusinessNode steps
 * handed to BusinessControllerImpl. update handles permissions. dispatchBusinessEvoke checks the
 * X509 certificate and the network. checkCompliance runs on a single background HandlerThread: it
 * syncs the stored wallet, calls the token-validation or paycode API synchronously, and turns the
 * returned auth items into nodes. Failures go to EvokeResultMonitor under the evoke's AuthType.
 * The class is a lazily created process-wide singleton that owns its worker thread.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.permissions.GrantPermissionStatus;
import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.tracker.NetworkBehaviorTrackService;
import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.domain.bean.AgreementResultBean;
import com.fenretix.sdk.wepay.domain.bean.AvailBankCardType;
import com.fenretix.sdk.wepay.domain.bean.BaseAuthResultBean;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.domain.bean.PaycodeAuthItemsResultBean;
import com.fenretix.sdk.wepay.domain.bean.PaymentModel;
import com.fenretix.sdk.wepay.domain.bean.ValidateAndQueryInfoResultBean;
import com.fenretix.sdk.wepay.domain.bo.ValidateTokenBO;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.interfaces.WalletPay;
import com.fenretix.sdk.wepay.kernel.biz.bo.BindCardStatus;
import com.fenretix.sdk.wepay.kernel.biz.bo.CertStatus;
import com.fenretix.sdk.wepay.kernel.biz.bo.CurrentPaymentBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.PaymentAccountBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.UserBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WbxDnsResolver;
import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.platform.exception.ErrorCode;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.utlis.NetUtils;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Function;
import com.fenretix.utils.function.Function1;
import com.fenretix.utils.property.Lazy;
import com.fenretix.utils.result.Either;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BusinessObserver implements Observer {

    /**
     * Remembers that the user was already shown the denied-permission dialog. The next denial then
     * proceeds as granted instead of showing the dialog again. Any grant, or the third request
     * callback, resets it to false.
     */
    private final AtomicBoolean mAtomicDeniedBool = new AtomicBoolean(false);
    /**
     * The API client is built on first use, which happens inside checkCompliance on the worker
     * thread.
     */
    private final Lazy<WePayApi> kApiLazy = new Lazy<>(() -> new WePayApi(BusinessObserver.class));
    /**
     * Lock for the compare-and-replace of the stored wallet, so that one wallet change clears the
     * cache only once among callers holding it.
     */
    private final Object SYMBOL = new Object();
    /**
     * The handler runs on a background-priority thread started in the constructor. checkCompliance
     * and the offline paycode path are posted here, so their blocking API calls run off the
     * caller's thread.
     */
    private final Handler asyncHandler;

    private static volatile BusinessObserver instance;

    /**
     * Double-checked locking: the volatile field makes sure other threads see a fully built
     * instance. The first call also starts the worker thread.
     */
    public static BusinessObserver getInstance() {
        if (instance == null) {
            synchronized (BusinessObserver.class) {
                if (instance == null) {
                    instance = new BusinessObserver();
                }
            }
        }
        return instance;
    }

    private BusinessObserver() {
        final HandlerThread thread = new HandlerThread(":BUSINESS_WORK_HANDLER", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper can supply the looper that the Handler is
        // bound to.
        thread.start();
        asyncHandler = new Handler(thread.getLooper());
    }

    private Context getApplicationContext() {
        return WbxContext.getInstance().getApplicationContext();
    }

    private Activity getPeekActivity() {
        return WbxContext.getInstance().peekActivity();
    }

    /**
     * Every branch that ends the request reports GRANT. The only other path is the alert dialog,
     * whose action re-enters this method with the same activity, permissions and callback.
     */
    private void grantPermission(Activity activity,
                                 List<String> permissions,
                                 Consumer<GrantPermissionStatus> callback) {
        PermissionSettings.INSTANCE.requestPermission(
                activity,
                permissions,
                () -> {
                    mAtomicDeniedBool.set(false);
                    callback.accept(GrantPermissionStatus.GRANT);
                },
                denied -> {
                    // Because && binds tighter than ||, this reads (only STORAGE denied) || flag.
                    // getAndSet runs only when the storage-only test fails. Example: a first
                    // denial of location returns false, sets the flag and shows the dialog. A
                    // second denial returns true and proceeds as GRANT.
                    if (denied.size() == 1 && denied.get(0) == PermissionGroup.STORAGE ||
                            mAtomicDeniedBool.getAndSet(true)) {
                        callback.accept(GrantPermissionStatus.GRANT);
                    } else {
                        CharSequence message = WbxSdkConstants.WbxCustomPermission.toHintMessage(denied,
                                value -> WalletPay.getCustomPermission().getDeniedHint(value));
                        PermissionSettings.INSTANCE.showAlertDialog(activity,
                                message,
                                () -> grantPermission(activity, permissions, callback));
                    }
                },
                denied -> {
                    mAtomicDeniedBool.set(false);
                    callback.accept(GrantPermissionStatus.GRANT);
                });
    }

    private void callbackWithFailed(EvokeCode evoke, String message) {
        callback(evoke, Status.FAIL, message);
    }

    /**
     * An evoke code with no AuthType produces no result event at all.
     */
    private void callback(EvokeCode evoke, Status status, String message) {
        AuthType authType = evoke.toAuthType();
        if (authType != null) {
            EvokeResultMonitor.getInstance().triggerOnEvokeResult(authType, status, message);
        }
    }

    /**
     * Paycode variant: only plusBO is overridden. It carries the wallet's name, mobile and ID-card
     * descriptions, the free-password safety settings, and nullable placeholders for the account,
     * the current payment and the agreement.
     */
    private EvokeBO copyEvoke(EvokeBO bo, PaycodeAuthItemsResultBean bean) {
        UserBO parentUserBO = new UserBO(
                bean.getWallet().getNameDesc(),
                bean.getWallet().getMobileDesc(),
                bean.getWallet().getIdCardNoDesc(),
                "");
        EvokePlusBO plusBO = new EvokePlusBO(
                PaymentAccountBO.nullable(),
                parentUserBO,
                bean.toFreePasswordWalletSafety(),
                CurrentPaymentBO.nullable(),
                AgreementResultBean.nullable());
        return bo.copy(MapX.toMap(
                new Pair<>("plusBO", plusBO)
        ));
    }

    /**
     * Token-validation variant: fills the account, current payment and user data, and can switch
     * the pay mode.
     */
    private EvokeBO copyEvoke(EvokeCode evoke, EvokeBO bo, ValidateAndQueryInfoResultBean bean) {
        List<CardBean> cards = ListX.map(bean.getBindCards(),
                value -> value.copyBeanByBalanceType(bean.toAmountValue()));
        PaymentAccountBO accountBO = new PaymentAccountBO(
                bean.getAmount(),
                bean.toAmountValue(),
                bean.toBalance(),
                bean.toBalanceValue(),
                PaymentModel.BALANCE == bean.getPaymentModel(),
                AvailBankCardType.ALL == bean.getAvailBankCardType(),
                bean.toFeeAmount(),
                cards,
                bean.getPaymentModel());
        // The first usable card picks the payment model: a non-balance card gives BANK_CARD, a
        // balance card gives BALANCE, and no usable card gives ALL with an empty card id.
        CardBean card = ListX.find(cards, CardBean::isUsable);
        PaymentModel payModel;
        if (card != null) {
            payModel = CardType.BALANCE != card.getBankCardType() ?
                    PaymentModel.BANK_CARD : PaymentModel.BALANCE;
        } else {
            payModel = PaymentModel.ALL;
        }
        CurrentPaymentBO paymentBO = new CurrentPaymentBO(payModel,
                "",
                "",
                ObjectX.safeRun(card, CardBean::getId, ""),
                "",
                "",
                "",
                bean.getOnlinePayOrder().getRemark(),
                bean.getAppPayOrder().getRemark(),
                false,
                false,
                BindCardStatus.UNKNOWN,
                bean.getAppPayOrder().getSubsidyTips());
        UserBO parentUserBO = new UserBO(
                bean.getWallet().getNameDesc(),
                bean.getWallet().getMobileDesc(),
                bean.getWallet().getIdCardNoDesc(),
                "");
        EvokePlusBO plusBO = new EvokePlusBO(
                accountBO,
                parentUserBO,
                bean.getWalletSafety(),
                paymentBO,
                AgreementResultBean.nullable());
        return bo.copy(MapX.toMap(
                new Pair<>("originPayMode", bean.getPayAuthType()),
                new Pair<>("payMode",
                        card != null && card.isNeedKaptcha() && evoke.isCashCounterBiz() ? PayAuthTypeBizProxy.KAPTCHA_AUTH : bean.getPayAuthType()),
                new Pair<>("plusBO", plusBO)
        ));
    }

    /**
     * Any bean that is not a ValidateAndQueryInfoResultBean is cast to PaycodeAuthItemsResultBean,
     * so callers must pass one of these two types.
     */
    private EvokeBO copyEvoke(EvokeCode evoke, EvokeBO bo, BaseAuthResultBean bean) {
        if (bean instanceof ValidateAndQueryInfoResultBean) {
            return copyEvoke(evoke, bo, (ValidateAndQueryInfoResultBean) bean);
        }
        return copyEvoke(bo, (PaycodeAuthItemsResultBean) bean);
    }

    private void checkCompliance(EvokeCode evoke, final EvokeBO bo) {
        // The check is repeated inside the lock so that only the first caller to see a different
        // wallet does the cleanup.
        if (!CommonUtils.getKeyStorage().getWallet().equals(bo.getWallet())) {
            synchronized (SYMBOL) {
                if (!CommonUtils.getKeyStorage().getWallet().equals(bo.getWallet())) {
                    CommonUtils.getKeyStorage().clearCache();
                    NetworkBehaviorTrackService.deleteWallet(bo.getWallet().getWalletId(), false);
                    UserBehaviorTrackService.deleteWallet(bo.getWallet().getWalletId(), false);
                    // The new wallet is stored last, after the cache and the tracked records for
                    // its id are cleared, so the outer check keeps failing until the cleanup is
                    // done.
                    CommonUtils.getKeyStorage().setWallet(bo.getWallet());
                }
            }
        }
        // The request id is stored for every evoke, before any branch is taken.
        CommonUtils.getKeyStorage().setRequestId(bo.getRequestId());
        if (evoke == EvokeCode.AUTO_CHECK_CER) {
            UserBehaviorTrackService.point(evoke.name(), "执行自动安装证书流程");
            List<BusinessNode> list = Arrays.asList(
                    new BusinessNode(EvokeCode.AUTO_CHECK_CER, bo),
                    new BusinessNode(EvokeCode.SETUP_PAY_PASSWORD, bo),
                    new BusinessNode(EvokeCode.AUTH_IDCARD_PIC, bo)
            );
            new BusinessControllerImpl(list);
        } else if (evoke == EvokeCode.INSTALL_CERT) {
            UserBehaviorTrackService.point(evoke.name(), "需要执行手动安装证书流程");
            // Both nodes get a copy marked certStatus INSTALL. The original bo is left unchanged.
            EvokeBO currBO = bo.copy(MapX.toMap(
                    new Pair<>("certStatus", CertStatus.INSTALL)
            ));
            List<BusinessNode> list =
                    Arrays.asList(
                            new BusinessNode(EvokeCode.INSTALL_CERT, currBO),
                            new BusinessNode(EvokeCode.AUTH_USER, currBO)
                    );
            new BusinessControllerImpl(list);
        } else if (CommonUtils.getKeyStorage().checkPfx().isRight() &&
                CommonUtils.getKeyStorage().enableCert()) {
            // SAFE is the default, and VERIFY_CERT turns it into UPDATE. The value is copied into
            // nextBO for every node built below.
            CertStatus certStatus = CertStatus.SAFE;
            if (evoke == EvokeCode.VERIFY_CERT) {
                certStatus = CertStatus.UPDATE;
            } else if (evoke == EvokeCode.MANUAL_CHECK_CER) {
                // The certificate is already valid, so manual checking succeeds at once with an
                // empty message and no API call.
                callback(evoke, Status.SUCCESS, StringX.empty());
                return;
            } else if (evoke == EvokeCode.AUTH_PERSON) {
                // Person auth skips token validation: the root and a single AUTH_PERSON child
                // share the incoming bo.
                BusinessBinaryTree binenaryTree =
                        new BusinessBinaryTree<>(new BusinessNode(evoke, bo));
                binenaryTree.push(Collections.singletonList(new BusinessNode(EvokeCode.AUTH_PERSON, bo)), false, null);
                new BusinessControllerImpl(binenaryTree);
                return;
            } else if (evoke == EvokeCode.WEB_PAY) {
                new BusinessControllerImpl(new BusinessBinaryTree<>(new BusinessNode(evoke, bo)));
                return;
            }
            EvokeCode code = evoke;
            // Always returns null, so a null result below means the request failed. Network and
            // unknown errors switch the DNS resolver first. The two EJ/EM0000998 codes return
            // without tracking or a failure callback. A missing private key clears the key cache
            // before the failure is reported.
            Function1<String, Failure, BaseAuthResultBean> onLeft = (tip, it) -> {
                if (it instanceof Failure.NetworkConnectionError ||
                        it instanceof Failure.UnknownError) {
                    WbxDnsResolver.runSwitchResolver();
                }
                if (it instanceof Failure.WbxResultError) {
                    Failure.WbxResultError error = (Failure.WbxResultError) it;
                    if (ErrorCode.EJ0000998 == error.getErrorEnum() ||
                            ErrorCode.EM0000998 == error.getErrorEnum()) {
                        return null;
                    }
                }
                if (it instanceof Failure.NotFoundPrivateKeyError) {
                    CommonUtils.getKeyStorage().clearCache();
                }
                UserBehaviorTrackService.point(evoke.name(), "获取我的付款码验证认证集失败", null, null, MapX.toMap(
                        new Pair<>("cause", it.getCause()),
                        new Pair<>("tip", tip)
                ));
                callbackWithFailed(evoke, it.getCause());
                return null;
            };
            // Raw types are used because the two APIs return different Right types. Both mappers
            // widen to BaseAuthResultBean.
            Either either;
            Function onLeftMapper;
            Function onRightMapper;
            if (evoke == EvokeCode.ACCESS_OWN_PAYCODE) {
                UserBehaviorTrackService.point(evoke.name(), "准备发起我的付款码验证认证集请求");
                // The call returns an Either synchronously, so this thread blocks until the
                // request finishes.
                either = kApiLazy.getValue().paycodeAuthSource();
                onLeftMapper = (Function<Failure, BaseAuthResultBean>) failure ->
                        onLeft.apply("获取我的付款码验证认证集失败", failure);
                onRightMapper = (Function<PaycodeAuthItemsResultBean, BaseAuthResultBean>) result -> result;
            } else {
                UserBehaviorTrackService.point(evoke.name(), "准备发起验证Token请求");
                either = kApiLazy.getValue().validateAndQueryInfo(new ValidateTokenBO(bo.getToken()));
                onLeftMapper = (Function<Failure, BaseAuthResultBean>) failure ->
                        onLeft.apply("验证Token请求失败", failure);
                onRightMapper = (Function<ValidateAndQueryInfoResultBean, BaseAuthResultBean>) result -> result;
            }
            BaseAuthResultBean result = (BaseAuthResultBean) either.either(onLeftMapper, onRightMapper);
            // The certificate is checked again because onLeft may have cleared the key cache. If
            // it is still valid, the failure is only tracked here. If not, the install, auth and
            // token-validate chain is started.
            if (result == null) {
                if (CommonUtils.getKeyStorage().checkPfx().isRight() &&
                        CommonUtils.getKeyStorage().enableCert()) {
                    UserBehaviorTrackService.point(code.name(), "验证Token请求失败");
                } else {
                    EvokeBO currBO = bo.copy(MapX.toMap(
                            new Pair<>("certStatus", CertStatus.INSTALL)
                    ));
                    BusinessBinaryTree binenaryTree =
                            new BusinessBinaryTree<>(new BusinessNode(code, bo));
                    binenaryTree.push(
                            Arrays.asList(
                                    new BusinessNode(EvokeCode.INSTALL_CERT, currBO),
                                    new BusinessNode(EvokeCode.AUTH_USER, currBO),
                                    new BusinessNode(EvokeCode.TOKEN_VALIDATE, currBO, false, true)
                            ), false,
                            null);
                    new BusinessControllerImpl(binenaryTree);
                }
                return;
            }
            if (result instanceof ValidateAndQueryInfoResultBean) {
                // For token validation, the server's business type replaces the evoke code for
                // tracking, for copyEvoke and for the root node. The paycode flow keeps the
                // original code.
                code = ((ValidateAndQueryInfoResultBean) result).getBusinessType();
            }
            UserBehaviorTrackService.point(code.name(), "验证Token请求成功");
            EvokeBO nextBO = copyEvoke(code, bo.copy(MapX.toMap(
                    new Pair<>("certStatus", certStatus)
            )), result);
            List<BusinessNode> list = new ArrayList<>();
            AtomicBoolean isNotTouchAuthPassword = new AtomicBoolean(false);
            // Auth items that map to EvokeCode.NONE are dropped. Any AUTH_PERSON item sets the
            // flag, so the token is validated again after it.
            if (result.getAuthItems() != null && !result.getAuthItems().isEmpty()) {
                list.addAll(ListX.mapNotNull(result.getAuthItems(), item -> {
                    EvokeCode currEvoke = EvokeCode.toEvokeCode(item);
                    if (currEvoke == EvokeCode.NONE) return null;
                    if (currEvoke == EvokeCode.AUTH_PERSON) {
                        isNotTouchAuthPassword.set(true);
                    }
                    return new BusinessNode(currEvoke, nextBO, true, true);
                }));
            }
            // With no pay password, the user sets one and the token is validated again (unless
            // setting it is the business itself). With a password, the token is validated again
            // only after person auth.
            if (!result.isHasPassword() && code != EvokeCode.SETUP_PAY_PASSWORD) {
                list.add(new BusinessNode(EvokeCode.SETUP_PAY_PASSWORD, nextBO, true, true));
                list.add(new BusinessNode(EvokeCode.TOKEN_VALIDATE, nextBO, false, true));
            } else if (isNotTouchAuthPassword.get()) {
                list.add(new BusinessNode(EvokeCode.TOKEN_VALIDATE, nextBO, false, true));
            }
            // Example: items [AUTH_PERSON] with a password set give the children [AUTH_PERSON,
            // TOKEN_VALIDATE]. No items with no password give [SETUP_PAY_PASSWORD,
            // TOKEN_VALIDATE]. If the list is empty, the root node runs alone.
            BusinessBinaryTree binenaryTree = new BusinessBinaryTree<>(new BusinessNode(code, nextBO));
            if (!list.isEmpty()) binenaryTree.push(list, false, null);
            new BusinessControllerImpl(binenaryTree);
        } else {
            // The root keeps the original bo, while the child nodes get the copy marked INSTALL.
            EvokeBO currBO = bo.copy(MapX.toMap(
                    new Pair<>("certStatus", CertStatus.INSTALL)
            ));
            BusinessBinaryTree binenaryTree =
                    new BusinessBinaryTree<>(new BusinessNode(evoke, bo));
            binenaryTree.push(
                    Arrays.asList(
                            new BusinessNode(EvokeCode.INSTALL_CERT, currBO),
                            new BusinessNode(EvokeCode.AUTH_USER, currBO),
                            new BusinessNode(EvokeCode.TOKEN_VALIDATE, currBO, false, true)
                    ), false,
                    null);
            new BusinessControllerImpl(binenaryTree);
        }
    }

    /**
     * The first lambda handles the checkX509 pass and the second its failure, which reports a
     * merchant-certificate error. When offline, only ACCESS_OWN_PAYCODE with a non-empty wallet id
     * and a valid pfx goes on. It then stores the wallet directly and runs the root node alone,
     * skipping checkCompliance's cache clearing and token validation. Every other offline evoke
     * fails with the network-abnormal message.
     */
    private void dispatchBusinessEvoke(EvokeCode evoke, final EvokeBO bo) {
        UserBehaviorTrackService.point(null, "运行时权限申请成功");
        CommonUtils.getKeyStorage().checkX509(bo.getWallet(),
                () -> {
                    // The pfx is checked before the network, but the result is used only in the
                    // offline branch.
                    boolean checkPfx = CommonUtils.getKeyStorage().checkPfx(bo.getWallet());
                    if (NetUtils.isNetworkAvailable(getApplicationContext())) {
                        asyncHandler.post(() -> checkCompliance(evoke, bo));
                    } else {
                        if (evoke == EvokeCode.ACCESS_OWN_PAYCODE &&
                                !TextUtils.isEmpty(bo.getWallet().getWalletId()) &&
                                checkPfx) {
                            asyncHandler.post(() -> {
                                CommonUtils.getKeyStorage().setWallet(bo.getWallet());
                                new BusinessControllerImpl(new BusinessBinaryTree<>(new BusinessNode(evoke, bo)));
                            });
                        } else {
                            callbackWithFailed(evoke, getApplicationContext().getString(R.string.wbx_sdk_network_abnormal));
                        }
                    }
                },
                () -> callbackWithFailed(evoke, getApplicationContext().getString(R.string.wbx_sdk_merchant_cert_abnormal)));
    }

    @Override
    public void update(Observable o, Object arg) {
        // Null arguments, a missing or finishing activity, and an argument that is not a Pair of
        // EvokeCode and EvokeBO are ignored without any failure callback.
        if (o != null && arg != null) {
            Activity activity = getPeekActivity();
            if (activity == null || activity.isFinishing()) return;
            if (!(arg instanceof Pair)) return;
            Pair pair = (Pair) arg;
            if (!(pair.first instanceof EvokeCode)) return;
            if (!(pair.second instanceof EvokeBO)) return;
            EvokeCode evoke = (EvokeCode) pair.first;
            EvokeBO bo = (EvokeBO) pair.second;
            // 定义权限组
            List<String> permissions = new ArrayList<>(Collections.singletonList(PermissionGroup.storage()));
            // Storage is always requested, and READ_PHONE_NUMBERS is added unless sensitive
            // permissions are disabled. Example: API 29 adds READ_PHONE_STATE and fine location,
            // while API 33 adds BLUETOOTH_CONNECT, NEARBY_WIFI_DEVICES and coarse location.
            if (!WbxSdkConstants.GlobalConfig.isDisableSensitivePermissions()) {
                permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (Build.VERSION.SDK_INT > 32) {
                permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // The permission dialog flow runs only when rationale should be shown. Otherwise the
            // business is dispatched without requesting anything. Because grantPermission reports
            // only GRANT, the status check lets every finished request through.
            if (PermissionSettings.INSTANCE.shouldShowRequestPermissionRationale(activity, permissions)) {
                grantPermission(activity, permissions, status -> {
                    if (status == GrantPermissionStatus.GRANT) {
                        dispatchBusinessEvoke(evoke, bo);
                    }
                });
            } else {
                dispatchBusinessEvoke(evoke, bo);
            }
        }
    }
}
