/*
 * Host-supplied permission hint texts for each permission group: one after a denial, and one after
 * a denial with never-ask-again.
 */
package com.fenretix.sdk.wepay.interfaces;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.utils.annotation.Description;

@Description("自定义权限申请提示内容")
public interface CustomPermission {

    @Description("权限被拒绝时的提示")
    CharSequence getDeniedHint(PermissionGroup permissionGroup);

    @Description("权限被拒绝且不再询问时的提示")
    CharSequence getNeverHint(PermissionGroup permissionGroup);
}
