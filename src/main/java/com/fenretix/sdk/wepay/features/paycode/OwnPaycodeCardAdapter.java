/*
 * Lists bank cards plus a row for using a new card, with every entry wrapped in ItemEntity and
 * given view type 0 when the value is a CardBean and 1 otherwise. The current selection lives in
 * mLastPositionDelegate, and its change callback redraws the whole list. Each CardHolder bind then
 * shows the check mark only on the item equal to the selection. Tapping a card selects it and
 * forwards it to the item click listener. Tapping the new-card row clears the selection when
 * online, or shows a toast when offline.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.graphics.Color;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.network.WbxImageLoader;
import com.fenretix.sdk.wepay.network.WbxNetworkImpl;
import com.fenretix.sdk.wepay.widget.BaseRecyclerViewAdapter;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Delegates;

import java.util.Objects;

public class OwnPaycodeCardAdapter extends
        BaseRecyclerViewAdapter<OwnPaycodeCardAdapter.ItemEntity<?>, OwnPaycodeCardAdapter.BaseHolder<?>> {

    private final WbxImageLoader mImageLoader;
    private final Delegates<ItemEntity<?>> mLastPositionDelegate;

    public OwnPaycodeCardAdapter(WbxImageLoader imageLoader, CardBean initCard) {
        // The change callback refreshes every row so the old check mark disappears and the new one
        // appears. The initial selection is the wrapped initCard.
        this.mLastPositionDelegate = new Delegates<>(null, (oldValue, newValue) -> {
            notifyDataSetChanged();
        });
        mImageLoader = imageLoader;
        mLastPositionDelegate.setValue(ItemEntity.wrap(initCard));
    }

    /**
     * Applies the same type rule as getItemViewType but to a raw value rather than to an
     * ItemEntity.
     */
    public int getItemType(Object item) {
        return item instanceof CardBean ? 0 : 1;
    }

    @Override
    public int getItemViewType(int i) {
        // ADD_ITEM wraps Integer 1, so it maps to type 1 and inflates the new-card layout.
        return getData().get(i).value instanceof CardBean ? 0 : 1;
    }

    @NonNull
    @Override
    public BaseHolder<?> onCreateViewHolder(@NonNull ViewGroup parent, int itemType) {
        if (itemType == 0) {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wbx_sdk_item_card, parent, false);
            return new CardHolder(inflate);
        } else {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wbx_sdk_item_use_new_card, parent, false);
            return new UseNewCardHolder(inflate);
        }
    }

    public abstract static class ItemEntity<T> {

        /**
         * Shared entry for the new-card row. Because equality is by value, any wrap(1) equals it.
         */
        public static final ItemEntity<Integer> ADD_ITEM = ItemEntity.wrap(1);

        private final T value;

        private ItemEntity(T value) {
            this.value = value;
        }


        /**
         * The class is abstract with a private constructor, so wrapping creates an empty anonymous
         * subclass.
         */
        public static <T> ItemEntity<T> wrap(T value) {
            return new ItemEntity<T>(value) {
            };
        }

        /**
         * Equality ignores the wrapper and compares only the values. A freshly wrapped card
         * therefore matches the stored selection when the card values are equal. Comparing against
         * a null selection returns false, so no card is marked after the selection is cleared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ItemEntity)) return false;
            ItemEntity<?> that = (ItemEntity<?>) o;
            return Objects.equals(value, that.value);
        }

        public T getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(value);
        }
    }

    public abstract static class BaseHolder<T> extends BaseViewHolder<ItemEntity<T>> {

        public BaseHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class CardHolder extends BaseHolder<CardBean> implements ViewX.OnClickRestrictedListener {

        private final ImageView mCardLogoImg;
        private final TextView mCardLabelTv;
        private final ImageView mCardCheckImg;

        public CardHolder(@NonNull View itemView) {
            super(itemView);
            mCardLogoImg = itemView.findViewById(R.id.card_logo_img);
            mCardLabelTv = itemView.findViewById(R.id.card_label_tv);
            mCardCheckImg = itemView.findViewById(R.id.card_check_img);
            ViewX.setOnClickRestrictedListener(this, itemView);
        }

        @Override
        public void bind(@NonNull ItemEntity<CardBean> item, @NonNull Consumer<ItemEntity<CardBean>> itemClickListener, int i) {
            CardBean cardBean = item.getValue();
            mImageLoader.load(mCardLogoImg, cardBean.getBankLogoUrl(), R.drawable.wbx_sdk_icon_card);
            // A credit card is tappable only if credit is supported. Such a card keeps its dark
            // label even though it cannot be tapped, because the colour follows only isUsable.
            boolean isCreditCardNotSupport = (CardType.CREDIT_CARD == cardBean.getBankCardType() && !cardBean.isSupportCredit());
            itemView.setClickable(cardBean.isUsable() && !isCreditCardNotSupport );
            mCardLabelTv.setTextColor(Color.parseColor(cardBean.isUsable() ? "#333333" : "#c3c3c3"));
            boolean hasSelect = item.equals(mLastPositionDelegate.getValue());
            ViewX.visibleOrGone(mCardCheckImg, hasSelect);
            // Connectivity is read on every bind because the label text depends on it.
            // getActiveNetworkInfo is null when no network is active, which counts as
            // disconnected.
            NetworkInfo activeNetworkInfo = WbxNetworkImpl.getInstance().getConnectivityManager().getActiveNetworkInfo();
            boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            mCardLabelTv.setText(cardBean.getLabelName(getContext(), connected));

        }

        @Override
        public void onClickRestricted(View v) {
            int adapterPosition = getAdapterPosition();
            // A negative position means the holder is no longer bound to a data row, for example
            // during removal, so the tap is dropped.
            if (adapterPosition < 0) {
                return;
            }
            ItemEntity<?> itemEntity = getData().get(adapterPosition);
            // Updating the selection refreshes the list before the listener sees the tapped item.
            mLastPositionDelegate.setValue(itemEntity);
            ObjectX.safeRun(getItemClickListener(), it -> it.accept((ItemEntity<CardBean>) itemEntity));
        }
    }

    public class UseNewCardHolder extends BaseHolder<Integer> implements ViewX.OnClickRestrictedListener {

        public UseNewCardHolder(@NonNull View itemView) {
            super(itemView);
            ViewX.setOnClickRestrictedListener(this, itemView);
        }

        @Override
        public void bind(@NonNull ItemEntity<Integer> item, @NonNull Consumer<ItemEntity<Integer>> itemClickListener, int i) {
        }

        @Override
        public void onClickRestricted(View v) {
            // When offline, the row shows a long toast and leaves the current card selection
            // unchanged.
            NetworkInfo activeNetworkInfo = WbxNetworkImpl.getInstance().getConnectivityManager().getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                ItemEntity<?> itemEntity = getData().get(adapterPosition);
                // Clearing the selection removes the check mark from every card row.
                mLastPositionDelegate.setValue(null);
                ObjectX.safeRun(getItemClickListener(), it -> it.accept((ItemEntity<Integer>) itemEntity));
            } else {
                AndroidX.showToast(getContext(), R.string.wbx_sdk_network_abnormal, Toast.LENGTH_LONG);
            }

        }
    }
}
