/*
 * Handles the confirm request and the two animations for AgreementActivity. agreementConfirm shows
 * loading and sends the bean's id through getWePayApi(). On a SUCCESS status it returns the bean
 * with RESULT_OK and finishes the page, and in auth mode it goes on to the next business once no
 * agreement page is left open. Any other status shows the cause as a toast, and failures go to
 * handleFailure. Each animator field is non-null only while its animation exists, which blocks
 * duplicates; a pause flag holds back starting until onActivityResume, and onDestroy cancels both.
 */
package com.fenretix.sdk.wepay.features.agreement;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.domain.bean.AgreementBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.AgreementConfirmBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ViewX;
import com.fenretix.utils.widget.ToastX;

public class AgreementPresenter extends AbstractWbxMixinDelegatePresenter<AgreementApi> implements AgreementPresenterApi {

    private ObjectAnimator showBottomConfirmAnimation;
    private AnimatorSet showCenterHintAnimation;
    private boolean isPauseAnimation;

    @Override
    public void setAttach(Activity activity) {
    }

    /**
     * 协议确认请求
     *
     * @param bean 协议对象
     */
    @Override
    public void agreementConfirm(final AgreementBean bean) {
        // Loading is turned off in the response callback before the status is checked.
        handlerLoading(true);
        DebugLogUtils.e(bean.toString());
        // Tracking points are recorded before the request, on response with status and cause, and
        // on failure with the failure cause.
        UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "准备发起证书确认请求");
        getWePayApi().agreementConfirm(new AgreementConfirmBO(bean.getId()), (response) -> {
            handlerLoading(false);
            final String cause = response.getCause();
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "证书确认请求成功", MapX.toMap(new Pair<>("status", response.getStatus())),
                    null, MapX.toMap(new Pair<>("cause", cause)));
            if (MerchantStatus.SUCCESS == response.getStatus()) {
                Activity activity = (Activity) getContext();
                // The "KEY_BEAN" literal matches AgreementActivity.KEY_BEAN, so the caller reads
                // the confirmed bean under the same key.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("KEY_BEAN", bean));
                // finish runs before the last-page check, so this page already reports isFinishing
                // and is not counted as open.
                activity.finish();
                // As an auth item the pages are the business node itself: once the last open page
                // is confirmed, the business goes on.
                if (wbxBundle.isAuthItem() && isLastAgreementPage()) {
                    wbxController.nextBusiness();
                }
            } else {
                ToastX.makeText((Activity) getContext(), response.getCause(), Toast.LENGTH_LONG).show();
            }
        }, (Failure failure) -> {
            UserBehaviorTrackService.point(wbxBundle.getEvokeCode().name(), "证书确认请求失败", null, null, MapX.toMap(new Pair<>("cause", failure.getCause())));
            handleFailure(failure);
        });
    }

    /**
     * Returns true when every AgreementActivity that WbxContext lists is finishing, and also when
     * the list is empty.
     */
    private static boolean isLastAgreementPage() {
        for (Activity page : WbxContext.getInstance().findActivityList(new Class[]{AgreementActivity.class})) {
            if (!page.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void showBottomConfirmAnimation(View target) {
        // A non-null field means an animation already exists, so a repeated call is ignored until
        // it ends or is cancelled.
        if (showBottomConfirmAnimation == null && target != null) {
            // Animates from the current offset, which the activity sets to the spacer height, back
            // to 0.
            showBottomConfirmAnimation = ObjectAnimator.ofFloat(target, "translationY", target.getTranslationY(), 0);
            showBottomConfirmAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Object target = ((ObjectAnimator) animation).getTarget();
                    if (target instanceof View) {
                        ViewX.visible((View) target);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // End calls the same code as cancel, so both paths clear the listeners and the
                    // field and allow a new animation later.
                    animation.removeAllListeners();
                    showBottomConfirmAnimation = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    this.onAnimationCancel(animation);
                }
            });
            showBottomConfirmAnimation.setInterpolator(new DecelerateInterpolator());
            showBottomConfirmAnimation.setDuration(target.getResources().getInteger(android.R.integer.config_longAnimTime));
            // While paused, the animator is only built; onActivityResume starts it.
            if (!isPauseAnimation) showBottomConfirmAnimation.start();
        }
    }

    @Override
    public void showCenterHintAnimation(final View target) {
        if (showCenterHintAnimation == null && target != null) {
            final long duration = target.getResources().getInteger(android.R.integer.config_mediumAnimTime);
            // The set is built after a delay of the medium animation time and is skipped if the
            // activity is finishing by then; the field stays null during the delay.
            target.postDelayed(() -> {
                if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
                    return;
                }
                showCenterHintAnimation = new AnimatorSet();
                // Fades in over the medium time, holds full alpha for 2300 ms (1 to 1), then fades
                // out over the medium time.
                showCenterHintAnimation.playSequentially(
                        ObjectAnimator.ofFloat(target, "alpha", 0, 1).setDuration(duration),
                        ObjectAnimator.ofFloat(target, "alpha", 1, 1).setDuration(2300),
                        ObjectAnimator.ofFloat(target, "alpha", 1, 0).setDuration(duration));
                showCenterHintAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ViewX.visible(target);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animation.removeAllListeners();
                        showCenterHintAnimation = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        this.onAnimationCancel(animation);
                        // After the fade-out the hint is made invisible, not gone, so the layout
                        // does not shift.
                        ViewX.invisible(target);
                    }

                });
                showCenterHintAnimation.setInterpolator(new DecelerateInterpolator());
                if (!isPauseAnimation) showCenterHintAnimation.start();
            }, duration);
        }
    }

    @Override
    public void onActivityPause() {
        isPauseAnimation = true;
    }

    @Override
    public void onActivityResume() {
        isPauseAnimation = false;
        // isStarted is false only for an animator built while paused, so animations already
        // running are not restarted.
        if (showCenterHintAnimation != null && !showCenterHintAnimation.isStarted())
            showCenterHintAnimation.start();
        if (showBottomConfirmAnimation != null && !showBottomConfirmAnimation.isStarted())
            showBottomConfirmAnimation.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel fires onAnimationCancel, which also clears the field.
        if (showBottomConfirmAnimation != null) {
            showBottomConfirmAnimation.cancel();
        }
        if (showCenterHintAnimation != null) {
            showCenterHintAnimation.cancel();
        }
    }
}
