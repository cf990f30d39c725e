/*
 * Shows the digital-certificate page, where the header text and the enable and disable buttons
 * follow the certificate status in the shared evoke object, and a paged list of certificate
 * devices is loaded through the injected presenter. onResume asks for the first page when the list
 * is empty, and the scroll listener asks for later pages. postHttpQueryCertList merges each
 * response into the adapter and keeps a trailing footer row while items remain. Row and button
 * clicks open CertDisableBottomDialogActivity, and onActivityResult updates the list or the page
 * according to the request code. The presenter calls back into postCertInvalid to reset the page
 * to the install state.
 */
package com.fenretix.sdk.wepay.features.cert;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CertItemBean;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.bo.CertStatus;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ViewX;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements InstallCertApi so the presenter can call postCertInvalid. The click and scroll
 * listeners are attached in onResume and detached in onPause.
 */
@ScanField
@InjectPresenter(InstallCertPresenter.class)
public class InstallCertActivity extends WbxBizBaseAppCompatActivity implements InstallCertApi, ViewX.OnClickRestrictedListener, InstallCertAdapter.OnItemClickListener {

    /**
     * Request codes tell onActivityResult where a result came from: OTHER is a row's dialog, which
     * carries the row position, and SELF is disabling this device's certificate.
     */
    private static final int REQUEST_CODE_OTHER = 1122;
    private static final int REQUEST_CODE_SELF = 2211;
    @InjectPresenterFiled
    private InstallCertPresenterApi mInstallCertPresenterApi;
    /**
     * Created once and kept for the activity's life. Its data list is changed in place by the
     * pagination callback and by onActivityResult.
     */
    private final InstallCertAdapter mAdapter = new InstallCertAdapter();
    private Button mEnableCertBtn;
    private Button mDisableCertBtn;
    private TextView mCertLogoTitleTv;
    private RecyclerView mRecyclerView;
    private TextView mCertListTipTv;
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        // When scrolling settles and the adapter's last row is on screen, the page
        // index is advanced and the next page is requested. postHttpQueryCertList then decides
        // whether a request is actually sent.
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (Objects.isNull(linearLayoutManager)) {
                return;
            }
            // findLastVisibleItemPosition returns -1 when nothing is laid out. Otherwise the code
            // goes on only at the last adapter position, which is the footer row itself when one
            // is present.
            int position = linearLayoutManager.findLastVisibleItemPosition();
            if (position == -1 || position != linearLayoutManager.getItemCount() - 1) {
                return;
            }
            final Rect rect = new Rect();
            View lastVisiableItemView = linearLayoutManager.findViewByPosition(position);
            if (Objects.isNull(lastVisiableItemView)) {
                return;
            }
            // getGlobalVisibleRect is true only when some part of the row is on screen. The page
            // index is advanced here before postHttpQueryCertList checks its guards.
            if (lastVisiableItemView.getGlobalVisibleRect(rect)) {
                getPresenterApi(InstallCertActivity.this).increasePageIndex();
                requestCertList(InstallCertActivity.this);
            }
        }
    };
    /**
     * Number of certificate items received so far, summed from the responses. It is compared with
     * the presenter's total to decide whether more pages exist.
     */
    private int itemCount = 0;
    /**
     * Cleared when the first page already holds the whole total, after which no further page is
     * requested.
     */
    private boolean enablePullUp = true;

    /**
     * Static accessors that let the anonymous scroll listener reach the presenter and the request
     * method.
     */
    public static InstallCertPresenterApi getPresenterApi(InstallCertActivity activity) {
        return activity.mInstallCertPresenterApi;
    }

    public static void requestCertList(InstallCertActivity activity) {
        activity.postHttpQueryCertList();
    }

    /**
     * Runs only while the certificate status is UPDATE. A request is sent when the total is still
     * unknown (-1 before any response) or when fewer items than the total have arrived, and only
     * while pull-up is enabled. The footer is shown while the request is loading.
     */
    private void postHttpQueryCertList() {
        if (getWbxBundle().getEvoke().getCertStatus() != CertStatus.UPDATE) {
            return;
        }
        if (itemCount < mInstallCertPresenterApi.getTotalCount() || mInstallCertPresenterApi.getTotalCount() == -1) {
            if (enablePullUp) {
                mAdapter.setBottomFooterVisible(true);
                // This callback runs after the presenter has stored the new total from the
                // response.
                mInstallCertPresenterApi.onHttpQueryCertList(bean -> {
                    List<Object> data = mAdapter.getData();
                    // A non-empty list means a later page. New items go just before the trailing
                    // footer row when the last row is not a CertItemBean; otherwise they go at the
                    // start. For example, with a total of 45 and 20 per response, 20 items plus
                    // the footer make 21 rows, so the second page is inserted at position 20 and
                    // itemCount becomes 40.
                    if (data.size() > 0) {
                        final int insertPosition;
                        if (!(ListX.last(data) instanceof CertItemBean)) {
                            insertPosition = data.size() - 1;
                        } else {
                            insertPosition = 0;
                        }
                        final int numberOfItemsInserted = bean.getCertItems().size();
                        itemCount += numberOfItemsInserted;
                        mAdapter.getData().addAll(insertPosition, bean.getCertItems());
                        // The footer row, if present, moves to just after the inserted items.
                        mAdapter.notifyItemRangeInserted(insertPosition, numberOfItemsInserted);
                    } else {
                        // First page, or the list was emptied: pull-up is re-enabled and itemCount
                        // restarts from this response.
                        enablePullUp = true;
                        itemCount = bean.getCertItems().size();
                        int pageIndex = mInstallCertPresenterApi.getPageRequest().getPageIndex();
                        int limit = mInstallCertPresenterApi.getPageRequest().getLimit();
                        // Example: the index is still 1 and the limit is 20, so a total of exactly
                        // 20 makes limit times index equal the total. The whole list is then set
                        // without a footer and pull-up is switched off.
                        if (limit * pageIndex == mInstallCertPresenterApi.getTotalCount() && itemCount <= mInstallCertPresenterApi.getTotalCount()) {
                            ViewX.visibleOrGone(mCertListTipTv, itemCount > 0);
                            mAdapter.setData(new ArrayList<>(bean.getCertItems()));
                            mAdapter.setBottomFooterVisible(false);
                            enablePullUp = false;
                            return;
                        }
                        // When more items remain, a plain Object is appended as the footer row;
                        // getItemViewType gives it type 1.
                        if (itemCount < mInstallCertPresenterApi.getTotalCount()) {
                            List<Object> list = new ArrayList<>(bean.getCertItems());
                            list.add(new Object());
                            mAdapter.setData(list);
                        } else {
                            mAdapter.setData(new ArrayList<>(bean.getCertItems()));
                        }
                    }
                    // The footer stays visible until itemCount reaches the total, for example
                    // after 20 + 20 + 5 items of 45. The tip text shows only when at least one
                    // item exists.
                    boolean showBottomFooter = itemCount < mInstallCertPresenterApi.getTotalCount();
                    mAdapter.setBottomFooterVisible(showBottomFooter);
                    ViewX.visibleOrGone(mCertListTipTv, itemCount > 0);
                });
            }
        }
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_certificate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A row's dialog returned OK with the position it was opened for, so that row is removed
        // and the whole list rebound. A position of -1, meaning the extra is absent, changes
        // nothing.
        if (requestCode == REQUEST_CODE_OTHER && resultCode == RESULT_OK && Objects.nonNull(data)) {
            int position = data.getIntExtra("POSITION", -1);
            if (position > -1) {
                mAdapter.getData().remove(position);
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_CODE_SELF && resultCode == RESULT_OK) {
            // This device's certificate was disabled: the buttons are reset, the business
            // controller disposed, a toast shown and the page closed.
            ViewX.visibleOrGone(mDisableCertBtn, false);
            mEnableCertBtn.setText(R.string.wbx_sdk_enable_cert);
            finishAccessSafetyPage();
            Toast.makeText(InstallCertActivity.this, "该设备证书已被停用", Toast.LENGTH_LONG).show();
            finish();
        } else if (requestCode == REQUEST_CODE_OTHER && resultCode == 21 && Objects.nonNull(data)) {
            // Result code 21 from a row's dialog asks the user to confirm. On confirm, the page
            // returns to the not-enabled look, the list, tip and disable button are hidden, and
            // the flow moves to the next business step.
            new Alert2ChooseDialog()
                    .setOnConfirmClickListener(tag -> {
                        mCertLogoTitleTv.setText(R.string.wbx_sdk_not_enabled_digital_cert_title);
                        mEnableCertBtn.setText(R.string.wbx_sdk_enable_cert);
                        ViewX.gone(mCertListTipTv, mRecyclerView, mDisableCertBtn);
                        getWbxController().nextBusiness();
                    })
                    .showMessage(InstallCertActivity.this, getString(R.string.wbx_sdk_cert_error_need_redownload_for_page), "取消", "确定");
        }
    }

    private void finishAccessSafetyPage() {
        getWbxController().disposeBusinessController();
    }

    @Override
    public void onBackPressed() {
        // super runs first. The flow then either continues when the status is SAFE or reports
        // CANCEL with the user-cancelled message.
        super.onBackPressed();
        if (getWbxBundle().getEvoke().getCertStatus() == CertStatus.SAFE) {
            getWbxController().nextBusiness();
        } else {
            getWbxBizActivityDelegate().onCallback(Status.CANCEL, getString(R.string.wbx_sdk_biz_callback_result_user_cancelled));
        }
    }

    @Override
    public void onClickRestricted(View v) {
        // Disable opens the dialog for this device with REQUEST_CODE_SELF. Enable requests SMS
        // authentication when the status is INSTALL and otherwise moves to the next business step.
        if (mDisableCertBtn == v) {
            CertDisableBottomDialogActivity.toHere(InstallCertActivity.this, REQUEST_CODE_SELF);
        } else if (mEnableCertBtn == v) {
            if (getWbxBundle().getEvoke().getCertStatus() == CertStatus.INSTALL) {
                mInstallCertPresenterApi.onHttpAuthSms();
            } else {
                getWbxController().nextBusiness();
            }
        }
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mEnableCertBtn = (Button) findViewById(R.id.enable_cert_btn);
        mDisableCertBtn = (Button) findViewById(R.id.disable_cert_btn);
        mCertLogoTitleTv = (TextView) findViewById(R.id.cert_logo_title_tv);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mCertListTipTv = (TextView) findViewById(R.id.cert_list_tip_tv);
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_digital_certificate);
        // When key storage has no enabled certificate, the page starts in the not-enabled state
        // with the disable button hidden.
        if (!CommonUtils.getKeyStorage().enableCert()) {
            mEnableCertBtn.setText(R.string.wbx_sdk_enable_cert);
            mCertLogoTitleTv.setText(R.string.wbx_sdk_not_enabled_digital_cert_title);
            ViewX.visibleOrGone(mDisableCertBtn, false);
        }

        mRecyclerView.setLayoutManager(new LinearLayoutManager(InstallCertActivity.this));
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            private final int dp8 = (int) AndroidX.dp2px(InstallCertActivity.this, 8f);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                RecyclerView.Adapter<?> adapter = parent.getAdapter();
                if (Objects.isNull(adapter)) {
                    return;
                }
                // Footer rows (type 1) get 8dp of bottom spacing. getChildAdapterPosition can
                // return -1 for a view being removed, which makes getItemViewType read the list
                // out of range. The catch prints that error and leaves the offset unchanged.
                try {
                    if (adapter.getItemCount() <= 0) {
                        return;
                    }
                    if (adapter.getItemViewType(parent.getChildAdapterPosition(view)) == 1) {
                        outRect.bottom = dp8;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(int position, CertItemBean certItemBean) {
        // The row's position is passed along so that a returned result can remove the same row.
        CertDisableBottomDialogActivity.toHere(InstallCertActivity.this, REQUEST_CODE_OTHER, position, certItemBean);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here and added again in onResume, so each resume registers the scroll listener
        // and the click handlers once.
        mRecyclerView.removeOnScrollListener(onScrollListener);
        ViewX.setOnClickRestrictedListener(null, mEnableCertBtn, mDisableCertBtn);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CommonUtils.getKeyStorage().enableCert()) {

            // With an enabled certificate and UPDATE status, the page shows the update label and
            // the disable button.
            if (getWbxBundle().getEvoke().getCertStatus() == CertStatus.UPDATE) {
                mEnableCertBtn.setText(R.string.wbx_sdk_update_digital_certificate);
                mCertLogoTitleTv.setText(R.string.wbx_sdk_enabled_digital_cert_title);
                ViewX.visibleOrGone(mDisableCertBtn, true);
            }

            // Only the first page is requested here; later pages are requested by the scroll
            // listener. The guards in postHttpQueryCertList decide whether a page is
            // actually fetched.
            if (mAdapter.getData().isEmpty()) {
                postHttpQueryCertList();
            }
        }
        mRecyclerView.addOnScrollListener(onScrollListener);
        ViewX.setOnClickRestrictedListener(this, mEnableCertBtn, mDisableCertBtn);
    }

    @Override
    public void postCertInvalid() {
        // The evoke object is replaced by a copy with certStatus INSTALL. After that, the enable
        // button requests SMS authentication and postHttpQueryCertList stops fetching.
        EvokeBO evokeBO = getWbxBundle().getEvoke();
        getWbxBundle().updateEvoke(evokeBO.copy(MapX.toMap(new Pair<>("certStatus", CertStatus.INSTALL))));
        mEnableCertBtn.setText(R.string.wbx_sdk_enable_cert);
        mCertLogoTitleTv.setText(R.string.wbx_sdk_not_enabled_digital_cert_title);
        ViewX.visibleOrGone(mDisableCertBtn, false);
    }
}
