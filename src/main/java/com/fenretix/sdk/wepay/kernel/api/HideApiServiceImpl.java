/*
 * Implements HideApiService by forwarding both evoke overloads unchanged to a private
 * HideApiServiceObservable, which turns them into notifications for BusinessObserver.
 */
package com.fenretix.sdk.wepay.kernel.api;

import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;

final class HideApiServiceImpl implements HideApiService {
    /**
     * Constructing this field registers BusinessObserver with it, so each evoke here reaches that
     * observer.
     */
    private final HideApiServiceObservable mOrigin = new HideApiServiceObservable();

    public HideApiServiceImpl() {}

    @Override
    public void evoke(EvokeCode evokeCode, EvokeBO evokeBO) {
        mOrigin.evoke(evokeCode, evokeBO);
    }

    @Override
    public void evoke(@NonNull String walletDomain, @NonNull String walletPubKeyBase64, @NonNull String bizInfo,
                      @NonNull EvokeCode evokeCode, @NonNull String cerUserId) {
        mOrigin.evoke(walletDomain, walletPubKeyBase64, bizInfo, evokeCode, cerUserId);
    }
}
