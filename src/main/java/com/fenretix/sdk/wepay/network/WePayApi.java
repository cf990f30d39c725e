/*
 * Wraps the wallet backend endpoints declared on WePayService in callback-style and
 * Either-returning methods, all bound to one tag object. Most public methods first cancel pending
 * calls of the same service method on the current OIO. They then hand a Call to run(), which
 * checks the stored PFX bytes, wallet id and merchant id through checkInitialInfo, executes
 * through the lazily built OIORun, maps the entity to a bean and delivers it only while allowNext
 * accepts the tag. The service comes from a delegate that disposes this object and rebuilds itself
 * when WbxNetworkImpl swaps its OIO. Certificate downloads use a separate Volley queue, and
 * dispose() tears down both channels.
 */
package com.fenretix.sdk.wepay.network;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.text.TextUtils;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.domain.bean.AgreementConfirmBean;
import com.fenretix.sdk.wepay.domain.bean.AgreementResultBean;
import com.fenretix.sdk.wepay.domain.bean.AuthSmsResultBean;
import com.fenretix.sdk.wepay.domain.bean.AuthUserBean;
import com.fenretix.sdk.wepay.domain.bean.BindCardBean;
import com.fenretix.sdk.wepay.domain.bean.BindListBean;
import com.fenretix.sdk.wepay.domain.bean.BindQueryResultInfoBean;
import com.fenretix.sdk.wepay.domain.bean.CaptchaBean;
import com.fenretix.sdk.wepay.domain.bean.CertListResultBean;
import com.fenretix.sdk.wepay.domain.bean.CheckPasswordBean;
import com.fenretix.sdk.wepay.domain.bean.CheckPwdResultBean;
import com.fenretix.sdk.wepay.domain.bean.FaceSwitchResultInfoBean;
import com.fenretix.sdk.wepay.domain.bean.FreePasswordResultBean;
import com.fenretix.sdk.wepay.domain.bean.GenerateCertResultBean;
import com.fenretix.sdk.wepay.domain.bean.IdCardPicSubmitResultBean;
import com.fenretix.sdk.wepay.domain.bean.OcrResultBean;
import com.fenretix.sdk.wepay.domain.bean.PaycodeAuthItemsResultBean;
import com.fenretix.sdk.wepay.domain.bean.PaycodeGenerateResultBean;
import com.fenretix.sdk.wepay.domain.bean.PaycodeOpenResultBean;
import com.fenretix.sdk.wepay.domain.bean.PaycodePayListResultBean;
import com.fenretix.sdk.wepay.domain.bean.PaycodeTokenBean;
import com.fenretix.sdk.wepay.domain.bean.PaymentResultBean;
import com.fenretix.sdk.wepay.domain.bean.PersonAuthBean;
import com.fenretix.sdk.wepay.domain.bean.QueryBindCardByTokenBean;
import com.fenretix.sdk.wepay.domain.bean.SubmitKaptchaBean;
import com.fenretix.sdk.wepay.domain.bean.UserInfoResultBean;
import com.fenretix.sdk.wepay.domain.bean.ValidateAndQueryInfoResultBean;
import com.fenretix.sdk.wepay.domain.bean.WalletResultBean;
import com.fenretix.sdk.wepay.domain.bo.AgreementConfirmBO;
import com.fenretix.sdk.wepay.domain.bo.AllCardListBO;
import com.fenretix.sdk.wepay.domain.bo.AuthPersonBO;
import com.fenretix.sdk.wepay.domain.bo.AuthenticationIdNumBO;
import com.fenretix.sdk.wepay.domain.bo.AuthenticationModelBO;
import com.fenretix.sdk.wepay.domain.bo.AutoGenerateCertBySecretKeyBO;
import com.fenretix.sdk.wepay.domain.bo.BindCardConfirmBO;
import com.fenretix.sdk.wepay.domain.bo.BindCardPhoneSmsBO;
import com.fenretix.sdk.wepay.domain.bo.BindCardSubmitBO;
import com.fenretix.sdk.wepay.domain.bo.BindQueryResultBO;
import com.fenretix.sdk.wepay.domain.bo.BindSendSmsBO;
import com.fenretix.sdk.wepay.domain.bo.CheckoutCounterBO;
import com.fenretix.sdk.wepay.domain.bo.DeleteCardBO;
import com.fenretix.sdk.wepay.domain.bo.DeleteCertBO;
import com.fenretix.sdk.wepay.domain.bo.EncryptionBO;
import com.fenretix.sdk.wepay.domain.bo.FaceSwitchBO;
import com.fenretix.sdk.wepay.domain.bo.GenerateCertBO;
import com.fenretix.sdk.wepay.domain.bo.IdCardPicSubmitBO;
import com.fenretix.sdk.wepay.domain.bo.KaptchaPaymentBO;
import com.fenretix.sdk.wepay.domain.bo.OcrIdentifyBO;
import com.fenretix.sdk.wepay.domain.bo.PageRequestBO;
import com.fenretix.sdk.wepay.domain.bo.PasswordBO;
import com.fenretix.sdk.wepay.domain.bo.PaycodeGenerateBO;
import com.fenretix.sdk.wepay.domain.bo.PaycodeOpenBO;
import com.fenretix.sdk.wepay.domain.bo.PaycodeQueryOrderTokenBO;
import com.fenretix.sdk.wepay.domain.bo.QueryBindCardBO;
import com.fenretix.sdk.wepay.domain.bo.SensetimeReportBO;
import com.fenretix.sdk.wepay.domain.bo.SilenceRescindSubmitBO;
import com.fenretix.sdk.wepay.domain.bo.SingleWalletIdBO;
import com.fenretix.sdk.wepay.domain.bo.UserInfoBO;
import com.fenretix.sdk.wepay.domain.bo.ValidatePasswordBO;
import com.fenretix.sdk.wepay.domain.bo.ValidateTokenBO;
import com.fenretix.sdk.wepay.domain.entity.AgreementConfirmEntity;
import com.fenretix.sdk.wepay.domain.entity.AgreementResultEntity;
import com.fenretix.sdk.wepay.domain.entity.AuthSmsResultEntity;
import com.fenretix.sdk.wepay.domain.entity.AuthUserEntity;
import com.fenretix.sdk.wepay.domain.entity.BindCardEntity;
import com.fenretix.sdk.wepay.domain.entity.BindListEntity;
import com.fenretix.sdk.wepay.domain.entity.BindQueryResultInfoEntity;
import com.fenretix.sdk.wepay.domain.entity.CaptchaEntity;
import com.fenretix.sdk.wepay.domain.entity.CertListResultEntity;
import com.fenretix.sdk.wepay.domain.entity.CheckPasswordEntity;
import com.fenretix.sdk.wepay.domain.entity.CheckPwdResultEntity;
import com.fenretix.sdk.wepay.domain.entity.FaceSwitchResultInfoEntity;
import com.fenretix.sdk.wepay.domain.entity.FreePasswordResultEntity;
import com.fenretix.sdk.wepay.domain.entity.GenerateCertResultEntity;
import com.fenretix.sdk.wepay.domain.entity.IdCardPicSubmitResultEntity;
import com.fenretix.sdk.wepay.domain.entity.OcrResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PaycodeGenerateResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PaycodeOpenResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PaycodePayListResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PaycodeTokenEntity;
import com.fenretix.sdk.wepay.domain.entity.PaymentResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PersonAuthEntity;
import com.fenretix.sdk.wepay.domain.entity.QueryBindCardByTokenEntity;
import com.fenretix.sdk.wepay.domain.entity.SubmitKaptchaEntity;
import com.fenretix.sdk.wepay.domain.entity.UserInfoResultEntity;
import com.fenretix.sdk.wepay.domain.entity.WalletResultEntity;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.platform.mvp.BasePresenter;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Function;
import com.fenretix.utils.function.Supplier;
import com.fenretix.utils.property.Delegates;
import com.fenretix.utils.property.Lazy;
import com.fenretix.utils.result.Either;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.fenretix.volley.oio.Call;
import com.fenretix.volley.oio.OIO;
import com.fenretix.volley.oio.OIORun;
import com.fenretix.volley.toolbox.CancelError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;


