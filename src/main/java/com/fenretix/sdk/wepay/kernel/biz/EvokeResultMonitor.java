/*
 * Delivers the end result of each business flow to registered listeners. Registration and dispatch
 * share one listener list guarded by the instance lock. Listeners are held through soft
 * references, so whoever registers one must keep its own strong reference to it. Triggering by
 * AuthType first records a tracking point and, in debug builds, shows a toast. It then snapshots
 * the live listeners and passes each to the per-listener overload on the UI handler thread, which
 * calls the generic callback and then the callback for that type.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.OnEvokeResultListener;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public final class EvokeResultMonitor {

    /**
     * The instance is created when Helper is first initialised, which the JVM does once and
     * thread-safely.
     */
    public static EvokeResultMonitor getInstance() {
        return Helper.getMonitorInstance();
    }

    /**
     * The garbage collector can clear soft references under memory pressure once nothing else
     * holds the listener strongly. Cleared entries are pruned on every add and remove.
     */
    private final List<Reference<OnEvokeResultListener>> mListenerReferenceList = new ArrayList<>();

    private EvokeResultMonitor() {
    }

    private Context getApplicationContext() {
        return WbxContext.getInstance().getApplicationContext();
    }

    public synchronized void addOnEvokeResultListener(OnEvokeResultListener listener) {
        if (listener == null) {
            return;
        }
        // The lambda returns null for cleared entries and for entries holding this same listener
        // (by identity), and those are left out. A listener is therefore stored at most once, and
        // adding it again moves it to the end.
        List<Reference<OnEvokeResultListener>> newRefList = ListX.mapNotNull(mListenerReferenceList, reference -> {
            if (reference.get() == null) {
                return (Reference<OnEvokeResultListener>) null;
            }
            if (reference.get() == listener) {
                return (Reference<OnEvokeResultListener>) null;
            }
            return reference;
        });
        mListenerReferenceList.clear();
        mListenerReferenceList.addAll(newRefList);
        mListenerReferenceList.add(new SoftReference<>(listener));
    }

    public synchronized void removeOnEvokeResultListener(OnEvokeResultListener listener) {
        if (listener == null) {
            return;
        }
        // Applies the same pruning as add but appends nothing. Removing a listener that was never
        // registered still prunes cleared entries.
        List<Reference<OnEvokeResultListener>> newRefList = ListX.mapNotNull(mListenerReferenceList, reference -> {
            if (reference.get() == null) {
                return (Reference<OnEvokeResultListener>) null;
            }
            if (reference.get() == listener) {
                return (Reference<OnEvokeResultListener>) null;
            }
            return reference;
        });
        mListenerReferenceList.clear();
        mListenerReferenceList.addAll(newRefList);
    }

    public synchronized void triggerOnEvokeResult(AuthType authType, Status status, String cause) {
        // A null type returns before anything is tracked or dispatched.
        if (authType == null) {
            return;
        }
        UserBehaviorTrackService.point(authType.name(), "业务执行回调",
                MapX.toMap(new Pair[]{new Pair<>("status", status)}), null,
                MapX.toMap(new Pair[]{new Pair<>("cause", cause)}));
        // Shows a toast on the UI thread in debug builds only, appending the cause only when it is
        // non-empty.
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            AndroidX.runOnUiHandlerThread(() -> {
                if (!TextUtils.isEmpty(cause)) {
                    AndroidX.showToast(getApplicationContext(), authType.getLabel() + ", " + status.name() + ", cause:" + cause);
                } else if (TextUtils.isEmpty(cause)) {
                    AndroidX.showToast(getApplicationContext(), authType.getLabel() + ", " + status.name());
                }
            });
        }
        // The snapshot is taken under the lock, so adds or removes after this point do not affect
        // this dispatch. It is reversed, so the listener added most recently is called first: if A
        // was added before B, B is notified before A.
        List<Reference<OnEvokeResultListener>> references = ListX.reversed(
                ListX.mapNotNull(mListenerReferenceList, it -> it.get() == null ? null : it));
        AndroidX.runOnUiHandlerThread(() -> {
            for (Reference<OnEvokeResultListener> reference : references) {
                // get() runs later on the UI thread and can return null if the listener was
                // collected after the snapshot. The overload ignores a null listener.
                triggerOnEvokeResult(reference.get(), authType, status, cause);
            }
        });
    }

    /**
     * This method is not synchronized and can notify a single listener directly without
     * registering it.
     */
    public void triggerOnEvokeResult(OnEvokeResultListener listener, AuthType authType, Status status, String cause) {
        if (listener == null) {
            return;
        }
        if (authType == null) {
            return;
        }
        AndroidX.runOnUiHandlerThread(() -> {
            // The generic callback always runs first, followed by at most one type-specific
            // callback. Types not named in this chain get only the generic one.
            listener.onEvokeResult(authType, status, cause);
            if (authType == AuthType.VERIFY_CERT) {
                listener.onVerifyCertResult(status, cause);
            } else if (authType == AuthType.FIRSTSET_PASSWORD) {
                listener.onFirstPasswordResult(status, cause);
            } else if (authType == AuthType.ACCESS_SAFETY) {
                listener.onAccessSafetyResult(status, cause);
            } else if (authType == AuthType.ACCESS_CARDlIST) {
                listener.onAccessCardListResult(status, cause);
            } else if (authType == AuthType.VALIDATE_PASSWORD) {
                listener.onValidatePasswordResult(status, cause);
            } else if (authType == AuthType.INSTALL_CERT) {
                listener.onInstallCerResult(status, cause);
            } else if (authType == AuthType.MANUAL_CHECK_CER) {
                listener.onManualCheckCerResult(status, cause);
            } else if (authType == AuthType.AUTO_CHECK_CER) {
                listener.onAutoCheckCerResult(status, cause);
            } else if (authType == AuthType.RECHARGE) {
                listener.onRechargeResult(status, cause);
            } else if (authType == AuthType.TRANSFER) {
                listener.onTransferResult(status, cause);
            } else if (authType == AuthType.WITHHOLDING) {
                listener.onWithholdingResult(status, cause);
            } else if (authType == AuthType.REDPACKET) {
                listener.onRedPacketResult(status, cause);
            } else if (authType == AuthType.APP_PAY) {
                listener.onAppPayResult(status, cause);
            } else if (authType == AuthType.AUTH_PERSON) {
                listener.onAuthPersonResult(status, cause);
            } else if (authType == AuthType.ACCESS_OWN_PAYCODE) {
                listener.onAccessOwnPaycodeResult(status, cause);
            } else if (authType == AuthType.WEB_PAY) {
                listener.onWebPayResult(status, cause);
            } else if (authType == AuthType.SILENCE_RESCIND) {
                listener.onSilenceRescindResult(status, cause);
            }
        });
    }

    public static final class Helper {

        private static final EvokeResultMonitor INSTANCE = new EvokeResultMonitor();

        private Helper() {
        }

        public static EvokeResultMonitor getMonitorInstance() {
            return INSTANCE;
        }
    }

}
