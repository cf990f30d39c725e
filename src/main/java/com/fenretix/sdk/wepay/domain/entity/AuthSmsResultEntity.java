/*
 * Carries the raw reply to an SMS auth request, namely status, kaptchaId, cause and three
 * description strings, exposed by plain getters. toBean parses status into a MerchantStatus once
 * and passes the four other text fields through StringX.orEmpty. It gives cause to
 * StringX.causeOnNetBean together with a check that the parsed status is SUCCESS.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.AuthSmsResultBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.utils.extentions.StringX;

import java.io.Serializable;

public final class AuthSmsResultEntity implements Serializable {
    private final String status;
    private final String kaptchaId;
    private final String cause;
    private final String idCardNoDesc;
    private final String nameDesc;
    private final String mobileDesc;

    public AuthSmsResultEntity(String status, String kaptchaId, String cause, String idCardNoDesc, String nameDesc, String mobileDesc) {
        this.status = status;
        this.kaptchaId = kaptchaId;
        this.cause = cause;
        this.idCardNoDesc = idCardNoDesc;
        this.nameDesc = nameDesc;
        this.mobileDesc = mobileDesc;
    }

    public String getCause() {
        return cause;
    }

    public String getIdCardNoDesc() {
        return idCardNoDesc;
    }

    public String getKaptchaId() {
        return kaptchaId;
    }

    public String getMobileDesc() {
        return mobileDesc;
    }

    public String getNameDesc() {
        return nameDesc;
    }

    public String getStatus() {
        return status;
    }

    public AuthSmsResultBean toBean() {
        // The local status shadows the field, hence this.status on the right. The lambda captures
        // this local, so the SUCCESS test reuses the same toEnum result.
        MerchantStatus status = MerchantStatus.toEnum(this.status);
        return new AuthSmsResultBean(
                status,
                StringX.orEmpty(kaptchaId),
                StringX.causeOnNetBean(cause, () -> status == MerchantStatus.SUCCESS),
                StringX.orEmpty(idCardNoDesc),
                StringX.orEmpty(nameDesc),
                StringX.orEmpty(mobileDesc)
        );
    }
}
