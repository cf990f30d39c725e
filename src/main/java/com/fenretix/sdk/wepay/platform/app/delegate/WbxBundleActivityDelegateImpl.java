/*
 * Holds the Evoke payload an Activity was started with and keeps it across recreation and new
 * intents. On creation the @SaveInstance fields are filled through BundleSaveInstance, which is
 * handed one supplier per key that reads the same-named Intent extra. On save and restore the same
 * helper writes to and reads from the Bundle. If no EvokeBO is present after creation or after a
 * new intent, and allowNullEvoke was not called beforehand, the Activity is finished. The update
 * methods forward new EvokeBO values to whichever listeners were bound, and only updateEvoke also
 * replaces the held value.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.biz.bo.EvokeBO;
import com.fenretix.sdk.wepay.platform.bundle.BundleSaveInstance;
import com.fenretix.sdk.wepay.platform.bundle.SaveInstance;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Consumer1;
import com.fenretix.utils.function.Supplier;

import java.util.Locale;

public class WbxBundleActivityDelegateImpl extends WbxActivityLifecycleDelegateAdapter
        implements WbxBundleActivityDelegate {

    @SaveInstance("EVOKE")
    private EvokeBO evoke;

    @SaveInstance("EVOKE_CODE")
    private EvokeCode evokeCode;

    @SaveInstance("ORIGIN_EVOKE_CODE")
    private EvokeCode originEvokeCode;

    @SaveInstance("HAS_AUTH_ITEM")
    private boolean isAuthItem;

    /**
     * Must be set before onActivityCreated or onActivityNewIntent runs for it to prevent the
     * finish there.
     */
    private boolean isAllowNullEvoke;

    private Consumer<EvokeBO> updateCheckoutCounterEvokeListener;
    private Consumer1<EvokeCode, EvokeBO> updateEvokeListener;
    private Consumer<EvokeBO> updateRootEvokeListener;

    private final BundleSaveInstance bundleSaveInstance = new BundleSaveInstance(this);

    @Override
    public void allowNullEvoke() {
        isAllowNullEvoke = true;
    }

    @Override
    public void bindUpdateBranchEvoke(Consumer1<EvokeCode, EvokeBO> updateEvokeListener) {
        this.updateEvokeListener = updateEvokeListener;
    }

    @Override
    public void bindUpdateCheckoutCounterEvoke(Consumer<EvokeBO> consumer) {
        this.updateCheckoutCounterEvokeListener = consumer;
    }

    @Override
    public void bindUpdateRootEvoke(Consumer<EvokeBO> updateRootEvokeListener) {
        this.updateRootEvokeListener = updateRootEvokeListener;
    }

    @Nullable
    @Override
    public EvokeBO getEvoke() {
        return evoke;
    }

    @Override
    public EvokeCode getEvokeCode() {
        return evokeCode;
    }

    @Override
    public EvokeCode getOriginEvokeCode() {
        return originEvokeCode;
    }

    @Override
    public boolean isAuthItem() {
        return isAuthItem;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        final Intent intent = activity.getIntent();
        // A non-null state means the system is recreating the Activity; it is only logged here,
        // and restoring the fields is left to bundleSaveInstance.
        if (null != savedInstanceState) {
            DebugLogUtils.e(
                    String.format(Locale.CHINA, "%s, 意外关闭,重新创建", activity.getClass().getCanonicalName()));
        }

        bundleSaveInstance.onCreate(
                savedInstanceState,
                MapX.toMap(new Pair[]{
                        new Pair<>("EVOKE", (Supplier<Object>) () -> intent.getParcelableExtra("EVOKE")),
                        new Pair<>("EVOKE_CODE", (Supplier<Object>) () -> intent.getParcelableExtra("EVOKE_CODE")),
                        new Pair<>("ORIGIN_EVOKE_CODE", (Supplier<Object>) () -> intent.getParcelableExtra("ORIGIN_EVOKE_CODE")),
                        new Pair<>("HAS_AUTH_ITEM", (Supplier<Object>) () -> intent.getBooleanExtra("HAS_AUTH_ITEM", false))
                })
        );

        // Checked after bundleSaveInstance.onCreate so that an EvokeBO coming from either the
        // saved state or the intent counts as present.
        if (!isAllowNullEvoke && evoke == null) {
            PLogUtil.e(
                    String.format(Locale.CHINA,
                            "%s#onActivityCreated, 该页面属于业务保护页面，不允许'Null-Evoke'的情况启动该页面",
                            activity.getClass().getCanonicalName()));
            activity.finish();
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        super.onActivityDestroyed(activity);
        bundleSaveInstance.dispose();
        updateEvokeListener = null;
    }

    @Override
    public void onActivityNewIntent(@NonNull Activity activity, Intent intent) {
        super.onActivityNewIntent(activity, intent);
        // Reads the new intent directly, with no Bundle fallback: each missing extra resets its
        // field to null, or to false for HAS_AUTH_ITEM, replacing what the earlier intent
        // supplied.
        evoke = intent.getParcelableExtra("EVOKE");
        evokeCode = intent.getParcelableExtra("EVOKE_CODE");
        originEvokeCode = intent.getParcelableExtra("ORIGIN_EVOKE_CODE");
        isAuthItem = intent.getBooleanExtra("HAS_AUTH_ITEM", false);
        if (!isAllowNullEvoke && evoke == null) {
            PLogUtil.e(
                    String.format(Locale.CHINA,
                            "%s#onNewIntent, 该页面属于业务保护页面，不允许'Null-Evoke'的情况启动该页面",
                            activity.getClass().getCanonicalName()));
            activity.finish();
        }
    }

    @Override
    public void onActivityRestoreInstanceState(@NonNull Activity activity, @NonNull Bundle savedInstanceState) {
        bundleSaveInstance.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {
        // Guards the @Nullable parameter; with no outState nothing is saved.
        if (null != outState) {
            bundleSaveInstance.onSaveInstanceState(outState);
        }
    }

    @Override
    public void updateCheckoutCounterEvoke(EvokeBO evokeBO) {
        ObjectX.safeRun(updateCheckoutCounterEvokeListener, consumer -> consumer.accept(evokeBO));
    }

    @Override
    public void updateEvoke(EvokeBO evoke) {
        // Stores the value before notifying, so a listener calling getEvoke sees the new one;
        // evokeCode is passed along unchanged.
        this.evoke = evoke;
        ObjectX.safeRun(updateEvokeListener, consumer -> consumer.accept(evokeCode, evoke));
    }

    @Override
    public void updateRootEvoke(EvokeBO evokeBO) {
        // Leaves the held evoke as it is and only forwards the value, just as
        // updateCheckoutCounterEvoke does.
        ObjectX.safeRun(updateRootEvokeListener, consumer -> consumer.accept(evokeBO));
    }
}
