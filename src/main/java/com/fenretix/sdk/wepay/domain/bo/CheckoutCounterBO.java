/*
 * Request for the checkout step, carrying token, bound card id, payment mode, auth type, pay
 * password and face photo, all as strings. Copying works as in WalletSafetyBean: each field's
 * CopyField index matches a parameter of the annotated six-argument constructor. The copy methods
 * pass property maps to CopyUtils and return null on any failure. The five- and six-argument
 * constructors set the encryption flag to true; the seven-argument one takes it as a parameter.
 */
package com.fenretix.sdk.wepay.domain.bo;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;
import com.fenretix.utils.extentions.StringX;

import java.util.Collections;
import java.util.Map;

public class CheckoutCounterBO extends EncryptionBO implements Copy {

    /**
     * 认证码
     */
    @CopyField(0)
    private final String token;
    /**
     * 绑卡ID
     */
    @CopyField(1)
    private final String bindCardId;
    /**
     * 付款方式
     */
    @CopyField(2)
    private final String paymentModel;
    /**
     * 认证方式
     */
    @CopyField(3)
    private final String payAuthType;
    /**
     * 支付密码
     */
    @CopyField(4)
    private final String payPassWord;

    /**
     * 刷脸认证照片
     */
    @CopyField(5)
    private final String facePhoto;

    /**
     * Without a face photo the photo field becomes StringX.empty() rather than null.
     */
    public CheckoutCounterBO(String token, String bindCardId, String paymentModel, String payAuthType, String payPassWord) {
        this(true, token, bindCardId, paymentModel, payAuthType, payPassWord, StringX.empty());
    }

    /**
     * Marked for CopyUtils. Its indices 0 to 5 must stay in step with the field indices, and it
     * fixes the encryption flag to true.
     */
    @CopyUniqueConstructor
    public CheckoutCounterBO(@CopyField(0) String token,
                             @CopyField(1) String bindCardId,
                             @CopyField(2) String paymentModel,
                             @CopyField(3) String payAuthType,
                             @CopyField(4) String payPassWord,
                             @CopyField(5) String facePhoto) {
        this(true, token, bindCardId, paymentModel, payAuthType, payPassWord, facePhoto);
    }

    public CheckoutCounterBO(boolean encryption,
                             String token,
                             String bindCardId,
                             String paymentModel,
                             String payAuthType,
                             String payPassWord,
                             String facePhoto) {
        super(encryption);
        this.token = token;
        this.bindCardId = bindCardId;
        this.paymentModel = paymentModel;
        this.payAuthType = payAuthType;
        this.payPassWord = payPassWord;
        this.facePhoto = facePhoto;
    }

    /**
     * Turns the given request into a property map and applies it to this one via copy(Map); a
     * failure is printed and gives null.
     */
    public CheckoutCounterBO copy(CheckoutCounterBO bean) {
        try {
            Map<String, ?> properties = CopyUtils.toProps(bean);
            return copy(properties);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns what CopyUtils builds from this instance and the map; exceptions are printed and
     * turned into null.
     */
    public CheckoutCounterBO copy(Map properties) {
        try {
            return CopyUtils.copy(this, properties);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applies an empty map, so the result keeps all current values.
     */
    @Override
    public Object copy() {
        return copy(Collections.emptyMap());
    }

    /**
     * Casts to CheckoutCounterBO outside any try block, so another type throws ClassCastException
     * to the caller.
     */
    @Override
    public Object copy(Object o) {
        return copy((CheckoutCounterBO) o);
    }
}
