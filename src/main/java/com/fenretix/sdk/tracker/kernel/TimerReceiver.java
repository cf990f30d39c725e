/*
 * Receives the upload timer broadcasts and, by action, wakes the user behavior uploader (after
 * refreshing its tracker config) or the network behavior uploader; any other action is only
 * logged.
 */
package com.fenretix.sdk.tracker.kernel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenretix.sdk.tracker.kernel.net.NetworkBehaviorTrackUploader;
import com.fenretix.sdk.tracker.kernel.user.UserBehaviorTrackUploader;
import com.fenretix.sdk.wepay.utlis.LogUtil;

public class TimerReceiver extends BroadcastReceiver {

    /**
     * Action names are prefixed with the package name, so the same strings differ per host app.
     */
    public static String ACTION_UPLOAD_USER_BEHAVIOR_TIMER(Context context) {
        return context.getPackageName() + ".com.fenretix.tracker.ACTION_UPLOAD_USER_BEHAVIOR_TIMER";
    }

    public static String ACTION_UPLOAD_NETWORK_BEHAVIOR_TIMER(Context context) {
        return context.getPackageName() + ".com.fenretix.tracker.ACTION_UPLOAD_NETWORK_BEHAVIOR_TIMER";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(new StringBuilder("ACTION = ").append(intent.getAction()).toString());
        if (ACTION_UPLOAD_USER_BEHAVIOR_TIMER(context).equals(intent.getAction())) {
            // user track
            UserBehaviorTrackUploader.INSTANCE.refreshConfigOfTracker();
            UserBehaviorTrackUploader.INSTANCE.notifyLooper();
            // Returning here keeps a user timer from also reaching the network check.
            return;
        }

        if (ACTION_UPLOAD_NETWORK_BEHAVIOR_TIMER(context).equals(intent.getAction())) {
            // net track
            NetworkBehaviorTrackUploader.INSTANCE.notifyLooper();
        }
    }
}
