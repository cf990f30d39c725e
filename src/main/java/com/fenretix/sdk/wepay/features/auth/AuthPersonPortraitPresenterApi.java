/*
 * Presenter contract that takes a portrait image path and sends the person-auth request.
 */
package com.fenretix.sdk.wepay.features.auth;

public interface AuthPersonPortraitPresenterApi {

    void onHttpAuthPerson();

    void setPortraitImageFile(String path);
}
