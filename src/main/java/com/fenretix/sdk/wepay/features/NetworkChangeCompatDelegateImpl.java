/*
 * Runs a caller-supplied Blocker on network changes, but only while the host activity is started.
 * On Android N and later it registers a ConnectivityManager.NetworkCallback whose onAvailable runs
 * the blocker. On older versions it registers a broadcast receiver for CONNECTIVITY_ACTION
 * instead. The manager and the listener are built lazily from lifecycle state: the activity comes
 * from onActivityCreated and the blocker from setNetworkChange, so setNetworkChange has to be
 * called before the first onActivityStarted for the listener to carry it. onActivityStarted
 * registers the listener, onActivityStopped unregisters it, and onActivityDestroyed drops all
 * references.
 */
package com.fenretix.sdk.wepay.features;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.fenretix.sdk.wepay.platform.app.delegate.WbxActivityLifecycleDelegateAdapter;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.property.Lazy;

public class NetworkChangeCompatDelegateImpl extends WbxActivityLifecycleDelegateAdapter implements NetworkChangeCompatDelegate {

    /**
     * Used only on N and later, because the delegate checks SDK_INT against N before creating or
     * registering it.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        private final Blocker mBlocker;

        private NetworkCallbackImpl(Blocker blocker) {
            this.mBlocker = blocker;
        }


        @Override
        public void onAvailable(@NonNull Network network) {
            // Called each time a network matching the default request becomes available; the
            // blocker was fixed when this object was built, so a later setNetworkChange does not
            // reach it.
            ObjectX.safeRun(mBlocker, Blocker::block);
        }
    }

    public static class NetworkChangeReceiver extends BroadcastReceiver {
        private final Blocker mBlocker;

        private NetworkChangeReceiver(Blocker blocker) {
            this.mBlocker = blocker;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every CONNECTIVITY_ACTION broadcast, which is sent on loss of connectivity
            // as well as on connect.
            ObjectX.safeRun(mBlocker, Blocker::block);
        }
    }


    private final Lazy<ConnectivityManager> mConnectivityManagerLazy;
    private final Lazy<Object> mNetworkChangeCallbackLazy;

    private Activity mActivity;
    private Blocker mBlocker;

    public NetworkChangeCompatDelegateImpl() {
        mConnectivityManagerLazy = new Lazy<>(() -> (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // mBlocker is read when this supplier runs, not when the constructor runs. This SDK branch
        // must match the casts in onActivityStarted and onActivityStopped, or those casts throw
        // ClassCastException.
        mNetworkChangeCallbackLazy = new Lazy<>(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return new NetworkCallbackImpl(mBlocker);
            } else {
                return new NetworkChangeReceiver(mBlocker);
            }
        });
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mActivity = activity;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        mConnectivityManagerLazy.dispose();
        mNetworkChangeCallbackLazy.dispose();

        mActivity = null;
        mBlocker = null;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mConnectivityManagerLazy.getValue().registerNetworkCallback(
                    // 构建Request，可构建更详细的request，这里用默认
                    new NetworkRequest.Builder().build(),
                    (NetworkCallbackImpl) mNetworkChangeCallbackLazy.getValue()
            );
        } else {
            activity.registerReceiver(
                    (NetworkChangeReceiver) mNetworkChangeCallbackLazy.getValue(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            );
        }

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mConnectivityManagerLazy.getValue().unregisterNetworkCallback((NetworkCallbackImpl) mNetworkChangeCallbackLazy.getValue());
        } else {
            activity.unregisterReceiver((NetworkChangeReceiver) mNetworkChangeCallbackLazy.getValue());
        }
    }

    @Override
    public void setNetworkChange(Blocker blocker) {
        this.mBlocker = blocker;
    }
}
