/*
 * Maps error code strings to constants that carry a Chinese description, with toEnum as the
 * lookup. toEnum falls back to NONE for anything it does not recognise. Two predicates group the
 * codes: isCertError covers the two certificate-expiry codes plus the RS encryption, decryption
 * and key-fetch codes, and isJNIError covers the key and data parsing codes. RSE020003, RSE020004
 * and every EJ/E1 business code outside those sets answer false to both.
 */
package com.fenretix.sdk.wepay.platform.exception;

import com.fenretix.sdk.wepay.utlis.PLogUtil;

public enum ErrorCode {

    // 其他异常
    EJ0000025("人像使用次数受限"),
    EJ0000302("密码错误"),
    EJ0000312("人脸错误"),
    // 认证
    EJ0000410("认证失败"),
    E1004016("验证失败"),
    // 重复绑卡
    EJ0000518("重复绑卡"),
    // 限额
    EJ0000120("账户限额"),
    EJ0000121("账户限额 绑卡"),
    // 证书
    EJ0000998("证书失效"),
    EJ0000169("身份证识别不正确，请重新拍摄"),
    EJ0000020("付款码业务未开通"),
    EM0000998("证书失效(EM)"),
    EM1000404("返回内容缺失数据"),
    // RS相关 - 加解密, 签名
    RSE000000(".RS加解密出现错误"),
    RSE001000("公钥获取失败"),
    RSE002000("私钥获取失败"),
    RSE010001("E请求体数据加密失败"),
    RSE010002("E密码加密失败"),
    RSE010003("E识别码签名失败"),
    RSE020001("D响应体解密失败"),
    RSE020002("D密码解密失败"),
    // 识别码相关
    RSE020003("D缺失数据识别码"),
    RSE020004("D数据识别码验证失败"),
    // 解析公钥/私钥
    RSE101000("J解析公钥失败"),
    RSE102000("J解析私钥失败"),
    RSE100001("J解析指纹失败"),
    RSE100002("J解析密钥失败"),
    RSE100003("J解析数据体失败1"),
    RSE100004("J解析数据体失败2"),


    //empty
    NONE("");

    private final String desc;

    ErrorCode(String desc) {
        this.desc = desc;
    }

    /**
     * valueOf matches constant names exactly and is case-sensitive. "EJ0000302" gives EJ0000302,
     * whereas "ej0000302", "X1" or null throw, the exception is swallowed, a warning is logged,
     * and NONE is returned.
     */
    public static ErrorCode toEnum(String value) {
        try {return ErrorCode.valueOf(value);}
        catch (Exception ignored) {}
        PLogUtil.w(String.format("Cannot be convert '%s' to %s enum", value, "ErrorCode"));
        return NONE;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Both "证书失效" codes, EM0000998 and EJ0000998, count here alongside the RS crypto codes.
     */
    public boolean isCertError() {
        return this == EM0000998
                || this == ErrorCode.EJ0000998
                || this == ErrorCode.RSE000000
                || this == ErrorCode.RSE001000
                || this == ErrorCode.RSE002000
                || this == ErrorCode.RSE010001
                || this == ErrorCode.RSE010002
                || this == ErrorCode.RSE010003
                || this == ErrorCode.RSE020001
                || this == ErrorCode.RSE020002;
    }

    public boolean isJNIError() {
        return this == ErrorCode.RSE101000
                || this == ErrorCode.RSE102000
                || this == ErrorCode.RSE100001
                || this == ErrorCode.RSE100002
                || this == ErrorCode.RSE100003
                || this == ErrorCode.RSE100004;
    }
}
