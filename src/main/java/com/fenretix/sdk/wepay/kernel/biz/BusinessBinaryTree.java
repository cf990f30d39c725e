/*
 * Keeps an ordered binary tree of business nodes in which every node carries its own parent, left
 * and right links, and turns that tree into a flat sequence by in-order traversal. Lookups walk
 * the tree pre-order with a caller-supplied predicate, and the mutators relink nodes through the
 * static Node accessors. Every structural change bumps modCount, which queue() and the NextPrevItr
 * iterator compare against a snapshot to detect changes. A "branch" is a node that is a left child
 * (or the root), together with the chain of right children hanging from it.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.fenretix.utils.function.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * E must extend Node because all tree links are stored inside the elements themselves, so one
 * element can sit in only one position of one tree at a time.
 */
public class BusinessBinaryTree<E extends BusinessBinaryTree.Node> implements Iterable<E> {
    /**
     * Null means the tree is empty; size() and height() then return 0, and peek(), get() and
     * getWithRoot() return null.
     */
    private transient volatile Node rootNode;
    //不能被序列化
    public transient int modCount = 0;

    /**
     * The given root is used as is, so any links it already carries become part of this tree.
     */
    public BusinessBinaryTree(E rootNode) {
        this.rootNode = rootNode;
    }

    public BusinessBinaryTree(Collection<E> nodes) {
        this(new LinkedList<>(nodes));
    }

    /**
     * Consumes the given list and stops at its first null element; with [A, B, C], A becomes the
     * root, B the right child of A and C the right child of B, so in-order iteration yields A, B,
     * C.
     */
    public BusinessBinaryTree(LinkedList<E> nodes) {
        E parent = null;
        while (nodes.peekFirst() != null) {
            E node = nodes.pollFirst();
            if (rootNode == null) {
                rootNode = node;
                modCount++;
            } else {
                offer(parent, node, true);
            }
            parent = node;
        }
    }

    /**
     * Pre-order search (node, then left subtree, then right subtree) returning the first match; a
     * null predicate always yields null.
     */
    private E get(E node, Function<E, Boolean> findNode) {
        if (node == null) {
            return null;
        }
        if (findNode == null) {
            return null;
        }
        if (findNode.apply(node)) {
            return node;
        }
        E find = get((E) Node.getLeftChildOf(node), findNode);
        if (find != null) {
            return find;
        }

        find = get((E) Node.getRightChildOf(node), findNode);
        if (find != null) {
            return find;
        }
        return null;
    }

    /*获取高度*/
    private int height(E node) {
        // An empty subtree has height 0 and a leaf has height 1; for the chain A→B→C built by the
        // list constructor, height() is 3.
        if (node != null)
            return Math.max(height((E) Node.getLeftChildOf(node)), height((E) Node.getRightChildOf(node))) + 1;
        return 0;

    }

    /*中序遍历，每个节点都插入到列表头部*/
    private void middleOrder(Node node, LinkedList<E> list) {
        if (node == null) {
            return;
        }

        middleOrder((E) Node.getLeftChildOf(node), list);
        // Pushing to the head reverses the in-order sequence: for root B with left A and right C,
        // the list ends up as [C, B, A].
        list.push((E) node);
        middleOrder((E) Node.getRightChildOf(node), list);
    }

    /**
     * Overwrites the child link on the chosen side without reattaching whatever child was there
     * before; returns false only when the target node is null.
     */
    private synchronized boolean offer(Node node, Node newNode, boolean rightSide) {
        if (node == null) {
            return false;
        }

        if (rightSide) {
            Node.setRightChildOf(node, newNode);
        } else {
            Node.setLeftChildOf(node, newNode);
        }
        Node.setParentOf(newNode, node);
        modCount++;
        return true;
    }

    private int size(Node node) {
        // Counts every node reachable from node, including node itself.
        return node != null ? size(Node.getLeftChildOf(node)) + 1 + size(Node.getRightChildOf(node)) : 0;
    }

    public E get(Function<E, Boolean> findNode) {
        return get((E) rootNode, findNode);
    }

    /*获取所在分支：分支根节点及其右子节点链*/
    public LinkedList<E> getBranchList(@NonNull Function<E, Boolean> findNode) {
        // Climbs while the current node is a right child, stopping at the root or at a left child;
        // that stopping node is the branch root.
        E node = get(findNode);
        if (node == null) {
            return null;
        }
        /*向父节点方向溯源*/
        E parent_;
        while ((parent_ = (E) Node.getParentOf(node)) != null && Node.getLeftChildOf(parent_) != node) {
            node = parent_;
        }
        LinkedList<E> list = new LinkedList<>(Collections.singletonList(node));
        while ((node = (E) Node.getRightChildOf(node)) != null) {
            // Each right child goes to the head of the list, so for branch root A with right chain
            // B, C the result is [C, B, A].
            list.push(node);
        }
        return list;
    }

