/*
 * A RecyclerView adapter base that keeps its items in a Delegates property. Its change lambda
 * posts notifyDataSetChanged through a main-looper Handler, so updates from any thread refresh the
 * list on the UI thread. Each add or remove method copies the current list, changes the copy and
 * stores it through setData. Subclasses supply view holders whose bind receives the item, the
 * shared click listener and the position.
 */
package com.fenretix.sdk.wepay.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Delegates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class BaseRecyclerViewAdapter<T, VH extends BaseRecyclerViewAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> {
    private final Delegates<List<T>> mCollectionDelegate;
    private Consumer<T> mItemClickListener;

    public BaseRecyclerViewAdapter() {
        // Starts with an empty, unmodifiable list, so getItemCount is 0 until setData is called.
        // This is also why the mutators work on a copy.
        List<T> v = Collections.emptyList();
        mCollectionDelegate = new Delegates<>(v, (oldValue, newValue) ->
                AndroidX.runOnUiThread(new Handler(Looper.getMainLooper()),
                        this::notifyDataSetChanged));
        // Default listener ignores clicks, so bind gets a usable consumer even if no listener is
        // ever set.
        mItemClickListener = __ -> {
            // No-op by default.
        };
    }

    public void addItemToLast(T item) {
        // A new list, not the stored one, is changed and passed to setData, so the delegate
        // receives a new value and triggers the refresh.
        List<T> list = new ArrayList<>(getData());
        list.add(item);
        setData(list);
    }

    public void addItemsToLast(List<T> items) {
        List<T> list = new ArrayList<>(getData());
        list.addAll(items);
        setData(list);
    }

    public List<T> getData() {
        return mCollectionDelegate.getValue();
    }

    public Consumer<T> getItemClickListener() {
        return mItemClickListener;
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // An exception from a subclass bind is logged as a warning and not rethrown, so one bad
        // item does not stop the list from binding.
        try {
            holder.bind(getData().get(position), mItemClickListener, position);
        } catch (Exception ex) {
            PLogUtil.w(String.format(Locale.CHINA, "Failed to bind item, error = %s", ex.getMessage()));
        }
    }

    public void removeLastItem() {
        // On an empty list nothing is set, so no refresh is posted.
        if ((getData()).size() > 0) {
            List<T> list = new ArrayList<>(getData());
            list.remove(list.size() - 1);
            setData(list);
        }
    }

    public void setData(List<T> items) {
        mCollectionDelegate.setValue(items);
    }

    public void setItemClickListener(Consumer<T> listener) {
        mItemClickListener = listener;
    }

    abstract public static class BaseViewHolder<T> extends RecyclerView.ViewHolder {
        private final Context mContext;

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
            // Keeps the application context, not the item view's; getContext hands out this one.
            mContext = itemView.getContext().getApplicationContext();
        }

        abstract public void bind(@NonNull T item, @NonNull Consumer<T> clickListener, int position);

        public Context getContext() {
            return mContext;
        }
    }
}
