/*
 * Holds a token, a pay password, an auth type and a face photo as immutable strings, and copies
 * itself through CopyUtils. The @CopyUniqueConstructor constructor forwards to the five-argument
 * one with true as the encrypted flag for EncryptionBO. Every copy path ends in copy(Map), which
 * calls CopyUtils.copy(this, prop). If that call throws, copy(Map) prints the stack trace and
 * returns null. copy() passes an empty map, and copy(origin) passes CopyUtils.toProps(origin).
 */
package com.fenretix.sdk.wepay.domain.bo;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.Collections;
import java.util.Map;

public class ValidatePasswordBO extends EncryptionBO implements Copy<ValidatePasswordBO> {
    @CopyField(0)
    private final String token;
    @CopyField(1)
    private final String payPassWord;
    @CopyField(2)
    private final String authType;
    @CopyField(3)
    private final String facePhoto;

    @CopyUniqueConstructor
    public ValidatePasswordBO(@CopyField(0) String token,
                              @CopyField(1) String payPassWord,
                              @CopyField(2) String authType,
                              @CopyField(3) String facePhoto) {
        this(true, token, payPassWord, authType, facePhoto);
    }

    public ValidatePasswordBO(boolean encrypted,
                              String token,
                              String payPassWord,
                              String authType,
                              String facePhoto) {
        super(encrypted);
        this.token = token;
        this.payPassWord = payPassWord;
        this.authType = authType;
        this.facePhoto = facePhoto;
    }

    @Override
    public ValidatePasswordBO copy(ValidatePasswordBO origin) {
        try {
            return copy(CopyUtils.toProps(origin));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ValidatePasswordBO copy(Map<String, ?> prop) {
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
    public ValidatePasswordBO copy() {
        return copy(Collections.emptyMap());
    }
}