    /*获取所在左分支，不在左分支上则返回空列表*/
    public LinkedList<E> getLeftBranchList(@NonNull Function<E, Boolean> findNode) {
        // Same climb as getBranchList, but when the climb reaches the root (the node lies on the
        // root's right chain) the result is an empty list; no match still gives null.
        E node = get(findNode);
        if (node == null) {
            return null;
        }
        /*向父节点方向溯源*/
        E parent_;
        while ((parent_ = (E) Node.getParentOf(node)) != null && Node.getLeftChildOf(parent_) != node) {
            node = parent_;
        }
        if (parent_ != null) {
            LinkedList<E> list = new LinkedList<>(Collections.singletonList(node));
            while ((node = (E) Node.getRightChildOf(node)) != null) {
                list.push(node);
            }
            return list;
        }
        return new LinkedList<>();
    }

    public E getWithRoot() {
        return (E) rootNode;
    }

    public int height() {
        return height((E) rootNode);
    }

    /**
     * With an occupied slot, the new node takes the slot and the old child becomes the new node's
     * child on the same side; for example, inserting X to the right of A whose right child is B
     * gives A→X→B.
     */
    public synchronized boolean insert(boolean toRightSide, Node newNode, @NonNull Function<E, Boolean> findNode) {
        E node = get(findNode);
        if (node == null) {
            return false;
        }
        if (toRightSide) {
            //右子节点为null，则将新节点设置为右子节点
            if (Node.getRightChildOf(node) == null) {
                Node.setRightChildOf(node, newNode);
                Node.setParentOf(newNode, node);
                modCount++;
                return true;
            } else {
                //原右子节点成为新节点的右子节点
                Node rightNode = Node.getRightChildOf(node);
                Node.setParentOf(rightNode, newNode);
                Node.setRightChildOf(newNode, rightNode);
                Node.setRightChildOf(node, newNode);
                Node.setParentOf(newNode, node);
            }
        } else {
            if (Node.getLeftChildOf(node) == null) {
                Node.setLeftChildOf(node, newNode);
                Node.setParentOf(newNode, node);
                modCount++;
                return true;
            } else {
                //原左节点成为新节点的子节点
                Node leftNode = Node.getLeftChildOf(node);
                Node.setParentOf(leftNode, newNode);
                Node.setLeftChildOf(newNode, leftNode);
                Node.setLeftChildOf(node, newNode);
                Node.setParentOf(newNode, node);
            }
        }
        modCount++;
        return true;
    }

    /**
     * The new node takes over the old root's left and right children and becomes the root; into an
     * empty tree it simply becomes the root.
     */
    public synchronized boolean insertToRoot(Node newNode) {
        if (rootNode == null) {
            rootNode = newNode;
            modCount++;
            return true;
        }
        Node.setLeftChildOf(newNode, Node.getLeftChildOf(rootNode));
        Node.setRightChildOf(newNode, Node.getRightChildOf(rootNode));
        if (Node.getLeftChildOf(newNode) != null) Node.setParentOf(Node.getLeftChildOf(newNode), newNode);
        if (Node.getRightChildOf(newNode) != null) Node.setParentOf(Node.getRightChildOf(newNode), newNode);
        Node.setParentOf(rootNode, newNode);
        rootNode = newNode;
        modCount++;
        return true;
    }

    /**
     * True when climbing through right-child links ends at a left child, false when it ends at the
     * root.
     */
    public boolean isLeftBranch(Node node) {
        if (node == null) return false;
        /*向父节点方向溯源*/
        Node parent_;
        while ((parent_ = Node.getParentOf(node)) != null && Node.getLeftChildOf(parent_) != node) {
            node = parent_;
        }
        return parent_ != null;
    }

    /**
     * Only checks the node itself, unlike isLeftBranch which climbs.
     */
    public boolean isLeftBranchRoot(Node node) {
        if (node == null) return false;
        Node parent = Node.getParentOf(node);
        if (parent == null) return false;
        return Node.getLeftChildOf(parent) == node;
    }

    /**
     * Returns the last node in in-order (the head of the reversed queue), or null for an empty
     * tree.
     */
    public E peek() {
        LinkedList<E> nodes = queue((E) rootNode);
        return nodes.peek();
    }

