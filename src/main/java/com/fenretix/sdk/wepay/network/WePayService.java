/*
 * Declares the wallet server's operations as an OIO service interface. Each method pairs one POST
 * path with the body type it serializes and the entity type its answer is read into. Methods
 * returning JSONObject hand back the answer without a dedicated entity. A Call from here can be
 * run with ApiHandler.request, which blocks and maps a missing response, connection errors and
 * HTTP errors to Failure values.
 */
package com.fenretix.sdk.wepay.network;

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
import com.fenretix.sdk.wepay.domain.entity.PaycodeAuthItemsResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PaycodeGenerateResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PaycodeOpenResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PaycodePayListResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PaycodeTokenEntity;
import com.fenretix.sdk.wepay.domain.entity.PaymentResultEntity;
import com.fenretix.sdk.wepay.domain.entity.PersonAuthEntity;
import com.fenretix.sdk.wepay.domain.entity.QueryBindCardByTokenEntity;
import com.fenretix.sdk.wepay.domain.entity.SubmitKaptchaEntity;
import com.fenretix.sdk.wepay.domain.entity.UserInfoResultEntity;
import com.fenretix.sdk.wepay.domain.entity.ValidateAndQueryInfoResultEntity;
import com.fenretix.sdk.wepay.domain.entity.WalletResultEntity;
import com.fenretix.volley.oio.Call;
import com.fenretix.volley.oio.http.Body;
import com.fenretix.volley.oio.http.POST;

import org.json.JSONObject;

import java.util.Map;

/**
 * The wallet server's endpoints, relative to the environment's base URL. Every call is a JSON POST;
 * the body goes through WbxRewriteRequestBody and the answer through WbxResponseBodyChecker and
 * WbxRewriteResponseBody. The paths are chosen here only; WbxRewriteRequestBody and
 * WbxResponseBodyChecker compare request paths with the certificate, agreement, pay-code and token
 * paths below.
 */
public interface WePayService {

    /**
     * authPerson, authSingleIdCardNo and authUser all answer with AuthUserEntity, but each takes
     * its own body type.
     */
    @POST("wallet/auth/authPerson")
    Call<AuthUserEntity> authPerson(@Body AuthPersonBO body);

    @POST("wallet/auth/authSingleIdCardNo")
    Call<AuthUserEntity> authSingleIdCardNo(@Body AuthenticationIdNumBO body);

    @POST("wallet/auth/authUser")
    Call<AuthUserEntity> authUser(@Body AuthenticationModelBO body);

    /**
     * authSms and queryPersonAuthStatus send a plain EncryptionBO. The agreement query, the
     * all-cards list and several pay-code calls send the same body type.
     */
    @POST("wallet/auth/authSms")
    Call<AuthSmsResultEntity> authSms(@Body EncryptionBO body);

    /**
     * This call also answers with AuthUserEntity, but its body is a BindCardPhoneSmsBO.
     */
    @POST("wallet/auth/authBindCardPhoneSms")
    Call<AuthUserEntity> authBindCardPhoneSms(@Body BindCardPhoneSmsBO body);

    @POST("wallet/auth/queryPersonAuthStatus")
    Call<PersonAuthEntity> queryPersonAuthStatus(@Body EncryptionBO body);

    @POST("wallet/auth/realNameInfo")
    Call<UserInfoResultEntity> realNameInfo(@Body UserInfoBO body);

    /**
     * Both sensetime calls return raw JSONObject, so callers read the answer fields by name.
     */
    @POST("wallet/auth/sensetimeLimit")
    Call<JSONObject> sensetimeLimit(@Body SingleWalletIdBO body);

    @POST("wallet/auth/sensetimeReport")
    Call<JSONObject> sensetimeReport(@Body SensetimeReportBO body);

    /**
     * deleteCert and deleteCertLogic take the same DeleteCertBO and differ only in path. Renaming
     * either path also changes what the request and response sides match as a certificate path.
     */
    @POST("wallet/cert/deleteCert")
    Call<JSONObject> deleteCert(@Body DeleteCertBO body);

    @POST("wallet/cert/deleteCertLogic")
    Call<JSONObject> deleteCertLogic(@Body DeleteCertBO body);

    @POST("wallet/cert/queryCertList")
    Call<CertListResultEntity> queryCertList(@Body PageRequestBO body);

    /**
     * generateCert and generateCertBySecretKey share GenerateCertResultEntity, so both answers are
     * read into the same fields.
     */
    @POST("wallet/cert/generateCert")
    Call<GenerateCertResultEntity> generateCert(@Body GenerateCertBO body);

