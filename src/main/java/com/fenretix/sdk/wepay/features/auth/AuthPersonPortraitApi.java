/*
 * The view contract the presenter calls back into: show the photo, set the hint, finish
 * successfully, or flip the switcher back.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.graphics.Bitmap;

import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;
import com.fenretix.sdk.wepay.platform.mvp.annotations.ViewAPI;

@ViewAPI
public interface AuthPersonPortraitApi extends AbstractWbxMixinDelegateViewApi {
    void setPhotoImage(Bitmap bitmap);

    void setStateHint(String hint);

    void onSuccessAuthWithCallback();

    void postShowPrevious();
}
