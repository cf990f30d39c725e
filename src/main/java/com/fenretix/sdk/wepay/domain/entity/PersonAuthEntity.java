/*
 * Holds a person-auth status text and a face-auth flag and maps them to a PersonAuthBean. The
 * status is converted through PersonAuthBean.PersonAuthStatus.toEnum, and the flag is passed
 * unchanged.
 */
package com.fenretix.sdk.wepay.domain.entity;

import com.fenretix.sdk.wepay.domain.bean.PersonAuthBean;

import java.io.Serializable;

public final class PersonAuthEntity implements Serializable {
    private final String personAuthStatus;
    private final boolean enableFaceAuth;

    public PersonAuthEntity(String personAuthStatus, boolean enableFaceAuth) {
        this.personAuthStatus = personAuthStatus;
        this.enableFaceAuth = enableFaceAuth;
    }

    public PersonAuthBean toBean() {
        return new PersonAuthBean(
                PersonAuthBean.PersonAuthStatus.toEnum(personAuthStatus),
                enableFaceAuth
        );
    }
}
