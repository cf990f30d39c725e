/*
 * Base activity that routes every lifecycle callback to a mixin delegate helper, saves and
 * restores instance state through a BundleSaveInstance, and looks up presenters through an MVP
 * helper. Both helpers are attached in attachBaseContext, so they are ready before onCreate.
 * onCreate notifies the delegates first, then gives the bundle store the saved state and the map
 * from saveInstancePool, then starts the MVP helper. onDestroy tears these down in the same order
 * before calling super. Subclasses supply the layout id and may override saveInstancePool.
 */
package com.fenretix.sdk.wepay.platform.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.platform.app.delegate.MixinActivityDelegateHelper;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxSupportBarActivityDelegate;
import com.fenretix.sdk.wepay.platform.bundle.BundleSaveInstance;
import com.fenretix.sdk.wepay.platform.mvp.MVPHelper;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.function.Supplier;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class WbxBaseAppCompatActivity extends AppCompatActivity {
    /**
     * Gets this activity at construction; onCreate feeds it the map from saveInstancePool, the
     * save and restore callbacks pass it bundles, and onDestroy disposes it.
     */
    private final BundleSaveInstance bundleSaveInstance = new BundleSaveInstance(this);
    private final MVPHelper mMvpHelper = new MVPHelper();
    private final MixinActivityDelegateHelper mMixinActivityDelegateHelper = new MixinActivityDelegateHelper();

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Attaching here, before onCreate, means getDelegate and getPresenterAPI already work
        // during onCreate and in every later callback.
        mMixinActivityDelegateHelper.attach(this);
        mMvpHelper.attach(this);
    }

    public abstract int getLayoutResourcesId();

    @Override
    public void finish() {
        super.finish();
        // Delegates are told only after the platform finish call has been made.
        mMixinActivityDelegateHelper.onActivityFinish(this);
    }

    @SuppressWarnings("unchecked")
    public <T> T getDelegate(Class<T> clazz) {
        return mMixinActivityDelegateHelper.getDelegate(clazz);
    }

    @SuppressWarnings("unchecked")
    public <T> T getPresenterAPI(final Class<T> presenterAPIType) {
        return mMvpHelper.getPresenterAPI(presenterAPIType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the result carries no Intent, the log shows null for data.
        DebugLogUtils.i("WEBOX", String.format(
                Locale.CHINA,
                "%s#onActivityResult >>> requestCode=%d, resultCode=%d, data=%s",
                getClass().getSimpleName(),
                requestCode,
                resultCode,
                (data != null ? data.toString() : null)
        ), null);
        // Delegates see the result after the platform has handled it.
        mMixinActivityDelegateHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMixinActivityDelegateHelper.onActivityCreated(this, savedInstanceState);
        // savedInstanceState is null on a first launch; saveInstancePool is called once per
        // onCreate, so an override gets one fresh map each time.
        bundleSaveInstance.onCreate(savedInstanceState, saveInstancePool());
        mMvpHelper.onCreate(savedInstanceState);
        // Records a tracking point tagged with the concrete subclass's canonical name.
        UserBehaviorTrackService.point(null, String.format(Locale.CHINA, "%s, 页面创建", getClass().getCanonicalName()));
    }

    @Override
    public void onDestroy() {
        // Cleanup runs before super.onDestroy, so helpers and delegates still see a live activity.
        bundleSaveInstance.dispose();
        mMixinActivityDelegateHelper.onActivityDestroyed(this);
        mMvpHelper.detach();
        super.onDestroy();
    }

    /**
     * This class never calls this hook itself; WbxBizBaseAppCompatActivity calls it from onCreate,
     * before onInitViewData.
     */
    public void onInitView() {
        mMixinActivityDelegateHelper.onActivityInitView(this);
    }

    public void onInitViewData(Bundle savedInstanceState) {
        mMixinActivityDelegateHelper.onActivityInitViewData(this, savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mMixinActivityDelegateHelper.onActivityNewIntent(this, intent);
        // setIntent comes after the delegate call, so a delegate that calls getIntent() during
        // onActivityNewIntent still gets the previous intent.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMixinActivityDelegateHelper.onActivityPaused(this);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMixinActivityDelegateHelper.onActivityRestoreInstanceState(this, savedInstanceState);
        // Bundle entries are restored after the platform and the delegates have seen the bundle.
        bundleSaveInstance.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMixinActivityDelegateHelper.onActivityResumed(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Delegate and bundle entries go into outState before the platform adds its own state to
        // the same bundle.
        mMixinActivityDelegateHelper.onActivitySaveInstanceState(this, outState);
        bundleSaveInstance.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mMixinActivityDelegateHelper.onActivityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mMixinActivityDelegateHelper.onActivityStopped(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Without a support-bar delegate the default behavior runs; otherwise the delegate decides
        // and gets super::onSupportNavigateUp as a fallback it may invoke.
        WbxSupportBarActivityDelegate delegate = getDelegate(WbxSupportBarActivityDelegate.class);
        if (delegate == null) {
            return super.onSupportNavigateUp();
        }
        return delegate.onSupportNavigateUp(this, super::onSupportNavigateUp);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
        // Delegates are told about the transition after it has been applied.
        mMixinActivityDelegateHelper.onActivityOverridePendingTransition(this, enterAnim, exitAnim);
    }

    @NonNull
    public Map<String, Supplier<?>> saveInstancePool() {
        return new HashMap<>();
    }
}
