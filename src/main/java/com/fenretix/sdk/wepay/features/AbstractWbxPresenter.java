/*
 * Presenter base that owns a lazily built WePayApi and ties its lifetime to the presenter.
 * onCreate stores a soft reference to the presenter, which the Lazy factory passes to the WePayApi
 * constructor. onDestroy disposes both the api and the Lazy, after which postWePayApi runs its
 * fallback instead of the block.
 */
package com.fenretix.sdk.wepay.features;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.platform.mvp.BasePresenter;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Lazy;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public class AbstractWbxPresenter<T extends AbstractWbxViewApi> extends BasePresenter {

    private final Lazy<WePayApi> mWePayApiLazy;
    public T mViewAPI;
    /* 传给 WePayApi 的自身软引用 */
    private Reference<? extends BasePresenter> ref;

    public AbstractWbxPresenter() {
        // The factory reads this.ref only when first evaluated, so a WePayApi requested before
        // onCreate receives a null reference.
        this.mWePayApiLazy = new Lazy<>(() -> new WePayApi(this.ref));
    }

    public WePayApi getWePayApi() {
        return mWePayApiLazy.getValue();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so that a WePayApi first requested during the parent's
        // onCreate still gets the reference.
        this.ref = new SoftReference<>(this);

        super.onCreate(savedInstanceState);
        mViewAPI = (T) getViewAPI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /* 销毁前处理释放引用此部分的内存操作 */
        mWePayApiLazy.getValue().dispose();
        // Marks the Lazy as disposed; postWePayApi checks this through isDispose to send later
        // calls to the fallback.
        mWePayApiLazy.dispose();
    }

    public void postWePayApi(Consumer<WePayApi> block) {
        postWePayApi(block, null);
    }

    /**
     * WePayApi 未释放时执行 block, 已释放时执行 fallback.
     */
    public void postWePayApi(Consumer<WePayApi> block, Blocker fallback) {
        ObjectX.safeRun(block, dest -> {
            if (!mWePayApiLazy.isDispose()) {
                dest.accept(mWePayApiLazy.getValue());
            } else {
                ObjectX.safeRun(fallback, Blocker::block);
            }
        });
    }

}
