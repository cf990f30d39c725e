/*
 * Declares an Activity delegate through which a page drives a chain of business steps without
 * holding the chain controller itself. Each bind method registers the callback that the matching
 * action or query method later invokes, so binding has to happen before the page triggers
 * anything. The push and remove methods return the delegate so several calls can be chained in one
 * expression.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Consumer2;
import com.fenretix.utils.function.Supplier;

import java.util.Collection;

/**
 * Actions on this delegate carry no logic of their own; they run whatever was registered through
 * the matching bind method.
 */
public interface WbxControllerActivityDelegate {

    /**
     * 绑定销毁业务控制器的实现
     */
    void bindDisposeBusinessController(Blocker onDisposeBusinessControllerListener);

    /**
     * 绑定是否存在下一链路的判断
     */
    void bindHasNextBusiness(Supplier<Boolean> onHasNextBusinessListener);

    /**
     * 绑定是否存在上一链路的判断
     */
    void bindHasPrevBusiness(Supplier<Boolean> onHasPrevBusinessListener);

    /**
     * 绑定下一链路逻辑实现
     */
    void bindNextBusiness(Blocker onNextBusinessListener);

    /**
     * 绑定链路返回功能
     */
    void bindPrevBusiness(Consumer<Boolean> onPrevBusinessListener);

    /**
     * 绑定推送业务逻辑的实现
     */
    void bindPushBusiness(Consumer2<Collection<EvokeCode>, EvokeBO, EvokeCode> onPushBusinessListener);

    /**
     * 绑定去除指定业务控制器的实现
     */
    void bindRemoveBusiness(Consumer<EvokeCode> onRemoveBusinessListener);


    /**
     * 绑定销毁左侧链路的实现
     */
    void bindRemoveLeftLinkedQueueWithBusiness(Consumer<EvokeCode> onRemoveLeftLinkedQueueWithBusinessListener);

    /**
     * 销毁业务控制器
     */
    public void disposeBusinessController();

    /**
     * 是否存在下一链路
     */
    public boolean hasNextBusiness();

    /**
     * 是否存在上一链路
     */
    public boolean hasPrevBusiness();

    /**
     * 下一链路
     */
    public void nextBusiness();

    /**
     * Steps back in the chain; the implementation treats this as prevBusiness(true).
     */
    public void prevBusiness();

    /**
     * isResetPrev is passed unchanged to the callback bound through bindPrevBusiness, which
     * decides what resetting means.
     */
    public void prevBusiness(boolean isResetPrev);

    /**
     * 推送业务，以当前 EvokeCode 作为关联任务
     */
    public WbxControllerActivityDelegate pushBusiness(EvokeCode startPoint, EvokeBO biz);

    /**
     * 推送业务，根据指定关联任务加载逻辑
     */
    public WbxControllerActivityDelegate pushBusiness(EvokeCode startPoint, EvokeBO biz, EvokeCode relationEvokeKey);

    /**
     * 推送业务，以当前 EvokeCode 作为关联任务
     */
    public WbxControllerActivityDelegate pushBusiness(Collection<EvokeCode> evokeKeys, EvokeBO biz);

    /**
     * 推送业务，根据指定关联任务加载逻辑
     */
    public WbxControllerActivityDelegate pushBusiness(Collection<EvokeCode> evokeKeys, EvokeBO biz, EvokeCode relationEvokeKey);

    /**
     * 去销毁指定控制器持有的任务链
     */
    public WbxControllerActivityDelegate removeBusiness(EvokeCode evokeKey);

    /**
     * 去除左侧所有平行链路，保留当前链路及与之相关联的下一个节点
     */
    public WbxControllerActivityDelegate removeLeftLinkedQueueWithBusiness(EvokeCode evokeKey);
}
