/*
 * Wraps a single wallet id string with an encrypted flag for EncryptionBO, and copies itself
 * through CopyUtils. The one-argument constructor sets the flag to true. copy(origin) turns origin
 * into a property map with CopyUtils.toProps and passes it to copy(Map), while copy() passes an
 * empty map. Either way, a thrown exception is printed and null comes back.
 */
package com.fenretix.sdk.wepay.domain.bo;

import com.fenretix.utils.clone.Copy;
import com.fenretix.utils.clone.CopyField;
import com.fenretix.utils.clone.CopyUniqueConstructor;
import com.fenretix.utils.clone.CopyUtils;

import java.util.Collections;
import java.util.Map;

public class SingleWalletIdBO extends EncryptionBO implements Copy<SingleWalletIdBO> {
    @CopyField(0)
    private final String walletId;

    @CopyUniqueConstructor
    public SingleWalletIdBO(@CopyField(0) String walletId) {
        this(true, walletId);
    }

    public SingleWalletIdBO(boolean encrypted,
                            String walletId) {
        super(encrypted);
        this.walletId = walletId;
    }

    @Override
    public SingleWalletIdBO copy(SingleWalletIdBO origin) {
        try {
            return copy(CopyUtils.toProps(origin));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public SingleWalletIdBO copy(Map<String, ?> prop) {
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
    public SingleWalletIdBO copy() {
        return copy(Collections.emptyMap());
    }
}