    @POST("wallet/cert/generateCertBySecretKey")
    Call<GenerateCertResultEntity> generateCertBySecretKey(@Body AutoGenerateCertBySecretKeyBO body);

    /**
     * This is the only path under clientToken/ instead of wallet/; both are resolved against the
     * same base url.
     */
    @POST("clientToken/validateAndQueryInfo")
    Call<ValidateAndQueryInfoResultEntity> validateAndQueryInfo(@Body ValidateTokenBO body);

    /**
     * The body is typed Object, so any value the converter can serialize may be passed.
     */
    @POST("wallet/query")
    Call<WalletResultEntity> walletQuery(@Body Object body);

    @POST("wallet/agreement/query")
    Call<AgreementResultEntity> agreementQuery(@Body EncryptionBO body);

    /**
     * The agreement query sends only an EncryptionBO, while the confirm needs an
     * AgreementConfirmBO.
     */
    @POST("wallet/agreement/confirm")
    Call<AgreementConfirmEntity> agreementConfirm(@Body AgreementConfirmBO body);

    /**
     * The body is a plain map, so the sent keys are whatever the caller puts into it; the answer
     * comes back as raw JSON.
     */
    @POST("wallet/web/urlCheck")
    Call<JSONObject> urlCheck(@Body Map<String, Object> body);

    /**
     * validateForMerchant answers with CheckPwdResultEntity. The four password calls below share
     * PasswordBO and CheckPasswordEntity and differ only in path.
     */
    @POST("wallet/password/validateForMerchant")
    Call<CheckPwdResultEntity> validateForMerchant(@Body ValidatePasswordBO body);

    @POST("wallet/password/setTradePassword")
    Call<CheckPasswordEntity> setTradePassword(@Body PasswordBO body);

    @POST("wallet/password/setPayPassWordForForgetPassword")
    Call<CheckPasswordEntity> setPayPassWordForForgetPassword(@Body PasswordBO body);

    @POST("wallet/password/setPayPassWordValidOriginal")
    Call<CheckPasswordEntity> setPayPassWordValidOriginal(@Body PasswordBO body);

    @POST("wallet/password/checkTradePassword")
    Call<CheckPasswordEntity> checkTradePassword(@Body PasswordBO body);

    /**
     * Both captcha senders answer with CaptchaEntity; sendCaptcha needs only a wallet id body.
     */
    @POST("wallet/sms/sendBindCardPhoneSms")
    Call<CaptchaEntity> sendBindCardPhoneSms(@Body BindSendSmsBO body);

    @POST("wallet/sms/sendCaptcha")
    Call<CaptchaEntity> sendCaptcha(@Body SingleWalletIdBO body);

    /**
     * This list lives under wallet/card/. paycodeQueryPaymentModelList, under wallet/paycode/,
     * takes an EncryptionBO and answers with PaycodePayListResultEntity, so the two calls are not
     * interchangeable.
     */
    @POST("wallet/card/queryPaymentModelList")
    Call<BindListEntity> queryPaymentModelList(@Body AllCardListBO body);

    @POST("wallet/card/getAllBankCards")
    Call<BindListEntity> getAllBankCards(@Body EncryptionBO body);

    /**
     * queryBindCardByToken and bindQueryResult each have their own body and answer types.
     */
    @POST("wallet/card/queryBindCardByToken")
    Call<QueryBindCardByTokenEntity> queryBindCardByToken(@Body QueryBindCardBO body);

    @POST("wallet/card/bindQueryResult")
    Call<BindQueryResultInfoEntity> bindQueryResult(@Body BindQueryResultBO body);

    /**
     * bindCardSubmit, bindCardConfirm and unbind all answer with BindCardEntity.
     */
    @POST("wallet/card/bindCardSubmit")
    Call<BindCardEntity> bindCardSubmit(@Body BindCardSubmitBO body);

    @POST("wallet/card/bindCardConfirm")
    Call<BindCardEntity> bindCardConfirm(@Body BindCardConfirmBO body);

    @POST("wallet/card/unbind")
    Call<BindCardEntity> unbind(@Body DeleteCardBO body);

    /**
     * Each OCR call has its own body and answer type.
     */
    @POST("wallet/ocr/idCardPicSubmit")
    Call<IdCardPicSubmitResultEntity> idCardPicSubmit(@Body IdCardPicSubmitBO body);

