package com.fenretix.sdk.wepay.domain.bean;

import com.fenretix.sdk.wepay.utlis.PLogUtil;

/**
 * Face (portrait) authentication state of the wallet holder.
 */
public final class PersonAuthBean {

    private final PersonAuthStatus personAuthStatus;

    /**
     * 是否允许人像认证
     */
    private final boolean enableFaceAuth;

    public PersonAuthBean(PersonAuthStatus personAuthStatus, boolean enableFaceAuth) {
        this.personAuthStatus = personAuthStatus;
        this.enableFaceAuth = enableFaceAuth;
    }

    public PersonAuthStatus getPersonAuthStatus() {
        return personAuthStatus;
    }

    public boolean isEnableFaceAuth() {
        return enableFaceAuth;
    }

    /**
     * Server's personAuthStatus, with the label shown on the security settings page.
     */
    public enum PersonAuthStatus {
        PROCESS("认证中"),
        SUCCESS("已认证"),
        FAIL("未认证"),
        UNKNOWN("未认证");

        private final String label;

        PersonAuthStatus(String label) {
            this.label = label;
        }

        /**
         * A null or unknown name logs a warning and returns UNKNOWN.
         */
        public static PersonAuthStatus toEnum(String name) {
            try {
                return PersonAuthStatus.valueOf(name);
            } catch (Throwable e) {
                PLogUtil.w(String.format("Cannot be convert '%s' to %s enum",
                        name,
                        "PersonAuthStatus"));
            }

            return UNKNOWN;
        }

        public String getLabel() {
            return label;
        }
    }
}
