/*
 * Drives a sequence of business steps held in a BusinessBinaryTree, moving forwards and backwards
 * through them with the tree's bidirectional iterator. Each step's service is registered with this
 * controller and then asked to handle its business, and nodes flagged as skip are passed over in
 * either direction. Every public operation is funnelled through handlerPost, so tree changes and
 * iterator moves happen on the thread of the looper that created the controller. After a
 * structural change, the cursor is replaced with a fresh iterator over the new tree.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.os.Handler;
import android.os.Looper;

import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.utils.extentions.ListX;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class BusinessControllerImpl implements BusinessController {

    private final BusinessBinaryTree<BusinessNode> binaryTree;
    private BusinessBinaryTree.NextPrevIterator<BusinessNode> businessItr;
    /**
     * Bound to the looper of the constructing thread, which makes that thread the single place
     * where the tree and cursor change.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    public BusinessControllerImpl(BusinessBinaryTree<BusinessNode> binaryTree) {
        this.binaryTree = binaryTree;
        // Starts the flow immediately by running the first in-order business that is not skipped.
        businessItr = binaryTree.iterator();
        //默认先走一笔
        nextBusiness();
    }

    public BusinessControllerImpl(Collection<BusinessNode> others) {
        binaryTree = new BusinessBinaryTree<>(others);
        businessItr = binaryTree.iterator();
        //默认先走一笔
        nextBusiness();
    }

    private void handlerPost(Runnable runnable) {
        if (handler == null || runnable == null) return;
        // Runs inline when already on the handler's thread, so calls made from that thread
        // complete synchronously; calls from other threads are posted instead.
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /*需要把注册在内存的Activity注销掉*/
    @Override
    public void dispose() {
        handlerPost(() -> {
            // Finishes every activity class listed by every node's code before clearing the tree;
            // setting the cursor to null makes both hasNext and hasPrev return false afterwards.
            Iterator<BusinessNode> itr = binaryTree.iterator();
            ArrayList<Class> classes = new ArrayList<>();
            while (itr.hasNext()) {
                classes.addAll(Arrays.asList(itr.next().getEvokeCode().getClasses()));
            }
            WbxContext.getInstance().finishActivity(classes.toArray(new Class[]{}));
            binaryTree.removeAll();
            businessItr = null;
        });
    }

    @Override
    public BusinessBinaryTree.NextPrevIterator<BusinessNode> getBusinessIterator() {
        // Returns a new iterator, independent of the cursor this controller advances.
        return binaryTree.iterator();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public EvokeBO getOriginEvoke() {
        // Reads the root, so the tree must be non-empty; after dispose() the root is null.
        return binaryTree.getWithRoot().getEvoke();
    }

    /*获取原始的Evoke编码*/
    @Override
    public EvokeCode getOriginEvokeCode() {
        return binaryTree.getWithRoot().getEvokeCode();
    }

    @Override
    public boolean hasNextBusiness() {
        return businessItr == null ? false : businessItr.hasNext();
    }

    @Override
    public boolean hasPrevBusiness() {
        return businessItr == null ? false : businessItr.hasPrev();
    }


    @Override
    public void nextBusiness() {
        handlerPost(() -> {
            if (!hasNextBusiness()) return;
            BusinessNode businessNode = businessItr.next();
            //执行跳过节点操作
            if (businessNode.isSkipNode()) {
                nextBusiness();
                return;
            }
            businessNode.getBizService().register(this, businessNode).handleBusiness();
        });
    }

    @Override
    public void prevBusiness(boolean refresh) {
        handlerPost(() -> {
            if (!hasPrevBusiness()) return;
            /*如果存在前一笔，则向前走一笔*/
            BusinessNode prevBusiness = businessItr.prev();
            //执行跳过节点操作
            if (prevBusiness.isSkipNode()) {
                prevBusiness(refresh);
                return;
            }
            // Without refresh the cursor moves back silently and the step is not re-run.
            if (refresh) {
                prevBusiness.getBizService().register(this, prevBusiness).handleBusiness();
            }
        });
    }

    /*将新的业务，推送到前面的业务*/
    @Override
    public void push(Collection<EvokeCode> evokeCodes, EvokeBO evokeBO, EvokeCode destBusinessCode) {
        handlerPost(() -> {
            List<BusinessNode> others = ListX.map(evokeCodes, evokeCode -> new BusinessNode(evokeCode, evokeBO));
            if (destBusinessCode != null) {
                // New nodes hang as the left branch of the destination (a right-linked chain), so
                // in-order they run just before it; with root A → B, pushing [X, Y] onto B gives
                // the order A, X, Y, B.
                binaryTree.push(others, false, node -> node.getEvokeCode() == destBusinessCode);
            } else {
                binaryTree.push(others, false, null);
            }
            // The new iterator starts again at cursor -1, so the next nextBusiness() begins from
            // the first in-order node.
            businessItr = binaryTree.iterator();
        });
    }

    @Override
    public void removeBusiness(EvokeCode businessCode) {
        handlerPost(() -> {
            // Nodes are matched by reference equality on their code; the matched node's whole
            // subtree is removed with it.
            binaryTree.remove(node -> node.getEvokeCode() == businessCode);
            businessItr = binaryTree.iterator();

        });
    }

    @Override
    public void removeLeftBranchBusiness(EvokeCode destBusinessCode) {
        handlerPost(() -> {
            // The branch list is read before the branch is cut, since afterwards it can no longer
            // be found; a node on the root's right chain gives an empty list, so nothing is
            // removed and no activity is finished.
            LinkedList<BusinessNode> leftBranch = binaryTree.getLeftBranchList(node -> node.getEvokeCode() == destBusinessCode);
            if (leftBranch == null) return;
            binaryTree.removeLeftBranch(node -> node.getEvokeCode() == destBusinessCode);
            businessItr = binaryTree.iterator();
            ArrayList<Class> classes = new ArrayList<>();
            for (BusinessNode businessNode : leftBranch) {
                classes.addAll(Arrays.asList(businessNode.getEvokeCode().getClasses()));
            }
            WbxContext.getInstance().finishActivity(classes.toArray(new Class[]{}));
        });
    }

    @Override
    public void setSkipNode(EvokeCode destBusinessCode) {
        handlerPost(() -> {
            // Only the first pre-order match is flagged, and the cursor is left where it is.
            BusinessNode businessNode = binaryTree.get(node -> node.getEvokeCode() == destBusinessCode);
            if (businessNode != null) {
                businessNode.setSkipNode(true);
            }
        });
    }

    /*更新指定业务的分支信息*/
    @Override
    public void updateBranchEvoke(EvokeCode evokeCode, EvokeBO evokeBO) {
        handlerPost(() -> {
            // Gives the same EvokeBO to the branch root and every node on its right chain.
            LinkedList<BusinessNode> branchList = binaryTree.getBranchList(node -> node.getEvokeCode() == evokeCode);
            if (branchList == null) return;
            for (BusinessNode businessNode : branchList) {
                businessNode.setEvoke(evokeBO);
            }
        });
    }

    @Override
    public void updateCheckoutCounterEvoke(EvokeBO evokeBO) {
        //查找收银台业务节点，存在则更新其Evoke信息
        handlerPost(() -> {
            // Updates only the first pre-order node whose code is a cash-counter business.
            BusinessNode businessNode = binaryTree.get(node -> node.getEvokeCode().isCashCounterBiz());
            if (businessNode != null) {
                businessNode.setEvoke(evokeBO);
            }
        });
    }
}