    @POST("wallet/ocr/ocrIdentify")
    Call<OcrResultEntity> ocrIdentify(@Body OcrIdentifyBO body);

    /**
     * The six payment calls from deposit to onlinePayConfirm share CheckoutCounterBO and
     * PaymentResultEntity, so only the path tells them apart.
     */
    @POST("wallet/pay/deposit")
    Call<PaymentResultEntity> deposit(@Body CheckoutCounterBO body);

    @POST("wallet/pay/transfer")
    Call<PaymentResultEntity> transfer(@Body CheckoutCounterBO body);

    @POST("wallet/pay/redEnvelope")
    Call<PaymentResultEntity> redEnvelope(@Body CheckoutCounterBO body);

    @POST("wallet/pay/withdraw")
    Call<PaymentResultEntity> withdraw(@Body CheckoutCounterBO body);

    @POST("wallet/pay/onAppPayConfirm")
    Call<PaymentResultEntity> onAppPayConfirm(@Body CheckoutCounterBO body);

    @POST("wallet/pay/onlinePayConfirm")
    Call<PaymentResultEntity> onlinePayConfirm(@Body CheckoutCounterBO body);

    /**
     * The four kaptcha submits likewise share KaptchaPaymentBO and SubmitKaptchaEntity and differ
     * only in path.
     */
    @POST("wallet/kaptcha/apppaySubmit")
    Call<SubmitKaptchaEntity> apppaySubmitKaptcha(@Body KaptchaPaymentBO body);

    @POST("wallet/kaptcha/rechargeSubmit")
    Call<SubmitKaptchaEntity> rechargeSubmitKaptcha(@Body KaptchaPaymentBO body);

    @POST("wallet/kaptcha/redpacketSubmit")
    Call<SubmitKaptchaEntity> redpacketSubmitKaptcha(@Body KaptchaPaymentBO body);

    @POST("wallet/kaptcha/transferSubmit")
    Call<SubmitKaptchaEntity> transferSubmitKaptcha(@Body KaptchaPaymentBO body);

    /**
     * The answer is returned as raw JSON.
     */
    @POST("wallet/pay/silenceRescindSubmit")
    Call<JSONObject> silenceRescindSubmit(@Body SilenceRescindSubmitBO body);

    /**
     * The pay-code calls start here. authSource, queryPaymentModelList and close send only an
     * EncryptionBO.
     */
    @POST("wallet/paycode/authSource")
    Call<PaycodeAuthItemsResultEntity> paycodeAuthSource(@Body EncryptionBO body);

    @POST("wallet/paycode/queryPaymentModelList")
    Call<PaycodePayListResultEntity> paycodeQueryPaymentModelList(@Body EncryptionBO body);

    /**
     * open and close both read into PaycodeOpenResultEntity, although open takes its own
     * PaycodeOpenBO.
     */
    @POST("wallet/paycode/open")
    Call<PaycodeOpenResultEntity> paycodeOpen(@Body PaycodeOpenBO body);

    @POST("wallet/paycode/close")
    Call<PaycodeOpenResultEntity> paycodeClose(@Body EncryptionBO body);

    /**
     * generate and queryOrderToken each have their own body and answer types.
     */
    @POST("wallet/paycode/generate")
    Call<PaycodeGenerateResultEntity> paycodeGenerate(@Body PaycodeGenerateBO body);

    @POST("wallet/paycode/queryOrderToken")
    Call<PaycodeTokenEntity> paycodeQueryOrderToken(@Body PaycodeQueryOrderTokenBO body);

    /**
     * Opening free-password pay takes a FaceSwitchBO, the same body as faceScanConfigOpen. Its
     * close, like faceScanConfigClose, sends only an EncryptionBO.
     */
    @POST("wallet/paycode/freePasswordPayOpen")
    Call<FreePasswordResultEntity> paycodeFreePasswordPayOpen(@Body FaceSwitchBO body);

    @POST("wallet/paycode/freePasswordPayClose")
    Call<FreePasswordResultEntity> paycodeFreePasswordPayClose(@Body EncryptionBO body);

    /**
     * faceScanConfigOpen and faceScanConfigClose share FaceSwitchResultInfoEntity.
     */
    @POST("wallet/face/faceScanConfigOpen")
    Call<FaceSwitchResultInfoEntity> faceScanConfigOpen(@Body FaceSwitchBO body);

    @POST("wallet/face/faceScanConfigClose")
    Call<FaceSwitchResultInfoEntity> faceScanConfigClose(@Body EncryptionBO body);
}
