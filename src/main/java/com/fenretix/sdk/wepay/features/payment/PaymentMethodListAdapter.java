/*
 * RecyclerView adapter that lists CardBean payment methods and marks one of them as selected
 * through mLastPositionDelegate. setData picks the first usable card when nothing is selected yet.
 * setLastPosition moves the selection and refreshes the old and new rows. Each bound row shows the
 * bank logo, the label, a grey colour for unusable cards and a checkbox for the selection. A click
 * on a usable row is passed to OnItemClickListener without changing the selection, so the caller
 * has to call setLastPosition.
 */
package com.fenretix.sdk.wepay.features.payment;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.network.WbxImageLoader;
import com.fenretix.sdk.wepay.widget.BaseRecyclerViewAdapter;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Delegates;

import java.util.List;
import java.util.Objects;

/**
 * 支付方式列表适配器
 */
public class PaymentMethodListAdapter extends BaseRecyclerViewAdapter<CardBean, PaymentMethodListAdapter.CardViewHolder> {

    private final WbxImageLoader mWbxImageLoader;
    /**
     * The selected card, created with a null start value and a predicate that compares old and new
     * values with Objects.equals.
     */
    private final Delegates<CardBean> mLastPositionDelegate;
    /**
     * May stay null; row clicks are ignored until a listener is set.
     */
    private OnItemClickListener mOnItemClickListener;

    public PaymentMethodListAdapter(WbxImageLoader wbxImageLoader) {
        mLastPositionDelegate = new Delegates<>(null, (oldValue, newValue) -> !Objects.equals(oldValue, newValue));
        mWbxImageLoader = wbxImageLoader;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardViewHolder(parent);
    }

    @Override
    public void setData(List<CardBean> list) {
        // An existing selection is kept across new lists, even when that card is missing from the
        // new one.
        super.setData(list);
        // 尚未选中时，默认选中第一个可用的支付方式
        if (mLastPositionDelegate.getValue() == null && list != null && !list.isEmpty()) {
            // For [unusable A, usable B, usable C], B is selected; if no card is usable, the
            // selection stays null.
            for (CardBean cardBean : list) {
                if (cardBean.isUsable()) {
                    mLastPositionDelegate.setValue(cardBean);
                    return;
                }
            }
        }
    }

    public void setLastPosition(CardBean lastPosition) {
        List<CardBean> data = getData();
        // With no data, the call returns before storing the new selection.
        if (data == null || data.isEmpty()) {
            return;
        }
        CardBean previous = mLastPositionDelegate.getValue();
        mLastPositionDelegate.setValue(lastPosition);
        // indexOf relies on CardBean.equals; a null or missing previous card gives -1, and no row
        // is refreshed for it.
        int previousIndex = data.indexOf(previous);
        if (previousIndex >= 0) {
            notifyItemChanged(previousIndex);
        }
        notifyItemChanged(data.indexOf(lastPosition));
    }
    
    public class CardViewHolder extends BaseRecyclerViewAdapter.BaseViewHolder<CardBean> {

        public CardViewHolder(@NonNull View rootView) {
            // The ViewHolder receives the parent ViewGroup here; the row is inflated against it
            // without being attached.
            super(LayoutInflater.from(rootView.getContext()).inflate(R.layout.wbx_sdk_item_choose_card_rl, (ViewGroup) rootView, false));
        }

        @Override
        public void bind(@NonNull CardBean value, @NonNull Consumer<CardBean> onItemClickListener, int position) {

            ViewGroup choose_card_top_rl = itemView.findViewById(R.id.choose_card_top_rl);
            ImageView head = itemView.findViewById(R.id.head);
            TextView name = itemView.findViewById(R.id.name);
            ImageView rightImg = itemView.findViewById(R.id.rightImg);

            mWbxImageLoader.load(head, value.getBankLogoUrl(), R.drawable.wbx_sdk_icon_card);
            // Only an unusable credit card without credit support is unclickable. An unusable
            // debit card stays clickable, but the check in the click handler ignores it.
            choose_card_top_rl.setClickable(value.isUsable() || !(CardType.CREDIT_CARD == value.getBankCardType()) || value.isSupportCredit());
            name.setTextColor(Color.parseColor(value.isUsable() ? "#333333" : "#c3c3c3"));
            // The checkbox is chosen by CardBean.equals against the current selection.
            rightImg.setImageResource(value.equals(mLastPositionDelegate.getValue()) ? R.drawable.wbx_sdk_icon_checkbox_selected : R.drawable.wbx_sdk_icon_checkbox_unselected);
            name.setText(value.getLabelName(getContext()));
            ViewX.setOnClickRestrictedListener(v -> {
                if (mOnItemClickListener == null) {
                    return;
                }
                // The position is read at click time, not at bind time, so it is current. A
                // negative value means the row is no longer bound to an item, and the click is
                // ignored.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                CardBean entity = PaymentMethodListAdapter.this.getData().get(adapterPosition);
                // Only usable cards reach the listener.
                if (entity != null && entity.isUsable()) {
                    mOnItemClickListener.onItemClick(entity);
                }
            }, choose_card_top_rl);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(CardBean entity);
    }

}
