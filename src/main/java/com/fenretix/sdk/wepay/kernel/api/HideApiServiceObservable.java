/*
 * Turns evoke calls into java.util.Observable notifications carrying a Pair of the EvokeCode and
 * an EvokeBO. The constructor registers the BusinessObserver singleton, so every instance notifies
 * it on each evoke.
 */
package com.fenretix.sdk.wepay.kernel.api;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.kernel.biz.BusinessObserver;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;

import java.util.Observable;

class HideApiServiceObservable
        extends Observable
        implements HideApiService {
    public HideApiServiceObservable() {
        super();
        addObserver(BusinessObserver.getInstance());
    }

    @Override
    public void evoke(EvokeCode evokeCode, EvokeBO evokeBO) {
        // setChanged is required before notifyObservers, which otherwise notifies no one.
        setChanged();
        notifyObservers(new Pair<>(evokeCode, evokeBO));
    }

    @Override
    public void evoke(@NonNull String walletDomain, @NonNull String walletPubKeyBase64, @NonNull String bizInfo,
                      @NonNull EvokeCode evokeCode, @NonNull String cerUserId) {
        // Wraps the domain and public key into a WalletPairBO; a null or empty cerUserId is
        // replaced by a generated unique id.
        final EvokeBO evokeBO = new EvokeBO(new WalletPairBO(walletDomain, walletPubKeyBase64), bizInfo, TextUtils.isEmpty(cerUserId) ? CommonUtils.generateUniqueId() : cerUserId);
        setChanged();
        notifyObservers(new Pair<>(evokeCode, evokeBO));
    }
}
