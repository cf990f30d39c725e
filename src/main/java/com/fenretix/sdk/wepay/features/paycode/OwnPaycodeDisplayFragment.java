/*
 * Shows the user's own pay code as a barcode and a QR code, along with the chosen payment card,
 * and refreshes the code on a timer. The fragment forwards lifecycle events to a display
 * presenter, which in turn shares a paycode presenter obtained from the host OwnPaycodeActivity.
 * Each display builds a code string, appending a card-derived suffix, and pushes it to any open
 * full-screen barcode or QR page. It renders both bitmaps on background handlers and schedules the
 * next refresh after the code's display time. Card selection results either update the cached card
 * or start an add-bank-card flow.
 */
package com.fenretix.sdk.wepay.features.paycode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.CheckPasswordType;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokePlusBO;
import com.fenretix.sdk.wepay.kernel.biz.bo.PaymentAccountBO;
import com.fenretix.sdk.wepay.kernel.biz.paycode.PaycodeEntity;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WbxImageLoader;
import com.fenretix.sdk.wepay.platform.app.WbxBaseFragment;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegate;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenter;
import com.fenretix.sdk.wepay.platform.mvp.annotations.InjectPresenterFiled;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Delegates;
import com.fenretix.utils.property.Lazy;
import com.fenretix.zxing.wrapper.encode.CodeCreator;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@InjectPresenter(OwnPaycodeDisplayPresenter.class)
public class OwnPaycodeDisplayFragment extends WbxBaseFragment implements OwnPaycodeDisplayApi, ViewX.OnClickRestrictedListener {

    /**
     * Request code used for the card picker; onActivityResult only handles results carrying this
     * value.
     */
    private static final int REQUEST_CODE = 6775;

    /**
     * Resolved on first use by casting the host activity, so the fragment must be attached to an
     * OwnPaycodeActivity before getPresenter is called.
     */
    private final Lazy<OwnPaycodePresenterApi> mPresenterLazy = new Lazy<>(() -> ((OwnPaycodeActivity) getActivity()).getOwnPaycodePresenterApi());

    @InjectPresenterFiled
    private OwnPaycodeDisplayPresenterApi mOwnPaycodeDisplayPresenterApi;
    /**
     * Main-thread handler that holds the single pending "display time elapsed" refresh; every new
     * display clears it before posting again.
     */
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(() -> new Handler(Looper.getMainLooper()));
    private final Lazy<WbxImageLoader> mWbxImageLoader = new Lazy<>(() -> new WbxImageLoader(getContext()));

    private ImageView mBarcodeImg;
    private ImageView mQrcodeImg;
    private TextView mOwnBankCardTv;
    private ImageView mCardImg;
    private RelativeLayout mPayOrderRL;

    /**
     * Time of the last successful display; zero means nothing has been displayed yet, so onStart
     * skips its staleness check.
     */
    private long startTimestamp = 0;
    /**
     * Set just before opening a full-screen code page so that the following onPause keeps token
     * polling alive; onPause resets it every time.
     */
    private boolean isPauseTimerQueryPaycodeToken;
    /**
     * Starts from the globally cached card, and its callback runs with the old and new value on
     * each setValue. A non-null card triggers a redisplay because the code suffix depends on the
     * card's wallet bind number; null restores the default label and icon.
     */
    private final Delegates<CardBean> mLastCardDelegate = new Delegates<>(WbxContext.getInstance().getCacheCardBean(), (oldValue, cardBean) -> {
        mOwnBankCardTv.setText(cardBean != null ? cardBean.getLabelName(getContext(), false) : getString(R.string.wbx_sdk_title_my_bank_card));
        if (cardBean != null) {
            mOwnPaycodeDisplayPresenterApi.postUpdateDisplayPaycode();
            mWbxImageLoader.getValue().load(mCardImg, cardBean.getBankLogoUrl(), R.drawable.wbx_sdk_ic_paycard);
        } else {
            mCardImg.setImageResource(R.drawable.wbx_sdk_ic_paycard);
        }
    });