    /**
     * Detaching the node from its parent also detaches any subtree still linked below it.
     */
    public synchronized E poll() {
        E node = peek();
        if (node == null) {
            return null;
        }
        Node parent = node.getParent();
        //根节点没有父节点
        if (parent == null) {
            rootNode = null;
        } else if (Node.getLeftChildOf(parent) == node) {
            Node.setLeftChildOf(parent, null);
        } else {
            Node.setRightChildOf(parent, null);
        }
        modCount++;
        return node;
    }

    /**
     * @param rightSide true, 作为目标节点的右节点
     */
    public synchronized boolean push(Node newNode, boolean rightSide) {
        // Attaches newNode to the last in-order node; offer replaces whatever child was on that
        // side.
        E dest = peek();
        return offer(dest, newNode, rightSide);
    }

    /**
     * @param rightSide true, 作为目标节点的右节点
     */
    public synchronized boolean push(Collection<E> others, boolean rightSide, Function<E, Boolean> findDest) {
        LinkedList<E> queue = new LinkedList<>(others);
        return push(queue, rightSide, findDest);
    }

    /**
     * @param rightSide true, 作为目标节点的右节点
     */
    public synchronized boolean push(LinkedList<E> others, boolean rightSide, Function<E, Boolean> findDest) {
        // When findDest is null or matches nothing, get returns null and the last in-order node is
        // used instead.
        E dest = get(findDest);
        if (dest == null) {
            dest = peek();
        }
        // Drains the list: the first node goes on the requested side of dest and every later node
        // becomes the right child of the previous one; if the tree is empty the first node becomes
        // the root.
        while (others.peekFirst() != null) {
            E node = others.pollFirst();
            if (dest == null) {
                rootNode = node;
                modCount++;
            } else {
                offer(dest, node, rightSide);
            }
            rightSide = true;
            dest = node;
        }
        return true;
    }

    public LinkedList<E> queue(Node node) {
        // Snapshot of modCount taken so that a change made during the traversal raises
        // ConcurrentModificationException instead of returning a mixed list.
        int recordedModCount = modCount;
        LinkedList<E> list = new LinkedList<>();
        middleOrder(node, list);
        if (modCount != recordedModCount) {
            throw new ConcurrentModificationException();
        } else {
            return list;
        }
    }

    /**
     * Unlinks the first pre-order match from its parent; its subtree goes with it, and the node
     * keeps its own parent link.
     */
    public synchronized E remove(@NonNull Function<E, Boolean> findNode) {
        E node = get(findNode);
        if (node == null) {
            return null;
        }
        Node parent = Node.getParentOf(node);
        //根节点没有父节点
        if (parent == null) {
            rootNode = null;
        } else if (Node.getLeftChildOf(parent) == node) {
            Node.setLeftChildOf(parent, null);
        } else {
            Node.setRightChildOf(parent, null);
        }
        modCount++;
        return node;
    }

    /**
     * Clears only the root's links and the root reference; modCount is bumped even when the tree
     * was already empty.
     */
    public synchronized void removeAll() {
        if (rootNode != null) {
            Node.setParentOf(rootNode, null);
            Node.setLeftChildOf(rootNode, null);
            Node.setRightChildOf(rootNode, null);
            rootNode = null;
        }
        modCount++;
    }

    public synchronized E removeLeftBranch(@NonNull Function<E, Boolean> findNode) {
        E node = get(findNode);
        if (node == null) {
            return null;
        }
        /*先获取分支根节点*/
        E parent_, leftChild;
        // Same climb as getLeftBranchList; when it stops at a left child, that child and
        // everything under it is cut from the parent and returned.
        while ((parent_ = (E) Node.getParentOf(node)) != null && Node.getLeftChildOf(parent_) != node) {
            node = parent_;
        }
        if (parent_ != null) {
            leftChild = (E) Node.getLeftChildOf(parent_);
            Node.setLeftChildOf(parent_, null);
            modCount++;
            return leftChild;
        } else {
            return null;
        }
    }

    /**
     * The new node takes the matched node's place under the same parent and adopts its children,
     * whose parent links are redirected; the replaced node is returned.
     */
    public synchronized E replace(Node newNode, @NonNull Function<E, Boolean> findNode) {
        E node = get(findNode);
        if (node == null) {
            return null;
        }
        Node parent = Node.getParentOf(node);
        //根节点没有父节点
        if (parent == null) {
            rootNode = newNode;
        } else if (Node.getLeftChildOf(parent) == node) {
            Node.setLeftChildOf(parent, newNode);
        } else {
            Node.setRightChildOf(parent, newNode);
        }
        Node.setParentOf(newNode, parent);

        Node.setLeftChildOf(newNode, Node.getLeftChildOf(node));
        Node.setRightChildOf(newNode, Node.getRightChildOf(node));
        if (Node.getLeftChildOf(newNode) != null) Node.setParentOf(Node.getLeftChildOf(newNode), newNode);
        if (Node.getRightChildOf(newNode) != null) Node.setParentOf(Node.getRightChildOf(newNode), newNode);
        modCount++;
        return node;
    }

