package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Stand-in for JPush's cn.jpush.android.api.JPushInterface (the Android client is not served by
 * any registry here; the io.github.jpush:jiguang-sdk artifact on Maven Central is JPush's server
 * REST client). There is no push server: init registers the device under a registration id kept
 * in preferences, alias operations wait for an answer, and the entry points at the end act as
 * the push server, delivering to the receiver the app's manifest declares for
 * ACTION_RECEIVER_MESSAGE (see JPushMessageReceiver).
 */
public class JPushInterface {
    /**
     * Broadcast action of every delivery to the app's JPushMessageReceiver.
     */
    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    /**
     * Extras of a delivery: its kind (one of the TYPE_ values) and its content.
     */
    public static final String EXTRA_TYPE = "cn.jpush.android.TYPE";
    public static final String EXTRA_CONTENT = "cn.jpush.android.CONTENT";
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_CONNECTED = "connected";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_IN_APP_MESSAGE = "in_app_message";
    public static final String TYPE_CUSTOM_MESSAGE = "custom_message";
    public static final String TYPE_ALIAS = "alias";

    private static final String TAG = "JPushInterface";
    /**
     * Same preferences and consent key as JCollectionAuth writes.
     */
    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_AUTH = "collection_auth";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static boolean debugMode;
    private static Session session;

    /**
     * What the push connection of one process holds: whether it is up, the alias operations
     * waiting for the server's answer (oldest first) and the alias the server has set.
     */
    private static final class Session {
        final Context application;
        boolean connected;
        final LinkedList<JPushMessage> pendingAliases = new LinkedList<>();
        String alias;

        Session(Context application) {
            this.application = application;
        }
    }

    private static Session session(Context context) {
        Context application = context.getApplicationContext();
        if (session == null || session.application != application) {
            session = new Session(application);
        }
        return session;
    }

    /**
     * Connects the device to push, once per process, unless the user refused consent
     * (JCollectionAuth). The first connection ever gives the device its registration id, which the
     * receiver hears in onRegister; every connection is told in onConnected.
     */
    public static void init(Context context) {
        Context application = context.getApplicationContext();
        SharedPreferences preferences = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(KEY_AUTH, true)) {
            log("init skipped: no consent to collect data");
            return;
        }
        Session current = session(application);
        if (current.connected) {
            return;
        }
        String registrationId = preferences.getString(KEY_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
            deliver(application, TYPE_REGISTER, registrationId);
        }
        current.connected = true;
        deliver(application, TYPE_CONNECTED, true);
    }

    /**
     * Smart push is chosen on the server's side; nothing on the device changes.
     */
    public static void setSmartPushEnable(Context context, boolean enable) {
        log("smart push " + enable);
    }

    /**
     * Page statistics are not kept here.
     */
    public static void onResume(Context context) {
    }

    /**
     * Page statistics are not kept here.
     */
    public static void onPause(Context context) {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * The process is ending: its push connection goes down.
     */
    public static void onKillProcess(Context context) {
        session(context).connected = false;
    }

    /**
     * The id the device was registered under, or "" before its first registration.
     */
    public static String getRegistrationID(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * Asks the server to set the device's alias; the answer comes to the receiver's
     * onAliasOperatorResult (see answerAlias).
     */
    public static void setAlias(Context context, int sequence, String alias) {
        log("setAlias " + sequence + " " + alias);
        session(context).pendingAliases.add(new JPushMessage(sequence, alias, 0));
    }

    // ---- Entry points of the push server's side ----

    /**
     * The server pushes a notification; the receiver hears it in onNotifyMessageArrived.
     */
    public static void pushNotification(Context context, NotificationMessage message) {
        deliver(context.getApplicationContext(), TYPE_NOTIFICATION, message);
    }

    /**
     * The server pushes an in-app message; the receiver hears it in onInAppMessageArrived.
     */
    public static void pushInAppMessage(Context context, NotificationMessage message) {
        deliver(context.getApplicationContext(), TYPE_IN_APP_MESSAGE, message);
    }

    /**
     * The server pushes a custom message; the receiver hears it in onMessage.
     */
    public static void pushCustomMessage(Context context, CustomMessage message) {
        deliver(context.getApplicationContext(), TYPE_CUSTOM_MESSAGE, message);
    }

    /**
     * The server answers the oldest alias operation still waiting, with 0 (the alias is set) or an
     * error code; the receiver hears the answer in onAliasOperatorResult.
     *
     * @throws IllegalStateException when no alias operation is waiting
     */
    public static JPushMessage answerAlias(Context context, int errorCode) {
        Session current = session(context);
        JPushMessage request = current.pendingAliases.poll();
        if (request == null) {
            throw new IllegalStateException("no alias operation is waiting");
        }
        JPushMessage answer = new JPushMessage(request.getSequence(), request.getAlias(), errorCode);
        if (errorCode == 0) {
            current.alias = request.getAlias();
        }
        deliver(current.application, TYPE_ALIAS, answer);
        return answer;
    }

    /**
     * The alias the server has set for this device in this process, or null.
     */
    public static String aliasInForce(Context context) {
        return session(context).alias;
    }

    private static void deliver(Context application, String type, Serializable content) {
        log("deliver " + type + " " + content);
        application.sendBroadcast(new Intent(ACTION_RECEIVER_MESSAGE)
                .setPackage(application.getPackageName())
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_CONTENT, content));
    }

    private static void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }
}