    /**
     * Returns "" for a null entity and the raw code when it is empty or shorter than 4 characters.
     */
    private String getNewPayCode(PaycodeEntity paycodeEntity) {
        if (paycodeEntity == null) return "";
        String payCodeBO = paycodeEntity.getPaycode();
        if (TextUtils.isEmpty(payCodeBO) || payCodeBO.length() < 4) return payCodeBO;
        CardBean cardBean = WbxContext.getInstance().getCacheCardBean();
        if (cardBean != null) {
            String cardNo = cardBean.getWalletBindNumber();
            if (!TextUtils.isEmpty(cardNo)) {
                try {
                    char[] code = payCodeBO.toCharArray();
                    // The 3rd- and 4th-from-last characters must be digits, and the card number
                    // must parse as an int; otherwise parseInt throws and the raw code is
                    // returned.
                    int xor0 = Integer.parseInt("" + code[code.length - 3]);
                    int xor1 = Integer.parseInt("" + code[code.length - 4]);

                    // Example: for a code ending "5731" with card number "3", xor0=7 and xor1=5,
                    // so 3^7^5=1, giving the suffix "01" and the result "...573101".
                    String suffix = "" + (Integer.parseInt(cardNo) ^ xor0 ^ xor1);
                    return payCodeBO + ((suffix.length() == 1) ? "0" + suffix : suffix);
                } catch (Exception e) {
                    PLogUtil.e("生成付款码尾缀号失败", e);
                }
            }
        }

        return payCodeBO;
    }

    private OwnPaycodePresenterApi getPresenter() {
        return mPresenterLazy.getValue();
    }

    @Override
    public void finishOwnPaycodeActivity() {
        // Goes through ObjectX.safeRun rather than calling the activity directly, because the
        // fragment may already be detached.
        ObjectX.safeRun(getActivity(), ComponentActivity::onBackPressed);
    }

