/*
 * Holds one evoke's BusinessNode entries in a BusinessBinaryTree, together with a Handler and the
 * originating EvokeCode and EvokeBO. Callers step forward or back through the nodes, push further
 * codes toward a destination code, and remove, skip or re-evoke single nodes or the left branch.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.os.Handler;

import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;

import java.util.Collection;

/**
 * Walks the chain of business nodes of one evoke.
 */
public interface BusinessController {

    void dispose();

    BusinessBinaryTree.NextPrevIterator<BusinessNode> getBusinessIterator();

    Handler getHandler();

    EvokeBO getOriginEvoke();

    EvokeCode getOriginEvokeCode();

    boolean hasNextBusiness();

    boolean hasPrevBusiness();

    void nextBusiness();

    void prevBusiness(boolean refresh);

    void push(Collection<EvokeCode> evokeCodes, EvokeBO evokeBO, EvokeCode destBusinessCode);

    void removeBusiness(EvokeCode businessCode);

    void removeLeftBranchBusiness(EvokeCode destBusinessCode);

    void setSkipNode(EvokeCode destBusinessCode);

    void updateBranchEvoke(EvokeCode evokeCode, EvokeBO evokeBO);

    void updateCheckoutCounterEvoke(EvokeBO evokeBO);
}
