/*
 * Lists the user's bank cards, using the adapter supplied by the presenter, and starts the
 * add-card flow. Right after creation it posts a SUCCESS callback to the biz delegate. The card
 * list is fetched again on each resume and each new intent. The add button is live only while the
 * activity is resumed, and it pushes a four-step chain that ends on the result page. Pressing back
 * disposes the controller and reports CANCEL.
 */
package com.fenretix.sdk.wepay.features.bank;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.ScanField;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.widget.PlaceholderView;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ViewX;

import java.util.Arrays;

@ScanField
@InjectPresenter(OwnerBankCardListPresenter.class)
public class OwnerBankCardListActivity extends WbxBizBaseAppCompatActivity implements OwnerBankCardListApi,
        ViewX.OnClickRestrictedListener {

    private RecyclerView mRecyclerView;
    private PlaceholderView mPlaceholderView;
    private Button mAddBankCardBtn;


    /**
     * The presenter is marked for injection. onInitViewData, onResume and onNewIntent all depend
     * on it.
     */
    @InjectPresenterFiled
    private OwnerBankCardListPresenterApi mOwnerBankCardListPresenterApi;

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_bank_card;
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first; then the business controller is disposed and the caller is
        // told the user cancelled.
        super.onBackPressed();
        getWbxController().disposeBusinessController();
        getWbxBizActivityDelegate().onCallback(Status.CANCEL, getString(R.string.wbx_sdk_biz_callback_result_user_cancelled));
    }

    @Override
    public void onClickRestricted(View v) {
        // Clicks are ignored while the support bar does not allow biz access. Otherwise loading is
        // shown before the chain starts.
        if (!getWbxSupportBar().isAllowBizAccessing()) {
            return;
        }
        getWbxFailureHandler().handlerLoading(true);
        // With checkPwdType set to BIND_BANK_CARD, AddBankCardPresenter takes its
        // non-forgot-password branches.
        final EvokeBO evokeBO = getWbxBundle().getEvoke().copy(
                MapX.toMap(new Pair<>(
                        "checkPwdType", CheckPasswordType.BIND_BANK_CARD)));
        // Order matters: password check, add card, SMS check, then the result page. nextBusiness
        // starts the first step.
        getWbxController().pushBusiness(Arrays.asList(EvokeCode.CHECK_PASSWORD,
                EvokeCode.ADD_BANK_CARD,
                EvokeCode.CHECK_SMS,
                EvokeCode.ACCESS_EVOKE_RESULT), evokeBO).nextBusiness();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is posted so it runs after the current message. Finishing is checked again
        // because the activity can finish before the runnable runs.
        if (!isFinishing()) {
            getWindow().getDecorView().post(() -> {
                if (!isFinishing()) {
                    getWbxBizActivityDelegate().onCallback(Status.SUCCESS, "");
                }
            });
        }
    }

    @Override
    public void onInitView() {
        super.onInitView();
        mRecyclerView = findViewById(R.id.rl);
        mPlaceholderView = findViewById(R.id.empty);
        mAddBankCardBtn = findViewById(R.id.add);
    }


    @Override
    public void onInitViewData(final Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Spacing unit is 10dp in pixels. At density 2 that gives 20px.
            public final int SPACE = (int) AndroidX.dp2px(OwnerBankCardListActivity.this, 10.0F);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                try {
                    final RecyclerView.Adapter adapter = parent.getAdapter();
                    if (adapter == null) return;
                    final int count = adapter.getItemCount();
                    // No adapter, or an empty one, leaves every offset at zero.
                    if (count <= 0) return;
                    final int index = parent.getChildAdapterPosition(view);
                    // Sides get 1.5 units. The first item gets a full top and a half bottom, the
                    // last a half top and a full bottom, and the middle items half on both. At
                    // 20px this gives 30px sides and 20px between cards. A single item takes the
                    // first-item branch.
                    final int left = (int) (1.5f * SPACE);
                    final int right = (int) (1.5f * SPACE);
                    outRect.set(left, SPACE, right, SPACE);
                    if (index == 0) {
                        outRect.bottom = SPACE / 2;
                    } else if (index == count - 1) {
                        outRect.top = SPACE / 2;
                    } else {
                        outRect.top = SPACE / 2;
                        outRect.bottom = SPACE / 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mRecyclerView.setAdapter(mOwnerBankCardListPresenterApi.getAdapter());
        getWbxSupportBar().getLabelTextView().setText(R.string.wbx_sdk_title_my_bank_card);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent refreshes the list, so cards added in the pushed flow appear when the
        // activity comes back.
        mOwnerBankCardListPresenterApi.onHttpFetchAllCardList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The click listener is removed while paused and reattached in onResume, so the chain
        // cannot be pushed from a paused screen.
        ViewX.setOnClickRestrictedListener(null, mAddBankCardBtn);
    }

    @Override
    public void onResume() {
        super.onResume();
        mOwnerBankCardListPresenterApi.onHttpFetchAllCardList();
        ViewX.setOnClickRestrictedListener(this, mAddBankCardBtn);
    }

    @Override
    public void onShowPlaceholderView(boolean visible) {
        // The placeholder and the list are exclusive: one is visible and the other gone.
        ViewX.visible(visible ? mPlaceholderView : mRecyclerView);
        ViewX.gone(visible ? mRecyclerView : mPlaceholderView);
    }
}