    @Override
    public boolean isDestroy() {
        // Reports the fragment as unusable once either its view or its activity is gone.
        return getView() == null
                || getActivity() == null
                ;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView may return the superclass view instead of the pay code layout, so the setup
        // only runs when a view exists.
        if (getView() != null) {
            OwnPaycodeActivity activity = (OwnPaycodeActivity) getActivity();
            activity.runOnUiThread(activity::checkAuthFreePasswordDelegate);
            mOwnPaycodeDisplayPresenterApi.postUpdateDisplayPaycode();
            mOwnPaycodeDisplayPresenterApi.httpRequestPaycodeQueryPaymentModelList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results from the card picker that carry an intent are handled.
        if (REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            CardBean cardBean = data.getParcelableExtra("KEY_DEF_CARDBEAN");
            if (cardBean != null) {
                WbxContext.getInstance().setCacheCardBean(cardBean);
                mLastCardDelegate.setValue(cardBean);
            }
            // An OK result with no card leads to the bank card binding flow. The evoke data is
            // copied three levels deep (account, plus BO, evoke) with supportCredit=true,
            // checkPwdType=BIND_BANK_CARD and requestId "6775". It then pushes password, add card,
            // SMS and result steps, and nextBusiness starts them.
            if (cardBean == null) {
                WbxBundleActivityDelegate bundleActivityDelegate = ((OwnPaycodeActivity) getActivity()).getWbxBundle();

                PaymentAccountBO paymentAccountBO = bundleActivityDelegate.getEvoke().getPlusBO().getPaymentAccountBO()
                        .copy(MapX.toMap(new Pair[]{new Pair<>("supportCredit", Boolean.TRUE)}))
                        ;

                EvokePlusBO plusBO = bundleActivityDelegate.getEvoke().getPlusBO().copy(
                        MapX.toMap(new Pair[]{new Pair<>("paymentAccountBO", paymentAccountBO)})
                );

                EvokeBO evokeBO = bundleActivityDelegate.getEvoke().copy(MapX.toMap(new Pair[]{
                        new Pair<>("checkPwdType", CheckPasswordType.BIND_BANK_CARD),
                        new Pair<>("requestId", String.valueOf(requestCode)),
                        new Pair<>("plusBO", plusBO)
                }));

                ((OwnPaycodeActivity) getActivity()).getWbxController()
                        .pushBusiness(Arrays.asList(
                                EvokeCode.CHECK_PASSWORD,
                                EvokeCode.ADD_BANK_CARD,
                                EvokeCode.CHECK_SMS,
                                EvokeCode.ACCESS_EVOKE_RESULT
                        ), evokeBO)
                        .nextBusiness()
                ;
            }
        }
    }


    @Override
    public void onClickRestricted(View v) {
        // Clicks are ignored once the view or activity is gone, or while no current pay code
        // exists.
        if (getView() == null || getActivity() == null) {
            return;
        }

        PaycodeEntity paycodeEntity = mOwnPaycodeDisplayPresenterApi.getCurrentPaycode();
        if (paycodeEntity == null) {
            return;
        }

        if (v == mBarcodeImg) {
            // Setting this flag keeps the token query running across the onPause caused by opening
            // the full-screen page.
            isPauseTimerQueryPaycodeToken = true;
            PayBarcodeLandActivity.toHere(getActivity(), getNewPayCode(paycodeEntity));
        } else if (v == mQrcodeImg) {
            isPauseTimerQueryPaycodeToken = true;
            PayQrcodeActivity.toHere(getActivity(), getNewPayCode(paycodeEntity));
        } else if (v == mPayOrderRL) {
            Activity activity = getActivity();

            // Opens the card picker preselected with the card currently shown; its answer arrives
            // in onActivityResult.
            PayCardListDialogActivity.toHere(activity, REQUEST_CODE, mLastCardDelegate.getValue());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The shared paycode presenter is injected before super.onCreate, so it is available to
        // the display presenter from the start of the lifecycle.
        mOwnPaycodeDisplayPresenterApi.injectOwnPaycodePresenterApi(getPresenter());
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The pay code layout is inflated only when the presenter reports at least one unused,
        // valid code; otherwise the superclass view is used and the view fields stay unset.
        return getPresenter().getPaycodeCountByNonUsageWithNonInvalid() > 0 ?
                inflater.inflate(R.layout.wbx_sdk_fragment_own_paycode, container, false)
                : super.onCreateView(inflater, container, savedInstanceState)
                ;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lazies are disposed along with the view so that a recreated view gets a fresh
        // handler, presenter lookup and image loader; pending refreshes are removed first.
        mPresenterLazy.dispose();
        mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        mUIHandlerLazy.dispose();
        mWbxImageLoader.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are detached while paused and reattached in onResume, so clicks are only
        // handled while resumed.
        ViewX.setOnClickRestrictedListener(null, mBarcodeImg, mQrcodeImg, mPayOrderRL);
        // Polling stops on an ordinary pause, but not on one caused by opening a full-screen code
        // page.
        if (!isPauseTimerQueryPaycodeToken) {
            this.mOwnPaycodeDisplayPresenterApi.stopQueryPaycodeOrderTokenHandlerMessages();
        }
        isPauseTimerQueryPaycodeToken = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewX.setOnClickRestrictedListener(this, mBarcodeImg, mQrcodeImg, mPayOrderRL);
        this.mOwnPaycodeDisplayPresenterApi.restartQueryPaycodeOrderTokenHandlerMessages();
    }

    @Override
    public void onStart() {
        super.onStart();
        long now = System.currentTimeMillis();
        PaycodeEntity paycodeEntity = mOwnPaycodeDisplayPresenterApi.getCurrentPaycode();
        // Catches up on a refresh that may have been cancelled in onStop. Example: with
        // displayTime 60000 and 75000 ms since the last display, a new code is requested.
        if (paycodeEntity != null && startTimestamp > 0 && (now - startTimestamp) > paycodeEntity.getDisplayTime()) {
            mOwnPaycodeDisplayPresenterApi.postUpdateDisplayPaycode();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending refreshes are dropped only when the screen is off; onStart later detects the
        // expired code by elapsed time instead.
        if (!AndroidX.isScreenOn(getContext())) {
            mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBarcodeImg = view.findViewById(R.id.barcode_img);
        mQrcodeImg = view.findViewById(R.id.qrcode_img);
        mPayOrderRL = view.findViewById(R.id.rl_pay_order);
        mOwnBankCardTv = view.findViewById(R.id.own_bank_card_tv);
        mCardImg = view.findViewById(R.id.card_img);
    }

    @Override
    public void postClearCodeImage() {
        // Resource id 0 clears each image before the refresh fragment replaces this one.
        mBarcodeImg.setImageResource(0);
        mQrcodeImg.setImageResource(0);
        getPresenter().getViewAPI().replaceFragment(new OwnPaycodeRefreshFragment());
    }

    @Override
    public void postDisplayPaycode(PaycodeEntity paycodeEntity) {
        // After each display, the timestamp is recorded, earlier refreshes are removed, and
        // invalid codes are deleted and the next code shown once displayTime ms have passed.
        postDisplayPaycode(paycodeEntity, v -> {
            startTimestamp = System.currentTimeMillis();
            mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
            mUIHandlerLazy.getValue().postDelayed(() -> {
                mOwnPaycodeDisplayPresenterApi.postDeleteInvalidPaycode();
                mOwnPaycodeDisplayPresenterApi.postDisplayPaycode();
            }, paycodeEntity.getDisplayTime());
        });
    }

    private void postDisplayPaycode(PaycodeEntity paycodeEntity, Consumer<PaycodeEntity> consumer) {

        // Without a view or activity nothing is posted, so no refresh is scheduled by this call.
        if (getView() == null || getActivity() == null) {
            return;
        }

        String displayCode = getNewPayCode(paycodeEntity);

        Activity activity = WbxContext.getInstance().peekActivity();

        // A full-screen page on top gets the new code directly. Otherwise every still-living
        // barcode or QR page found in the activity list is updated, so background pages show the
        // current code when the user returns.
        if (activity instanceof PayBarcodeLandActivity) {
            ((PayBarcodeLandActivity) activity).postBarcode(displayCode);
        } else if (activity instanceof PayQrcodeActivity) {
            ((PayQrcodeActivity) activity).postQrcode(displayCode);
        } else {
            for (Activity openActivity : WbxContext.getInstance().findActivityList(new Class[]{PayBarcodeLandActivity.class, PayQrcodeActivity.class})) {
                if (openActivity.isDestroyed()) continue; // 不需要考虑已销毁的页面
                if (openActivity instanceof PayBarcodeLandActivity) {
                    ((PayBarcodeLandActivity) openActivity).postBarcode(displayCode);
                } else if (openActivity instanceof PayQrcodeActivity) {
                    ((PayQrcodeActivity) openActivity).postQrcode(displayCode);
                }
            }
        }

        // The barcode is rendered at 320x90 dp converted to pixels; the task is created here but
        // only started inside the matrix runnable.
        Callable<Bitmap> barcodeCallable = () -> CodeCreator.createBarCode(
                displayCode,
                (int) AndroidX.dp2px(getContext(), 320),
                (int) AndroidX.dp2px(getContext(), 90)
        );
        FutureTask<Bitmap> barcodeFutureTask = new FutureTask<>(barcodeCallable);

        // The QR image width is read now. If it is still 0, the view has not been measured yet,
        // and the work below is handed to runOnUiThread, which queues it when called off the main
        // thread.
        int ivQrcodeUnLockWidth = mQrcodeImg.getMeasuredWidth();
        Runnable matrix = () -> {
            Callable<Bitmap> qRCodeCallable = () -> CodeCreator.createQRCode(
                    displayCode,
                    mQrcodeImg.getMeasuredWidth()
            );

            FutureTask<Bitmap> qRCodeFutureTask = new FutureTask<>(qRCodeCallable);

            // Both bitmaps are generated on the task handler, while the loader handler waits up to
            // 3 seconds for each, with null as the fallback. Only non-null bitmaps are applied,
            // and only while an activity is attached.
            WbxContext.getInstance().getEhkTaskHandler().post(barcodeFutureTask);
            WbxContext.getInstance().getEhkTaskHandler().post(qRCodeFutureTask);

            WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
                Bitmap barcode = ObjectX.get(barcodeFutureTask, null, 3, TimeUnit.SECONDS);
                if (barcode != null && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        mBarcodeImg.setImageBitmap(barcode);
                    });
                }

                Bitmap qrcode = ObjectX.get(qRCodeFutureTask, null, 3, TimeUnit.SECONDS);
                if (qrcode != null && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        mQrcodeImg.setImageBitmap(qrcode);
                    });
                }
            });

            // The consumer runs as soon as the tasks are queued, so the refresh timer starts
            // before the bitmaps are shown.
            ObjectX.safeRun(consumer, v -> v.accept(paycodeEntity));
        };

        if (ivQrcodeUnLockWidth == 0) {
            getActivity().runOnUiThread(matrix);
        } else {
            matrix.run();
        }
    }

    public void reHttpRequestPaycodeQueryPaymentModelList() {
        // Clearing the cached card lets setDefaultBindCard adopt whatever default the new query
        // returns.
        WbxContext.getInstance().setCacheCardBean(null);
        mOwnPaycodeDisplayPresenterApi.httpRequestPaycodeQueryPaymentModelList();
    }

    @Override
    public void setDefaultBindCard(CardBean cardBean) {
        // The server default is applied only when no card is cached, so a card the user picked
        // survives later queries; either branch still runs the card callback on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (WbxContext.getInstance().getCacheCardBean() == null) {
                WbxContext.getInstance().setCacheCardBean(cardBean);
                mLastCardDelegate.setValue(cardBean);
            } else {
                mLastCardDelegate.setValue(WbxContext.getInstance().getCacheCardBean());
            }
        });
    }
}
