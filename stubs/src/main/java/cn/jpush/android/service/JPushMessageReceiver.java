/*
 * Only six callbacks are dispatched here, each only from this stub's own broadcast; JPush's
 * receiver has more, such as onNotifyMessageOpened and onTagOperatorResult.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Stand-in for JPush's cn.jpush.android.service.JPushMessageReceiver (the Android client is not
 * served by any registry here). The app's subclass is declared in its manifest with an
 * intent-filter for JPushInterface.ACTION_RECEIVER_MESSAGE; each delivery of the JPushInterface
 * stand-in reaches the matching callback below, on the main thread.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!JPushInterface.ACTION_RECEIVER_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra(JPushInterface.EXTRA_TYPE);
        Object content = intent.getSerializableExtra(JPushInterface.EXTRA_CONTENT);
        if (JPushInterface.TYPE_REGISTER.equals(type)) {
            onRegister(context, (String) content);
        } else if (JPushInterface.TYPE_CONNECTED.equals(type)) {
            onConnected(context, (Boolean) content);
        } else if (JPushInterface.TYPE_NOTIFICATION.equals(type)) {
            onNotifyMessageArrived(context, (NotificationMessage) content);
        } else if (JPushInterface.TYPE_IN_APP_MESSAGE.equals(type)) {
            onInAppMessageArrived(context, (NotificationMessage) content);
        } else if (JPushInterface.TYPE_CUSTOM_MESSAGE.equals(type)) {
            onMessage(context, (CustomMessage) content);
        } else if (JPushInterface.TYPE_ALIAS.equals(type)) {
            onAliasOperatorResult(context, (JPushMessage) content);
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onInAppMessageArrived(Context context, NotificationMessage message) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }
}
