/*
 * Holds a token, a face photo and a suffix as immutable strings, and copies itself through
 * CopyUtils. The annotated three-argument constructor fixes the encrypted flag given to
 * EncryptionBO at true, while the four-argument one lets the caller choose it. copy() and
 * copy(origin) both route into copy(Map), which prints the stack trace and returns null when
 * CopyUtils throws.
 */
package com.fenretix.sdk.wepay.domain.bo;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.Collections;
import java.util.Map;

public class SilenceRescindSubmitBO extends EncryptionBO implements Copy<SilenceRescindSubmitBO> {
    @CopyField(0)
    private final String token;
    @CopyField(1)
    private final String facePhoto;
    @CopyField(2)
    private final String suffix;

    @CopyUniqueConstructor
    public SilenceRescindSubmitBO(@CopyField(0) String token,
                                  @CopyField(1) String facePhoto,
                                  @CopyField(2) String suffix) {
        this(true, token, facePhoto, suffix);
    }

    public SilenceRescindSubmitBO(boolean encrypted,
                                  String token,
                                  String facePhoto,
                                  String suffix) {
        super(encrypted);
        this.token = token;
        this.facePhoto = facePhoto;
        this.suffix = suffix;
    }


    @Override
    public SilenceRescindSubmitBO copy(SilenceRescindSubmitBO origin) {
        try {
            return copy(CopyUtils.toProps(origin));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public SilenceRescindSubmitBO copy(Map<String, ?> prop) {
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
    public SilenceRescindSubmitBO copy() {
        return copy(Collections.emptyMap());
    }
}