public class WePayApi {

    /**
     * Tag passed in by the owner. dispose() uses it as the OIO cancellation key, and getActivity()
     * resolves an Activity from it, so it may be an Activity, a BasePresenter, a Reference to
     * either, a Class, null or any other object.
     */
    private final Object mTag;
    /**
     * The OIO the current service was built from. The delegate compares it by identity with the
     * app-wide OIO and replaces it, and the per-endpoint cancelAll calls and dispose() act on
     * whatever value it holds at that moment.
     */
    private OIO mOurIO;
    /**
     * Runner built on its first getValue() with the HTTP timeout from WbxSdkConstants cast to int.
     * dispose() disposes the runner only while the holder does not report itself disposed, and
     * then disposes the holder.
     */
    private final Lazy<OIORun> mOIORunLazy = new Lazy<>(() -> new OIORun(
            (int) WbxSdkConstants.Http.getTimeoutSeconds()
    ));
    /**
     * 当前OIO变更时重新创建的WePayService实例
     */
    private final Delegates<WePayService> mServiceDelegate;
    /**
     * Volley库的网络框架
     */
    private final RequestQueue mVolleyRequestQueue;

    public WePayApi(Object tag) {
        // Captures the OIO current at construction. The delegate below starts from a service
        // created from this same instance, so the first read takes the identity fast path.
        mOurIO = WbxNetworkImpl.getInstance().getOIO();
        // The delegate compares the app-wide OIO on every read. When WbxNetworkImpl has been
        // handed a new OIO, this instance is disposed first and the service is rebuilt from the
        // new OIO. Callers therefore never keep issuing calls through a replaced OIO.
        mServiceDelegate = new Delegates<WePayService>(mOurIO.create(WePayService.class)) {
            @Override
            public WePayService getValue() {
                OIO oio = WbxNetworkImpl.getInstance().getOIO();

                if (oio == mOurIO) {
                    return super.getValue();
                }
                // Tears down the old runner, pending certificate downloads and calls tagged with
                // mTag before switching. dispose() also stops the Volley queue, so the next line
                // restarts it and downloadPlatformCer keeps working on this object.
                WePayApi.this.dispose();
                WePayApi.this.mVolleyRequestQueue.start();

                // Reads the app-wide OIO again instead of reusing the local variable, builds the
                // replacement service, and stores it so later reads match by identity and return
                // it directly.
                mOurIO = WbxNetworkImpl.getInstance().getOIO();
                WePayService newService = mOurIO.create(WePayService.class);

                setValue(newService);
                return newService;
            }
        };
        // mTag must be assigned before getActivity() runs below, because that lookup reads it to
        // choose the Context for Volley.
        this.mTag = tag;

        // Tags the constructing thread's traffic for TrafficStats: on Android P and later by the
        // process uid, earlier by the thread id cast to int. dispose() clears the matching setting
        // on whichever thread calls it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TrafficStats.setThreadStatsUid(Os.getuid());
        } else {
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        }
        // Uses the Activity reachable from the tag when there is one, otherwise the application
        // context from WbxContext. Volley.newRequestQueue both creates the queue and starts it.
        Context context = getActivity();

