/*
 * Carries the fields of a liveness-check report as immutable strings plus a ReportType, and makes
 * copies of itself through CopyUtils. The shorter constructors chain into the widest one and
 * always pass true as the encrypted flag that EncryptionBO receives. All three copy methods end in
 * copy(Map), which hands this object and a property map to CopyUtils.copy. copy() supplies an
 * empty map, and copy(origin) supplies the map that CopyUtils.toProps builds from origin. Any
 * exception during copying is printed and turns into a null result, so callers must check for
 * null.
 */
package com.fenretix.sdk.wepay.domain.bo;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.Collections;
import java.util.Map;

public class SensetimeReportBO extends EncryptionBO implements Copy<SensetimeReportBO> {
    @CopyField(0)
    private final String requestId;
    @CopyField(1)
    private final String statusCode;
    @CopyField(2)
    private final String cloudCode;//在线检测产品错误码
    @CopyField(3)
    private final String livenessScore;
    @CopyField(4)
    private final String resultCode;
    @CopyField(5)
    private final String errormessage;//自定义错误信息
    @CopyField(6)
    private final ReportType type;

    /**
     * Leaves type null, so a report built here carries no ReportType.
     */
    public SensetimeReportBO(String requestId, String statusCode, String cloudCode, String livenessScore, String resultCode, String errormessage) {
        this(true, requestId, statusCode, cloudCode, livenessScore, resultCode, errormessage, null);
    }

    @CopyUniqueConstructor
    public SensetimeReportBO(@CopyField(0)String requestId,
                             @CopyField(1)String statusCode,
                             @CopyField(2)String cloudCode,
                             @CopyField(3)String livenessScore,
                             @CopyField(4)String resultCode,
                             @CopyField(5)String errormessage,
                             @CopyField(6)ReportType type) {
        this(true, requestId, statusCode, cloudCode, livenessScore, resultCode, errormessage, type);
    }

    public SensetimeReportBO(boolean encrypted,
                             String requestId,
                             String statusCode,
                             String cloudCode,
                             String livenessScore,
                             String resultCode,
                             String errormessage,
                             ReportType type) {
        super(encrypted);
        this.requestId = requestId;
        this.statusCode = statusCode;
        this.cloudCode = cloudCode;
        this.livenessScore = livenessScore;
        this.resultCode = resultCode;
        this.errormessage = errormessage;
        this.type = type;
    }

    /**
     * Maps true to AUTH and false to PAY; for example, boolToType(false) gives PAY.
     */
    public static ReportType boolToType(boolean auth) {
        return auth ? ReportType.AUTH : ReportType.PAY;
    }

    public enum ReportType {
        AUTH,// 认证
        PAY// 支付
    }

    @Override
    public SensetimeReportBO copy(SensetimeReportBO origin) {
        try {
            return copy(CopyUtils.toProps(origin));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public SensetimeReportBO copy(Map<String, ?> prop) {
        try {
            return CopyUtils.copy(this, prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A copy with the same field values; null when copying fails.
     */
    @Override
    public SensetimeReportBO copy() {
        return copy(Collections.emptyMap());
    }
}
