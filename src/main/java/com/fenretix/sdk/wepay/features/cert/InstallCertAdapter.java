/*
 * Lists certificate devices from an untyped data list, where CertItemBean entries become type-0
 * content rows and any other entry becomes a type-1 footer row. The footer's visibility is one
 * flag read at bind time, so setBottomFooterVisible updates the flag and rebinds the last row.
 * Pressing a row's disable button reports that row's current adapter position and item to the
 * registered listener.
 */
package com.fenretix.sdk.wepay.features.cert;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CertItemBean;
import com.fenretix.sdk.wepay.widget.BaseRecyclerViewAdapter;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Consumer;

import java.util.Objects;

public class InstallCertAdapter extends BaseRecyclerViewAdapter<Object, BaseRecyclerViewAdapter.BaseViewHolder<?>> {

    private OnItemClickListener mOnItemClickListener;
    private boolean isBottomFooterVisible;

    /**
     * Returns 1 for anything that is not a CertItemBean, such as the plain Object footer the
     * activity appends. onCreateViewHolder and the activity's item decoration both depend on these
     * two values.
     */
    @Override
    public int getItemViewType(int position) {
        Object o = getData().get(position);
        if (o instanceof CertItemBean) {
            return 0;
        }
        return 1;
    }

    @NonNull
    @Override
    public BaseViewHolder<?> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new ContentHolder(inflater.inflate(R.layout.wbx_sdk_item_cert_devices, parent, false));
        }
        return new BottomFooterHolder(inflater.inflate(R.layout.wbx_sdk_item_bottom_footer, parent, false));
    }

    /**
     * 设置是否显示底部的提示器
     *
     * @param bottomFooterVisible 是否显示
     */
    public void setBottomFooterVisible(boolean bottomFooterVisible) {
        isBottomFooterVisible = bottomFooterVisible;
        // Treats the footer as the last row, so only that row is rebound.
        notifyItemChanged(getItemCount() - 1);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, CertItemBean item);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public class ContentHolder extends BaseViewHolder<CertItemBean> implements ViewX.OnClickRestrictedListener {

        private final TextView mTitleView, mSubtitleView;
        private final Button mDisableBtn;
        private final View mLine;

        public ContentHolder(@NonNull View view) {
            super(view);
            mTitleView = itemView.findViewById(R.id.title_tv);
            mSubtitleView = itemView.findViewById(R.id.subtitle_tv);
            mDisableBtn = itemView.findViewById(R.id.disable_btn);
            mLine = itemView.findViewById(R.id.line);
            ViewX.setOnClickRestrictedListener(this, mDisableBtn);
        }

        @Override
        public void bind(@NonNull CertItemBean certItemBean, @NonNull Consumer<CertItemBean> mOnViewClickListener, int position) {
            mTitleView.setText(certItemBean.getDeviceDesc());
            mSubtitleView.setText(certItemBean.getOsVersion());
            // The divider is hidden only on the adapter's last row, so while a footer is present
            // the last content row keeps its divider.
            ViewX.visibleOrGone(mLine, position != getItemCount() - 1);
        }

        @Override
        public void onClickRestricted(View v) {
            // NO_POSITION covers a click on a row that was removed or not yet laid out. The item
            // can be cast because only content rows use this holder.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            if (Objects.nonNull(mOnItemClickListener)) {
                mOnItemClickListener.onItemClick(adapterPosition, (CertItemBean) getData().get(adapterPosition));
            }
        }

    }

    public class BottomFooterHolder extends BaseViewHolder<Object> {

        public BottomFooterHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(@NonNull Object data, @NonNull Consumer<Object> onOperationListener, int position) {
            // The whole footer view is shown or hidden from the adapter's shared flag each time it
            // binds.
            ViewX.visibleOrGone(itemView, isBottomFooterVisible);
        }
    }

}
