/*
 * View contract of the user info page, which is refreshed with a fetched user info result.
 */
package com.fenretix.sdk.wepay.features.user;

import com.fenretix.sdk.wepay.domain.bean.UserInfoResultBean;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegateViewApi;

public interface UserInfoApi extends AbstractWbxMixinDelegateViewApi {

    void onRefreshUserInfo(UserInfoResultBean bean);
}
