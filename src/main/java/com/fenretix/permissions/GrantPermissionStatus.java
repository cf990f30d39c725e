package com.fenretix.permissions;

/**
 * 权限申请结果状态
 */
public enum GrantPermissionStatus {

    /**
     * 已授权，可继续后续流程
     */
    GRANT
}
