/*
 * Lists the user's bound payment cards in a dialog activity and returns the choice to the caller
 * through the activity result. onInitView builds the views and the adapter. onInitViewData asks
 * the injected presenter for the cards, which come back through onInjectAdapterData with an add
 * entry appended. Once laid out, the list panel is resized and slid in from the right. Picking a
 * card stores it in the result intent under KEY_DEF_CARDBEAN, picking an item of non-zero type
 * clears that extra and finishes, and the back button and a root tap cancel.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.network.WbxImageLoader;
import com.fenretix.sdk.wepay.platform.app.WbxBizDialogBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBizActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxFailureHandlerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxInvisibleActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.ViewX;

import java.util.List;

@WbxMixinActivityDelegate({WbxFailureHandlerActivityDelegateImpl.class, WbxInvisibleActivityDelegateImpl.class, WbxBizActivityDelegateImpl.class})
@InjectPresenter(PayCardListPresenter.class)
public class PayCardListDialogActivity extends WbxBizDialogBaseAppCompatActivity implements
        PayCardListApi,
        ViewX.OnClickRestrictedListener {
    @InjectPresenterFiled
    private PayCardListPresenterApi mPayCardListPresenterApi;
    private OwnPaycodeCardAdapter mAdapter;
    public static final String KEY_DEF_CARDBEAN = "KEY_DEF_CARDBEAN";
    private LinearLayoutCompat mListLl;
    private ObjectAnimator mListLlAnimator;
    private Button mSubmitBtn;
    private ImageButton mBackBtn;

    private CardBean getDefCardBean() {
        return getIntent().getParcelableExtra(KEY_DEF_CARDBEAN);
    }

    private Runnable resizeLayout() {
        return () -> {
            ViewGroup.LayoutParams layoutParams = mListLl.getLayoutParams();
            // Height is the larger of 400 dp and 61.8% of the screen height. On a 2400 px screen
            // at density 3, 400 dp is 1200 px and 61.8% is 1483 px, so 1483 px is used.
            layoutParams.height = Math.max((int) AndroidX.dp2px(PayCardListDialogActivity.this, 400), (int) (getResources().getDisplayMetrics().heightPixels * 0.618F));
            mListLl.setLayoutParams(layoutParams);
            // This runs from mListLl.post after layout, so the measured width is known; the panel
            // starts shifted right by its own width and animates back to 0.
            int measuredWidth = mListLl.getMeasuredWidth();
            mListLl.setTranslationX(measuredWidth);
            mListLlAnimator = ObjectAnimator.ofFloat(mListLl, "translationX", measuredWidth, 0);
            mListLlAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                    // Listeners are removed when the animation ends or is cancelled, so the
                    // animator no longer holds this adapter.
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                    ViewX.visible(mListLl);
                }
            });
            mListLlAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            mListLlAnimator.setInterpolator(new LinearInterpolator());
            mListLlAnimator.start();
        };
    }

    public static void toHere(Activity activity, int requestCode, CardBean def) {
        // Casting to Parcelable selects the Parcelable overload of putExtra, so a non-null
        // CardBean has to implement Parcelable or the cast throws.
        activity.startActivityForResult(new Intent(activity, PayCardListDialogActivity.class)
                .putExtra(KEY_DEF_CARDBEAN, (Parcelable) def), requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,
                R.anim.wbx_sdk_left_exit_anim2);
    }

    @Override
    public int getLayoutResourcesId() {
        return R.layout.wbx_sdk_activity_own_paycode_pay_card_list;
    }

    @Override
    public void onClickRestricted(View v) {
        // Only the back button sets RESULT_CANCELED; a submit tap finishes with whatever result a
        // card selection already set.
        if (mBackBtn == v) {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate, so the delegate's setting is in place before the base
        // class initialisation runs.
        getWbxBizActivityDelegate().allowNullCallback();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the slide is still running, cancelling it fires onAnimationCancel, which removes its
        // listeners.
        if (mListLlAnimator != null) {
            mListLlAnimator.cancel();
            mListLlAnimator = null;
        }
    }

    @Override
    public void onInitView() {
        super.onInitView();
        // Tapping the root layout cancels and closes the dialog.
        findViewById(R.id.root_ll).setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        mListLl = findViewById(R.id.list_ll);
        mListLl.post(resizeLayout());
        mBackBtn = findViewById(R.id.back_btn);
        mSubmitBtn = findViewById(R.id.submit_btn);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            final int dp12 = (int) AndroidX.dp2px(PayCardListDialogActivity.this, 12);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                // Only the last item, which onInjectAdapterData makes the appended add entry, gets
                // 12 dp of bottom space. An empty list, or any exception such as one from a
                // missing adapter, leaves the offsets untouched.
                try {
                    int count = parent.getAdapter().getItemCount();
                    if (count <= 0) {
                        return;
                    }
                    int position = parent.getChildAdapterPosition(view);
                    if (position == (count - 1)) {
                        outRect.bottom = dp12;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mAdapter = new OwnPaycodeCardAdapter(new WbxImageLoader(this), getDefCardBean());
        recyclerView.setAdapter(mAdapter);

        mAdapter.setItemClickListener(t -> {
            // An item of non-zero type drops the default card from the intent, returns RESULT_OK
            // without one and closes at once. A type-0 item puts the chosen card in the intent as
            // RESULT_OK but keeps the dialog open until a later close delivers it.
            if (mAdapter.getItemType(t.getValue()) != 0) {
                getIntent().removeExtra(KEY_DEF_CARDBEAN);
                setResult(Activity.RESULT_OK
                        , getIntent()
                );
                finish();
            } else {
                setResult(Activity.RESULT_OK
                        , getIntent().putExtra(KEY_DEF_CARDBEAN
                                , (Parcelable) t.getValue()
                        )
                );
            }
        });
        getWbxBizActivityDelegate().setButtonWidgetDecorationByEnable(mSubmitBtn
                , true
        );
    }

    @Override
    public void onInitViewData(Bundle savedInstanceState) {
        super.onInitViewData(savedInstanceState);
        mPayCardListPresenterApi.httpRequestPaycodeQueryPaymentModelList();
    }

    @Override
    public void onInjectAdapterData(List<CardBean> list) {
        // Each card is wrapped as an item and the add entry goes last, so the list always ends
        // with it, even when there are no cards.
        List<OwnPaycodeCardAdapter.ItemEntity<?>> collect = ListX.map(list, OwnPaycodeCardAdapter.ItemEntity::wrap);
        collect.add(OwnPaycodeCardAdapter.ItemEntity.ADD_ITEM);
        mAdapter.setData(collect);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewX.setOnClickRestrictedListener(null
                , mBackBtn
                , mSubmitBtn
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The restricted listener is attached only while resumed and is removed again in onPause.
        ViewX.setOnClickRestrictedListener(this
                , mBackBtn
                , mSubmitBtn
        );
    }
}
