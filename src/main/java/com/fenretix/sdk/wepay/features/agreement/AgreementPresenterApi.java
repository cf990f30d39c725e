/*
 * Presenter contract of the agreement screen: attach to an activity, confirm an agreement, animate
 * given views, and follow the activity's pause and resume.
 */
package com.fenretix.sdk.wepay.features.agreement;

import android.app.Activity;
import android.view.View;

import com.fenretix.sdk.wepay.domain.bean.AgreementBean;

public interface AgreementPresenterApi {

    void setAttach(Activity activity);

    void agreementConfirm(AgreementBean bean);

    void showBottomConfirmAnimation(View target);

    void showCenterHintAnimation(View target);

    void onActivityPause();

    void onActivityResume();
}