        if (context == null) {
            context = WbxContext.getInstance().getApplicationContext();
        }
        mVolleyRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Shorthand for run(false, ...). The request is refused with NotFoundPrivateKeyError when no
     * PFX bytes are stored.
     */
    private <B, E> void run(
            Function<WePayService, Call<E>> serviceGetter,
            Function<E, B> transformer,
            Consumer<B> onResult, Consumer<Failure> onError
    ) {
        run(false, serviceGetter, transformer, onResult, onError);
    }

    /**
     * Shared pipeline for the callback endpoints. The Call is created once from the service the
     * delegate returns at that moment, and its URI is passed to the runner's fetchAndUse. The work
     * supplier checks stored credentials, executes the call through ApiHandler and maps a
     * successful entity with transformer; a Left from either step passes through unchanged.
     * Results and thrown errors are delivered only while allowNext() accepts the tag.
     * getInfoWithoutCert skips only the PFX check.
     */
    private <B, E> void run(
            boolean getInfoWithoutCert,
            Function<WePayService, Call<E>> serviceGetter,
            Function<E, B> transformer,
            Consumer<B> onResult, Consumer<Failure> onError
    ) {
        // Reading the delegate here may dispose this object and rebuild the service if the
        // app-wide OIO changed since the last read.
        Call<E> call = serviceGetter.apply(mServiceDelegate.getValue());

        mOIORunLazy.getValue().fetchAndUse(
                call.request().uri(),
                () -> checkInitialInfo(
                        getInfoWithoutCert,
                        () -> Either.flatMap(
                                ApiHandler.request(call),
                                resp -> new Either.Right<>(
                                        transformer.apply(resp)
                                )
                        )
                ),
                either -> {
                    // The URI only feeds the log line inside allowNext; the decision itself
                    // depends on the tag alone.
                    if (allowNext(call.request().uri())) {
                        either.either(onError, onResult);
                    }
                }, throwable -> {
                    if (allowNext(call.request().uri())) {
                        Failure failure;

                        // A CancelError yields a NetworkFailure with an empty message and leaves
                        // the DNS resolver alone. Every other throwable is reported with the
                        // localized network-timeout text, whatever its real cause.
                        if (throwable instanceof CancelError) {
                            failure = new Failure.NetworkFailure("");
                        } else {
                            // Runs for every non-cancel throwable and before onError is invoked,
                            // so the resolver switch has already happened by the time the caller
                            // reacts to the failure.
                            WbxDnsResolver.runSwitchResolver();
                            failure = new Failure.NetworkFailure(
                                    WbxNetworkImpl.getInstance()
                                            .getContext()
                                            .getString(R.string.wbx_sdk_txt_error_network_timeout)
                            );
                        }
                        onError.accept(failure);
                    }
                }
        );
    }