    public int size() {
        return size(rootNode);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void forEach(@NonNull Consumer<? super E> action) {
        // queue() yields reverse in-order, so walking it backwards gives in-order.
        queue((E) rootNode).descendingIterator().forEachRemaining(action);
    }

    @NonNull
    @Override
    public NextPrevIterator<E> iterator() {
        // Each call returns a new iterator built from a snapshot of the current tree.
        return new NextPrevItr();
    }

    @NonNull
    @Override
    public Spliterator<E> spliterator() {
        throw new RuntimeException("This feature is not yet available.");
    }

    public static class Node {
        private transient Node parent;
        private transient Node rightChild;
        private transient Node leftChild;

        /*parent*/
        public static Node getParentOf(Node child) {
            // Each static accessor dereferences its argument, so passing null throws
            // NullPointerException.
            return child.parent;
        }

        public static void setParentOf(Node child, Node parent) {
            child.parent = parent;
        }
        /*左子节点*/
        public static Node getLeftChildOf(Node leftChild) {
            return leftChild.leftChild;
        }

        public static void setLeftChildOf(Node parent, Node leftChild) {
            parent.leftChild = leftChild;
        }
        /*右子节点*/
        public static Node getRightChildOf(Node rightChild) {
            return rightChild.rightChild;
        }

        public static void setRightChildOf(Node parent, Node rightChild) {
            parent.rightChild = rightChild;
        }


        public Node getParent() {
            return parent;
        }

        public Node getLeftChild() {
            return leftChild;
        }

        public Node getRightChild() {
            return rightChild;
        }
    }

    /**
     * Cursor-style iterator that can move both ways; peek reads the current element without
     * moving.
     */
    public interface NextPrevIterator<E> extends Iterator<E> {
        @Override
        boolean hasNext();

        boolean hasPrev();

        @Override
        E next();

        E prev();

        E peek();

        /*查看下一个元素*/
        E peekNext();

        E peekPrev();
    }

    /*添加向前移动的游标*/
    public class NextPrevItr implements NextPrevIterator<E> {
        /*实际的数量*/
        public int limit = size();
        /*基于数组实现*/
        public final Object[] array;
        /*游标, 指向当前元素*/
        public int cursor = -1;
        /*预期修改器数量*/
        public int expectedModCount = modCount;
        {
            /*反转后按中序排列*/
            LinkedList<E> list = queue((E) rootNode);
            // Reversing the queue restores in-order, so array[0] is the first business; limit and
            // expectedModCount were captured before this block ran.
            Collections.reverse(list);
            array = list.toArray();
        }

        @Override
        public boolean hasNext() {
            // The cursor starts at -1, so the first next() reads array[0].
            return cursor + 1 < limit;
        }

        @Override
        public boolean hasPrev() {
            // True only when cursor is at least 1; for example, after two next() calls cursor is 1
            // and prev() returns array[0].
            return cursor - 1 > -1;
        }

        @Override
        public E next() {
            if (modCount != expectedModCount) {//预期的修改器数量
                throw new ConcurrentModificationException();
            }
            // Pre-increments the cursor; calling next() when hasNext() is false indexes past the
            // array and throws ArrayIndexOutOfBoundsException.
            return (E) array[++cursor];
        }

        @Override
        public E prev() {
            if (modCount != expectedModCount) {//预期的修改器数量
                throw new ConcurrentModificationException();
            }
            return (E) array[--cursor];
        }

        @Override
        public E peek() {
            if (modCount != expectedModCount) {//预期的修改器数量
                throw new ConcurrentModificationException();
            }
            // Returns null before the first next() (cursor -1) or once the cursor has moved past
            // the end.
            return (cursor > -1 && cursor < limit) ? (E) array[cursor] : null;
        }

        /*查看下一个元素*/
        @Override
        public E peekNext() {
            if (modCount != expectedModCount) {//预期的修改器数量
                throw new ConcurrentModificationException();
            }
            return hasNext() ? (E) array[cursor + 1] : null;
        }

        @Override
        public E peekPrev() {
            if (modCount != expectedModCount) {//预期的修改器数量
                throw new ConcurrentModificationException();
            }
            return hasPrev() ? (E) array[cursor - 1] : null;
        }
    }


}
