package com.fenretix.permissions;

/**
 * 应用权限组转换接口
 * */
public interface IPermissionGroup {

    /**
     * 基于权限组标定的权限组枚举转换为{@code PermissionGroup}
     * */
    PermissionGroup toPermissionGroup(final String eInner);

    /**
     * 基于权限组枚举转为基础权限组数组
     *
     * @param eInner 权限组枚举
     * */
    String[] toPermissions(PermissionGroup eInner);
}