    /**
     * 个人实名认证
     */
    public void authPerson(
            AuthPersonBO authPersonBO,
            Consumer<AuthUserBean> onResult, Consumer<Failure> onError
    ) {
        // The filter names the service method by a string literal plus its parameter type, so
        // renaming or re-typing the WePayService method means updating this call as well. This
        // cancel-then-run shape repeats in most methods below.
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "authPerson",
                AuthPersonBO.class
        ));
        // Uses the default flag, so a missing PFX fails with NotFoundPrivateKeyError before
        // ApiHandler executes the call.
        run(
                serviceAccessor -> serviceAccessor.authPerson(authPersonBO),
                AuthUserEntity::toBean, onResult, onError
        );
    }

    /**
     * 用户身份证号实名认证
     */
    public void authSingleIdCardNo(
            AuthenticationIdNumBO authenticationIdNumBO,
            Consumer<AuthUserBean> onResult, Consumer<Failure> onError
    ) {
        // Its filter carries its own method name and AuthenticationIdNumBO, unlike the authPerson
        // and authUser filters.
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "authSingleIdCardNo",
                AuthenticationIdNumBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.authSingleIdCardNo(authenticationIdNumBO),
                AuthUserEntity::toBean, onResult, onError
        );
    }

    /**
     * 用户实名认证
     */
    public void authUser(
            AuthenticationModelBO authenticationModelBO,
            Consumer<AuthUserBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "authUser",
                AuthenticationModelBO.class
        ));
        // Maps through AuthUserEntity::toBean, like authPerson, authSingleIdCardNo and
        // authBindCardPhoneSms, so all four deliver an AuthUserBean.
        run(
                serviceAccessor -> serviceAccessor.authUser(authenticationModelBO),
                AuthUserEntity::toBean, onResult, onError
        );
    }

    /**
     * 认证短信
     */
    public void authSms(
            EncryptionBO encryptionBO,
            Consumer<AuthSmsResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "authSms",
                EncryptionBO.class
        ));
        // Passes true, so the SMS can be requested while no PFX bytes are stored; the wallet id
        // and merchant id are still required.
        run(
                true,
                serviceAccessor -> serviceAccessor.authSms(encryptionBO),
                AuthSmsResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 删除用户证书
     */
    public void deleteCert(
            DeleteCertBO deleteCertBO,
            Consumer<Object> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "deleteCert",
                DeleteCertBO.class
        ));
        // Identity transformer: the response object reaches onResult unmapped and typed only as
        // Object, and deleteCertLogic below does the same.
        run(
                serviceAccessor -> serviceAccessor.deleteCert(deleteCertBO),
                transformer -> transformer, onResult, onError
        );
    }

    /**
     * 用户证书逻辑删除
     */
    public void deleteCertLogic(
            DeleteCertBO deleteCertBO,
            Consumer<Object> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "deleteCertLogic",
                DeleteCertBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.deleteCertLogic(deleteCertBO),
                transformer -> transformer, onResult, onError
        );
    }

    /**
     * 查询个人实名认证状态
     */
    public void queryPersonAuthStatus(
            EncryptionBO encryptionBO,
            Consumer<PersonAuthBean> onResult,
            Consumer<Failure> onError
    ) {
        // Both overloads end up here, so this filter also cancels a pending call started by the
        // no-argument overload.
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "queryPersonAuthStatus",
                EncryptionBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.queryPersonAuthStatus(encryptionBO),
                PersonAuthEntity::toBean, onResult, onError
        );
    }

    /**
     * 查询个人实名认证状态
     */
    public void queryPersonAuthStatus(
            Consumer<PersonAuthBean> onResult,
            Consumer<Failure> onError
    ) {
        // Supplies EncryptionBO.enable() as the body, so the cancel and run steps of the overload
        // above apply unchanged.
        queryPersonAuthStatus(
                EncryptionBO.enable(),
                onResult, onError
        );
    }

    /**
     * 用户证书列表查询
     */
    public void queryCertList(
            PageRequestBO pageRequestBO,
            Consumer<CertListResultBean> onResult,
            Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "queryCertList",
                PageRequestBO.class
        ));
        // Paging parameters travel inside PageRequestBO; a new page request cancels one still
        // pending for queryCertList.
        run(
                serviceAccessor -> serviceAccessor.queryCertList(pageRequestBO),
                CertListResultEntity::toBean, onResult, onError
        );
    }


    /**
     * 生成证书
     */
    public void generateCert(
            GenerateCertBO generateCertBO,
            Consumer<GenerateCertResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "generateCert",
                GenerateCertBO.class
        ));
        // Runs with getInfoWithoutCert true, so it works while no PFX bytes are stored; the wallet
        // id and merchant id must still be present.
        run(
                true,
                serviceAccessor -> serviceAccessor.generateCert(generateCertBO),
                GenerateCertResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 使用秘钥生成证书
     */
    public void generateCertBySecretKey(
            AutoGenerateCertBySecretKeyBO autoGenerateCertBySecretKeyBO,
            Consumer<GenerateCertResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "generateCertBySecretKey",
                AutoGenerateCertBySecretKeyBO.class
        ));
        // Also skips the PFX check, like generateCert, and maps to the same
        // GenerateCertResultBean.
        run(
                true,
                serviceAccessor -> serviceAccessor.generateCertBySecretKey(autoGenerateCertBySecretKeyBO),
                GenerateCertResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 可用支付方式（绑定卡）列表查询
     */
    public void queryPaymentModelList(
            AllCardListBO allCardListBO,
            Consumer<BindListBean> onResult, Consumer<Failure> onError
    ) {
        // No cancelAll here: overlapping list queries all run, and each delivers its own result if
        // allowNext passes.
        run(
                serviceAccessor -> serviceAccessor.queryPaymentModelList(allCardListBO),
                BindListEntity::toBean, onResult, onError
        );
    }

    /**
     * 商户密码验证
     */
    public void validateForMerchant(
            ValidatePasswordBO validatePasswordBO,
            Consumer<CheckPwdResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "validateForMerchant",
                ValidatePasswordBO.class
        ));
        // A call superseded by this cancel can still reach its own onError through the CancelError
        // branch of run(), with an empty message.
        run(
                serviceAccessor -> serviceAccessor.validateForMerchant(validatePasswordBO),
                CheckPwdResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 发送绑卡短信验证码
     */
    public void sendBindCardPhoneSms(
            BindSendSmsBO bindSendSmsBO,
            Consumer<CaptchaBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "sendBindCardPhoneSms",
                BindSendSmsBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.sendBindCardPhoneSms(bindSendSmsBO),
                CaptchaEntity::toBean, onResult, onError
        );
    }

    /**
     * 发送短信验证码
     */
    public void sendCaptcha(
            SingleWalletIdBO singleWalletIdBO,
            Consumer<CaptchaBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "sendCaptcha",
                SingleWalletIdBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.sendCaptcha(singleWalletIdBO),
                CaptchaEntity::toBean, onResult, onError
        );
    }

    /**
     * 发送App支付短信验证码
     */
    public void apppaySubmitKaptcha(
            KaptchaPaymentBO kaptchaPaymentBO,
            Consumer<SubmitKaptchaBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "apppaySubmitKaptcha",
                KaptchaPaymentBO.class
        ));
        // The four kaptcha endpoints (app pay, recharge, red packet, transfer) all take
        // KaptchaPaymentBO and map through SubmitKaptchaEntity::toBean. Each one cancels under its
        // own method name.
        run(
                serviceAccessor -> serviceAccessor.apppaySubmitKaptcha(kaptchaPaymentBO),
                SubmitKaptchaEntity::toBean, onResult, onError
        );
    }

    /**
     * 发送充值短信验证码
     */
    public void rechargeSubmitKaptcha(
            KaptchaPaymentBO kaptchaPaymentBO,
            Consumer<SubmitKaptchaBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "rechargeSubmitKaptcha",
                KaptchaPaymentBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.rechargeSubmitKaptcha(kaptchaPaymentBO),
                SubmitKaptchaEntity::toBean, onResult, onError
        );
    }

    /**
     * 发送红包短信验证码
     */
    public void redpacketSubmitKaptcha(
            KaptchaPaymentBO kaptchaPaymentBO,
            Consumer<SubmitKaptchaBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "redpacketSubmitKaptcha",
                KaptchaPaymentBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.redpacketSubmitKaptcha(kaptchaPaymentBO),
                SubmitKaptchaEntity::toBean, onResult, onError
        );
    }


    /**
     * 绑卡认证发送短信验证码
     */
    public void authBindCardPhoneSms(
            BindCardPhoneSmsBO bindCardPhoneSmsBO,
            Consumer<AuthUserBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "authBindCardPhoneSms",
                BindCardPhoneSmsBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.authBindCardPhoneSms(bindCardPhoneSmsBO),
                AuthUserEntity::toBean, onResult, onError
        );
    }

    /**
     * 根据token查询绑卡信息
     */
    public void queryBindCardByToken(
            QueryBindCardBO queryBindCardBO,
            Consumer<QueryBindCardByTokenBean> onResult, Consumer<Failure> onError
    ) {
        // Like queryPaymentModelList, this lookup cancels nothing, so concurrent token queries
        // each run to completion.
        run(
                serviceAccessor -> serviceAccessor.queryBindCardByToken(queryBindCardBO),
                QueryBindCardByTokenEntity::toBean, onResult, onError
        );
    }

    /**
     * 查询实名信息
     */
    public void realNameInfo(
            UserInfoBO userInfoBO,
            Consumer<UserInfoResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "realNameInfo",
                UserInfoBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.realNameInfo(userInfoBO),
                UserInfoResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 设置交易密码
     */
    public void setTradePassword(
            PasswordBO passwordBO,
            Consumer<CheckPasswordBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "setTradePassword",
                PasswordBO.class
        ));
        // The four password endpoints all take PasswordBO and map through
        // CheckPasswordEntity::toBean. Only the service method called and the filter name differ
        // between them.
        run(
                serviceAccessor -> serviceAccessor.setTradePassword(passwordBO),
                CheckPasswordEntity::toBean, onResult, onError
        );
    }

    /**
     * 忘记密码后设置新交易密码
     */
    public void setPayPassWordForForgetPassword(
            PasswordBO passwordBO,
            Consumer<CheckPasswordBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "setPayPassWordForForgetPassword",
                PasswordBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.setPayPassWordForForgetPassword(passwordBO),
                CheckPasswordEntity::toBean, onResult, onError
        );
    }

    /**
     * 设置支付密码时验证原交易密码
     */
    public void setPayPassWordValidOriginal(
            PasswordBO passwordBO,
            Consumer<CheckPasswordBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "setPayPassWordValidOriginal",
                PasswordBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.setPayPassWordValidOriginal(passwordBO),
                CheckPasswordEntity::toBean, onResult, onError
        );
    }

    /**
     * 校验交易密码
     */
    public void checkTradePassword(
            PasswordBO passwordBO,
            Consumer<CheckPasswordBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "checkTradePassword",
                PasswordBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.checkTradePassword(passwordBO),
                CheckPasswordEntity::toBean, onResult, onError
        );
    }

    /**
     * 静默解约
     */
    public void silenceRescindSubmit(
            SilenceRescindSubmitBO silenceRescindSubmitBO,
            Consumer<JSONObject> onResult, Consumer<Failure> onError
    ) {
        // Cancels nothing and does not map the response: the JSONObject from the service goes
        // straight to onResult.
        run(
                serviceAccessor -> serviceAccessor.silenceRescindSubmit(silenceRescindSubmitBO),
                transformer -> transformer, onResult, onError
        );
    }

    /**
     * 查询绑卡结果
     */
    public void bindQueryResult(
            BindQueryResultBO bindQueryResultBO,
            Consumer<BindQueryResultInfoBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "bindQueryResult",
                BindQueryResultBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.bindQueryResult(bindQueryResultBO),
                BindQueryResultInfoEntity::toBean, onResult, onError
        );
    }

    /**
     * 绑卡提交
     */
    public void bindCardSubmit(
            BindCardSubmitBO bindCardSubmitBO,
            Consumer<BindCardBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "bindCardSubmit",
                BindCardSubmitBO.class
        ));
        // Bind submit, bind confirm and unbind all map through BindCardEntity::toBean, so their
        // callers receive a BindCardBean.
        run(
                serviceAccessor -> serviceAccessor.bindCardSubmit(bindCardSubmitBO),
                BindCardEntity::toBean, onResult, onError
        );
    }

    /**
     * 绑卡确认
     */
    public void bindCardConfirm(
            BindCardConfirmBO bindCardConfirmBO,
            Consumer<BindCardBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "bindCardConfirm",
                BindCardConfirmBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.bindCardConfirm(bindCardConfirmBO),
                BindCardEntity::toBean, onResult, onError
        );
    }

    /**
     * 查询用户已绑定的所有银行卡
     */
    public void getAllBankCards(
            EncryptionBO encryptionBO,
            Consumer<BindListBean> onResult, Consumer<Failure> onError
    ) {
        // Another query that does not cancel earlier calls. It shares BindListEntity::toBean with
        // queryPaymentModelList, so both deliver a BindListBean.
        run(
                serviceAccessor -> serviceAccessor.getAllBankCards(encryptionBO),
                BindListEntity::toBean, onResult, onError
        );
    }

    /**
     * 解绑卡
     */
    public void unbind(
            DeleteCardBO deleteCardBO,
            Consumer<BindCardBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "unbind",
                DeleteCardBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.unbind(deleteCardBO),
                BindCardEntity::toBean, onResult, onError
        );
    }

    /**
     * 提交用户证件照片
     */
    public void idCardPicSubmit(
            IdCardPicSubmitBO idCardPicSubmitBO,
            Consumer<IdCardPicSubmitResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "idCardPicSubmit",
                IdCardPicSubmitBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.idCardPicSubmit(idCardPicSubmitBO),
                IdCardPicSubmitResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 协议查询
     */
    public void agreementQuery(
            EncryptionBO encryptionBO,
            Consumer<AgreementResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "agreementQuery",
                EncryptionBO.class
        ));
        // Agreement query and agreement confirm both skip the PFX check, so they can run before
        // any certificate bytes are stored.
        run(
                true,
                serviceAccessor -> serviceAccessor.agreementQuery(encryptionBO),
                AgreementResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 协议确认
     */
    public void agreementConfirm(
            AgreementConfirmBO encryptionBO,
            Consumer<AgreementConfirmBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "agreementConfirm",
                AgreementConfirmBO.class
        ));
        run(
                true,
                serviceAccessor -> serviceAccessor.agreementConfirm(encryptionBO),
                AgreementConfirmEntity::toBean, onResult, onError
        );
    }

    /**
     * Both sensetime endpoints skip cancelAll and pass the JSONObject response through unchanged.
     */
    public void sensetimeLimit(
            SingleWalletIdBO singleWalletIdBO,
            Consumer<JSONObject> onResult, Consumer<Failure> onError
    ) {
        run(
                serviceAccessor -> serviceAccessor.sensetimeLimit(singleWalletIdBO),
                transformer -> transformer, onResult, onError
        );
    }

    public void sensetimeReport(
            SensetimeReportBO sensetimeReportBO,
            Consumer<JSONObject> onResult, Consumer<Failure> onError
    ) {
        run(
                serviceAccessor -> serviceAccessor.sensetimeReport(sensetimeReportBO),
                transformer -> transformer, onResult, onError
        );
    }

    public void urlCheck(
            Map<String, Object> map,
            Consumer<JSONObject> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "urlCheck",
                Map.class
        ));
        // Forwards the map as given and returns the JSONObject response without mapping.
        run(
                serviceAccessor -> serviceAccessor.urlCheck(map),
                transformer -> transformer, onResult, onError
        );
    }

    /**
     * 充值
     */
    public void deposit(
            CheckoutCounterBO checkoutCounterBO,
            Consumer<PaymentResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "deposit",
                CheckoutCounterBO.class
        ));
        // deposit, onAppPayConfirm, transfer, redEnvelope, withdraw and onlinePayConfirm all send
        // a CheckoutCounterBO and map through PaymentResultEntity::toBean.
        run(
                serviceAccessor -> serviceAccessor.deposit(checkoutCounterBO),
                PaymentResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 根据token获取钱包及用户信息
     */
    public Either<Failure, ValidateAndQueryInfoResultBean> validateAndQueryInfo(
            ValidateTokenBO validateTokenBO
    ) {
        // Synchronous variant: it bypasses OIORun, cancelAll and allowNext and returns the Either
        // on the caller's thread, so it blocks until ApiHandler returns and must be called off the
        // main thread. The PFX check is enforced.
        return checkInitialInfo(() ->
                Either.flatMap(
                        ApiHandler.request(mServiceDelegate.getValue().validateAndQueryInfo(validateTokenBO)),
                        resp -> new Either.Right<>(
                                resp.toBean()
                        )
                )
        );
    }

    /**
     * 付款码可用支付卡列表查询
     */
    public void paycodeQueryPaymentModelList(
            EncryptionBO encryptionBO,
            Consumer<PaycodePayListResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "paycodeQueryPaymentModelList",
                EncryptionBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.paycodeQueryPaymentModelList(encryptionBO),
                PaycodePayListResultEntity::toBean, onResult, onError
        );
    }

    /**
     * App支付确认
     */
    public void onAppPayConfirm(
            CheckoutCounterBO checkoutCounterBO,
            Consumer<PaymentResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "onAppPayConfirm",
                CheckoutCounterBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.onAppPayConfirm(checkoutCounterBO),
                PaymentResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 开通付款码
     */
    public void paycodeOpen(
            PaycodeOpenBO paycodeOpenBO,
            Consumer<PaycodeOpenResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "paycodeOpen",
                PaycodeOpenBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.paycodeOpen(paycodeOpenBO),
                PaycodeOpenResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 付款码生成
     */
    public void paycodeGenerate(
            PaycodeGenerateBO paycodeGenerateBO,
            Consumer<PaycodeGenerateResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "paycodeGenerate",
                PaycodeGenerateBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.paycodeGenerate(paycodeGenerateBO),
                PaycodeGenerateResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 付款码订单状态查询
     */
    public void paycodeQueryOrderToken(
            PaycodeQueryOrderTokenBO paycodeQueryOrderTokenBO,
            Consumer<PaycodeTokenBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "paycodeQueryOrderToken",
                PaycodeQueryOrderTokenBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.paycodeQueryOrderToken(paycodeQueryOrderTokenBO),
                PaycodeTokenEntity::toBean, onResult, onError
        );
    }

    /**
     * 关闭付款码
     */
    public void paycodeClose(
            Consumer<PaycodeOpenResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "paycodeClose",
                EncryptionBO.class
        ));
        // The body is always EncryptionBO.enable(), so callers pass no argument while the filter
        // still uses the EncryptionBO parameter type.
        run(
                serviceAccessor -> serviceAccessor.paycodeClose(EncryptionBO.enable()),
                PaycodeOpenResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 付款码开通资料源验证
     */
    public Either<Failure, PaycodeAuthItemsResultBean> paycodeAuthSource() {
        // Cancels a pending paycodeAuthSource, then performs the request synchronously on the
        // caller's thread and returns its Either directly, with the PFX check enforced.
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "paycodeAuthSource",
                EncryptionBO.class
        ));
        return checkInitialInfo(() ->
                Either.flatMap(
                        ApiHandler.request(mServiceDelegate.getValue().paycodeAuthSource(EncryptionBO.enable())),
                        resp -> new Either.Right<>(
                                resp.toBean()
                        )
                )
        );
    }

    /**
     * 开通免密支付
     */
    public void paycodeFreePasswordPayOpen(
            FaceSwitchBO faceSwitchBO,
            Consumer<FreePasswordResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "paycodeFreePasswordPayOpen",
                FaceSwitchBO.class
        ));
        // Opening password-free pay sends a FaceSwitchBO, the same body type that
        // faceScanConfigOpen uses.
        run(
                serviceAccessor -> serviceAccessor.paycodeFreePasswordPayOpen(faceSwitchBO),
                FreePasswordResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 关闭免密支付
     */
    public void paycodeFreePasswordPayClose(
            EncryptionBO encryptionBO,
            Consumer<FreePasswordResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "paycodeFreePasswordPayClose",
                EncryptionBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.paycodeFreePasswordPayClose(encryptionBO),
                FreePasswordResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 转账
     */
    public void transfer(
            CheckoutCounterBO checkoutCounterBO,
            Consumer<PaymentResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "transfer",
                CheckoutCounterBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.transfer(checkoutCounterBO),
                PaymentResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 发送转账短信验证码
     */
    public void transferSubmitKaptcha(
            KaptchaPaymentBO kaptchaPaymentBO,
            Consumer<SubmitKaptchaBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "transferSubmitKaptcha",
                KaptchaPaymentBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.transferSubmitKaptcha(kaptchaPaymentBO),
                SubmitKaptchaEntity::toBean, onResult, onError
        );
    }

    /**
     * 开启脸扫
     */
    public void faceScanConfigOpen(
            FaceSwitchBO faceSwitchBO,
            Consumer<FaceSwitchResultInfoBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "faceScanConfigOpen",
                FaceSwitchBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.faceScanConfigOpen(faceSwitchBO),
                FaceSwitchResultInfoEntity::toBean, onResult, onError
        );
    }

    /**
     * 关闭脸扫
     */
    public void faceScanConfigClose(
            EncryptionBO encryptionBO,
            Consumer<FaceSwitchResultInfoBean> onResult,
            Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "faceScanConfigClose",
                EncryptionBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.faceScanConfigClose(encryptionBO),
                FaceSwitchResultInfoEntity::toBean, onResult, onError
        );
    }

    /**
     * 红包支付
     */
    public void redEnvelope(
            CheckoutCounterBO checkoutCounterBO,
            Consumer<PaymentResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "redEnvelope",
                CheckoutCounterBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.redEnvelope(checkoutCounterBO),
                PaymentResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 提现
     */
    public void withdraw(
            CheckoutCounterBO checkoutCounterBO,
            Consumer<PaymentResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "withdraw",
                CheckoutCounterBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.withdraw(checkoutCounterBO),
                PaymentResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 网银支付
     */
    public void onlinePayConfirm(
            CheckoutCounterBO checkoutCounterBO,
            Consumer<PaymentResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "onlinePayConfirm",
                CheckoutCounterBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.onlinePayConfirm(checkoutCounterBO),
                PaymentResultEntity::toBean, onResult, onError
        );
    }

    /**
     * 钱包查询
     */
    public void walletQuery(
            Object validateTokenBO,
            Consumer<WalletResultBean> onResult, Consumer<Failure> onError
    ) {
        // Takes any Object, and the filter uses Object.class to match that untyped parameter.
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "walletQuery",
                Object.class
        ));
        run(
                serviceAccessor -> serviceAccessor.walletQuery(validateTokenBO),
                WalletResultEntity::toBean, onResult, onError
        );
    }

    /**
     * OCR识别
     */
    public void ocrIdentify(
            OcrIdentifyBO ocrIdentifyBO,
            Consumer<OcrResultBean> onResult, Consumer<Failure> onError
    ) {
        mOurIO.cancelAll(OIO.filter(
                WePayService.class, "ocrIdentify",
                OcrIdentifyBO.class
        ));
        run(
                serviceAccessor -> serviceAccessor.ocrIdentify(ocrIdentifyBO),
                OcrResultEntity::toBean, onResult, onError
        );
    }


    /**
     * Fetches a platform certificate as a String over the Volley queue, outside OIO. There is no
     * credential check, no allowNext filtering and no per-path cancel. Volley delivers both
     * callbacks on the main thread, even after the owning Activity finishes, unless dispose()
     * cancelled the request first.
     */
    public void downloadPlatformCer(String path, Consumer<String> onResponse, Consumer<VolleyError> onErrorResponse) {
        // The path is appended after the fixed segment with no encoding. For example, a base
        // ending in a slash plus "a.cer" requests base +
        // "merchant/cert/downloadPlatformCer/a.cer". dispose() matches that same segment, so the
        // two strings must change together.
        String baseUrl = WbxSdkConstants.INSTANCE.getEnvironment().getBaseUrl();

        DebugLogUtils.d("WBX-CERT", String.format("Begin Downloading Merchant Cert [%s]", path), null);
        // 创建 StringRequest
        StringRequest stringRequest = new StringRequest(baseUrl + "merchant/cert/downloadPlatformCer/" + path, (response) -> {
            //Cert下载成功的日志打印
            DebugLogUtils.d("WBX-CERT", String.format("Download-Success, Merchant Cert [%s]", path), null);

            // Both callbacks are optional; a null callback only skips delivery, and the log line
            // is still written.
            if (onResponse != null) {
                onResponse.accept(response);
            }
        }, (error) -> {
            //Cert下载失败的日志打印
            DebugLogUtils.e("WBX-CERT", String.format("Download-Failure, Merchant Cert [%s]", path), error);

            if (onErrorResponse != null) {
                onErrorResponse.accept(error);
            }
        });
        mVolleyRequestQueue.add(stringRequest);
    }

    /**
     * Teardown order: the runner is disposed if it is still live, pending certificate downloads
     * are cancelled and the Volley queue is stopped, the lazy holder is marked disposed, and then calls tagged with mTag on the
     * current OIO are cancelled. The delegate also calls this when the OIO changes.
     */
    public void dispose() {
        if (!mOIORunLazy.isDispose()) {
            mOIORunLazy.getValue().dispose();
        }
        if (mVolleyRequestQueue != null) {
            // Cancels only requests whose URL contains the certificate-download segment; requests
            // with a null or empty URL are left alone. stop() then halts the queue, which the
            // delegate restarts when it rebuilds the service.
            mVolleyRequestQueue.cancelAll(request ->
                    request != null &&
                            !TextUtils.isEmpty(request.getUrl()) &&
                            request.getUrl()
                                    .contains("merchant/cert/downloadPlatformCer/"));
            mVolleyRequestQueue.stop();
        }
        mOIORunLazy.dispose();

        // The tag cancel targets the OIO held in mOurIO at this moment. When the delegate triggers
        // dispose(), that is still the old OIO, because mOurIO is reassigned only afterwards.
        ObjectX.safeRun(mOurIO, oio -> {
            oio.cancelAll(mTag);
        });
        // Clears the TrafficStats setting of the calling thread, using the same API-level branch
        // as the constructor. It affects only the thread that runs dispose().
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TrafficStats.clearThreadStatsUid();
        } else {
            TrafficStats.clearThreadStatsTag();
        }
    }


    /**
     * Decides whether callbacks may still fire. A null tag or a Class tag always passes. A
     * finished Activity gives false, false, false and the result is dropped. A plain String tag
     * resolves to no Activity and is also dropped. A Reference to a presenter passes only while
     * that presenter's context is a live Activity.
     */
    private boolean allowNext(Uri uri) {
        Activity activity = getActivity();
        boolean activityAlive = activity != null && !activity.isFinishing();
        boolean untagged = mTag == null;
        boolean classTag = mTag instanceof Class<?>;
        // Logs the three flags in the order they are combined.
        DebugLogUtils.w(
                "WBX-API",
                String.format(Locale.CHINA,
                        "allowNext >>> mTag = %s, url = %s, b1 = %b, b2 = %b, b3 = %b, ",
                        mTag, uri != null ? uri.getPath() : "", activityAlive, untagged, classTag),
                null
        );
        return activityAlive || untagged || classTag;
    }

    /**
     * Resolves the tag to an Activity through at most two layers: the tag itself, or the referent
     * of a Reference tag. A BasePresenter at either layer is queried through
     * getActivityByPresenter. Anything else, including a cleared Reference, yields null.
     */
    private Activity getActivity() {
        DebugLogUtils.i("WBX-API", new StringBuilder("mTag = ")
                .append(mTag)
                .toString(), null
        );
        if (mTag instanceof Activity) {
            return (Activity) mTag;
        }
        if (mTag instanceof BasePresenter) {
            return getActivityByPresenter(mTag, mTag.getClass());
        }
        if (!(mTag instanceof Reference<?>)) {
            return null;
        }
        Object innerTag = ((Reference<?>) mTag).get();

        if (innerTag instanceof Activity) {
            return (Activity) innerTag;
        }
        if (!(innerTag instanceof BasePresenter)) {
            return null;
        }
        return getActivityByPresenter(innerTag, innerTag.getClass());
    }

    /**
     * Walks up the superclass chain from the runtime class until it reaches BasePresenter itself,
     * because getDeclaredMethod only sees methods declared on that exact class. There it invokes
     * getContext reflectively and casts the result. Any failure, including a context that is not
     * an Activity, is printed and returns null.
     */
    private Activity getActivityByPresenter(Object o, Class<?> clazz) {
        if (!(o instanceof BasePresenter)) {
            return null;
        }
        if (clazz == BasePresenter.class) {
            Method m = null;
            try {
                m = clazz.getDeclaredMethod("getContext");
                m.setAccessible(true);

                return (Activity) m.invoke(o);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Restores the accessibility flag after the invocation, whether it returned or
                // threw.
                if (m != null) {
                    m.setAccessible(false);
                }
            }
        }
        return getActivityByPresenter(o, clazz.getSuperclass());
    }


    /**
     * Default form, used by the synchronous endpoints, which keeps the PFX check enforced.
     */
    private <T> Either<Failure, T> checkInitialInfo(Supplier<Either<Failure, T>> onResult) {
        return checkInitialInfo(false, onResult);
    }
    /**
     * 检查初始化信息
     */
    private <T> Either<Failure, T> checkInitialInfo(boolean getInfoWithoutCert, Supplier<Either<Failure, T>> onResult) {
        // Checks run in a fixed order and stop at the first miss: PFX bytes (unless skipped), then
        // wallet id, then merchant id. For example, with getInfoWithoutCert true, no PFX and an
        // empty wallet id, the result is NotFoundWalletIdError. A null id and an empty id are both
        // treated as missing.
        if ((CommonUtils.getKeyStorage().getPfxBytes() == null) && !getInfoWithoutCert) {
            return new Either.Left<>(new Failure.NotFoundPrivateKeyError());
        }
        if (TextUtils.isEmpty(CommonUtils.getKeyStorage().getWallet().getWalletId())) {
            return new Either.Left<>(new Failure.NotFoundWalletIdError());
        }
        if (TextUtils.isEmpty(CommonUtils.getKeyStorage().getWallet().getMerchantId())) {
            return new Either.Left<>(new Failure.NotFoundMerchantIdError());
        }
        // The supplier runs only after every check passes, so no request is executed when a Left
        // is returned.
        return onResult.get();
    }

}
