package com.fenretix.sdk.wepay.kernel.biz;

import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;

/**
 * One business of a chain: its code, the data it runs with and whether the server asked for it as
 * an auth item.
 */
public class BusinessNode extends BusinessBinaryTree.Node {

    private final EvokeCode evokeCode;
    private EvokeBO evoke;
    private final boolean authItem;
    /**
     * Set for nodes built as links of a chain behind the root; nothing reads it yet.
     */
    private final boolean chained;
    private boolean skipNode;

    public BusinessNode(EvokeCode evokeCode, EvokeBO evoke) {
        this(evokeCode, evoke, false, false);
    }

    public BusinessNode(EvokeCode evokeCode, EvokeBO evoke, boolean authItem, boolean chained) {
        this.evokeCode = evokeCode;
        this.evoke = evoke;
        this.authItem = authItem;
        this.chained = chained;
    }

    public EvokeCode getEvokeCode() {
        return evokeCode;
    }

    public EvokeBO getEvoke() {
        return evoke;
    }

    public void setEvoke(EvokeBO evoke) {
        this.evoke = evoke;
    }

    public boolean isAuthItem() {
        return authItem;
    }

    public boolean isSkipNode() {
        return skipNode;
    }

    public void setSkipNode(boolean skipNode) {
        this.skipNode = skipNode;
    }

    /**
     * A new instance of the service registered for this node's code.
     */
    public RegisterService getBizService() {
        try {
            java.lang.reflect.Constructor<? extends RegisterBaseService> constructor =
                    evokeCode.getServiceClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No business service for " + evokeCode, e);
        }
    }
}
