/*
 * Presenter contract for fetching user info and for telling whether it was already fetched.
 */
package com.fenretix.sdk.wepay.features.user;

public interface UserInfoPresenterApi {

    boolean isAlreadyFetchUserInfo();

    void onHttpFetchUserInfo();
}
