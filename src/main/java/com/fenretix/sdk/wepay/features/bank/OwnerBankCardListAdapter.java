/*
 * Binds each CardBean to a card row. The bank logo is loaded through the supplied image loader
 * with a default drawable, and the background is chosen by position. The row also shows the card
 * type label, the number description and the bank name. A long press passes the card at the
 * holder's current adapter position to the delete consumer given to bind.
 */
package com.fenretix.sdk.wepay.features.bank;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.network.WbxImageLoader;
import com.fenretix.sdk.wepay.widget.BaseRecyclerViewAdapter;
import com.fenretix.utils.function.Consumer;

public class OwnerBankCardListAdapter extends BaseRecyclerViewAdapter<CardBean, OwnerBankCardListAdapter.CardViewHolder> {

    /**
     * One image loader, passed in through the constructor, is shared by every holder.
     */
    private final WbxImageLoader mWbxImageLoader;

    public OwnerBankCardListAdapter(WbxImageLoader wbxImageLoader) {
        this.mWbxImageLoader = wbxImageLoader;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder inflates its own row without attaching it to the parent.
        return new CardViewHolder(parent);
    }

    public final class CardViewHolder extends BaseRecyclerViewAdapter.BaseViewHolder<CardBean> {

        public CardViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.wbx_sdk_item_card_rl, parent, false));
        }

        @Override
        public void bind(@NonNull final CardBean data, final @NonNull Consumer<CardBean> onDeleteListener, int position) {
            // Views are looked up again on every bind.
            final ImageView ivLogo = itemView.findViewById(R.id.iv);
            final ViewGroup bgLayout = itemView.findViewById(R.id.bg);
            final TextView tvCardTitle = itemView.findViewById(R.id.type);
            final TextView tvCardNumber = itemView.findViewById(R.id.card_number);
            final TextView tvBankName = itemView.findViewById(R.id.name);
            mWbxImageLoader.load(ivLogo, data.getBankLogoUrl(), R.drawable.wbx_sdk_icon_card);
            // Backgrounds cycle by position % 3: 0 uses card1, 1 uses card2, 2 uses card3.
            // Position 4 gets card2.
            int resId = R.drawable.wbx_sdk_bg_card1;
            switch (position % 3) {
                case 1: {
                    resId = R.drawable.wbx_sdk_bg_card2;
                    break;
                }
                case 2: {
                    resId = R.drawable.wbx_sdk_bg_card3;
                    break;
                }
            }
            bgLayout.setBackgroundResource(resId);
            tvCardTitle.setText(data.getBankCardType().getLabel());
            tvCardNumber.setText(data.getBankCardNumberDesc());
            tvBankName.setText(data.getBankName());
            this.itemView.setOnLongClickListener(v -> {
                // The position is read at the time of the click, not the one passed to bind, so it
                // stays correct after items move. Negative positions are skipped, and returning
                // true consumes the long click.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition >= 0) {
                    onDeleteListener.accept(getData().get(adapterPosition));
                }
                return true;
            });
        }
    }

}
