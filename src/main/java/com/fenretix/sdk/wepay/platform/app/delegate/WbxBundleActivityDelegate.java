package com.fenretix.sdk.wepay.platform.app.delegate;

import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Consumer1;

/**
 * Per-activity holder of the EvokeBO and its codes, read from intent extras under the same keys
 * the implementation saves.
 */
public interface WbxBundleActivityDelegate {

    /**
     * 允许空的 Evoke
     */
    void allowNullEvoke();

    /**
     * 绑定分支 Evoke 更新的监听
     */
    void bindUpdateBranchEvoke(Consumer1<EvokeCode, EvokeBO> updateEvokeListener);

    /**
     * 更新收银台的 Evoke
     */
    void bindUpdateCheckoutCounterEvoke(Consumer<EvokeBO> consumer);

    /**
     * 更新 Evoke 第一层数据
     */
    void bindUpdateRootEvoke(Consumer<EvokeBO> updateRootEvokeListener);

    EvokeBO getEvoke();

    EvokeCode getEvokeCode();

    /**
     * Read from the separate "ORIGIN_EVOKE_CODE" extra, so it can differ from getEvokeCode().
     */
    EvokeCode getOriginEvokeCode();

    /**
     * Comes from the "HAS_AUTH_ITEM" extra, and is false when that extra is absent.
     */
    boolean isAuthItem();

    /**
     * 同步 Activity 的 Evoke 更新收银台任务链的 Evoke
     */
    void updateCheckoutCounterEvoke(EvokeBO evokeBO);

    /**
     * 更新当前 Activity 的 Evoke 并通知分支监听
     */
    void updateEvoke(EvokeBO evoke);

    /**
     * 同步 Activity 的 Evoke 更新根结点的 EvokeBO
     */
    void updateRootEvoke(EvokeBO evokeBO);
}
