/*
 * Reacts to push-SDK callbacks in three ways: it retries failed alias registrations, appends alias
 * results to a daily log file outside the "pro" environment, and reads aloud messages whose extras
 * carry a positive amount. Every callback only posts a Message to the one handler on
 * App.getSubLooper(), so alias retries, queue changes and speech scheduling run one at a time on
 * that looper. Spoken items pass through the static QUEUE: WHAT_TTS adds an id/text pair and
 * triggers WHAT_TTS_SPECK, which speaks one item and relies on the utterance listener to schedule
 * the next attempt. SEQUENCE is shared static state that picks the alias retry delay.
 */
package com.eldemex.lifeshb;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.utils.extentions.ObjectX;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

public class JPushReceiver extends JPushMessageReceiver implements TextToSpeech.OnInitListener {
    public static final String TAG = "SHB-JPushReceiver";
    /**
     * The what codes handled by handler; ORIGIN_SEQUENCE is also SEQUENCE's starting value, which
     * marks that no alias retry has run yet.
     */
    private static final int ORIGIN_SEQUENCE = 10000, WHAT_TTS_SPECK = 997, WHAT_TTS = 998, WHAT_RECODE_LOCAL_FILE = 999, WHAT_RE_SET_ALIAS = 1000;
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd"), MILLISECOND_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    /**
     * Pending speech as (utterance id, text) pairs. It is static, so every receiver instance
     * shares it and it outlives any one of them; it is added to and polled only inside handler.
     */
    private static final LinkedList<Pair<String, String>> QUEUE = new LinkedList<>();
    /**
     * Sequence number of the last alias retry; it stays ORIGIN_SEQUENCE until the first retry
     * replaces it with a random int.
     */
    private static int SEQUENCE = ORIGIN_SEQUENCE;

    /**
     * Reports whether spoken items are still waiting; an item already handed to the engine has
     * been polled and no longer counts.
     */
    public static boolean isEmpty() {
        return QUEUE.isEmpty();
    }

    /**
     * Decides whether a message should be spoken: its extras JSON must hold an "amount" above
     * zero. Notifications use notificationExtras, custom messages use extra, and any other object
     * parses "{}" and yields false. For example {"amount":3.5} gives true, while {"amount":0}, a
     * missing key, or text whose parsing throws all give false, the last after printing the stack
     * trace.
     */
    private boolean isTTS(Object message) {
        String extra;
        if (message instanceof NotificationMessage) {
            extra = ((NotificationMessage) message).notificationExtras;
        } else if (message instanceof CustomMessage) {
            extra = ((CustomMessage) message).extra;
        } else {
            extra = "{}";
        }
        try {
            return new JSONObject(extra).optDouble("amount", 0D) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e(TAG, "onAliasOperatorResult >>> " + jPushMessage);
        // Only the error codes listed below lead to a retry; success and every other code skip it.
        switch (jPushMessage.getErrorCode()) {
            case 6009:
            case 6011:
            case 6020:
            case 6022:
            case 6001:
            case 6002:
            case 6003:
            case 6004:
            case 6014:
            case 6015:
            case 6016:
            case 6017:
                Message message = new Message();
                message.what = WHAT_RE_SET_ALIAS;
                message.arg1 = jPushMessage.getErrorCode();
                message.obj = jPushMessage;
                // The first retry waits 1 s; once any retry has run, SEQUENCE holds a random value
                // and later ones wait 60 s. Example: a first failure gives 1 × 1000 = 1000 ms, a
                // failure after that 60 × 1000 = 60000 ms.
                int sequence = ORIGIN_SEQUENCE == SEQUENCE ? 1 : 60;
                handler.sendMessageDelayed(message, 1000 * sequence);
                break;
        }

        // A missing "evnName" counts as "pro", so file logging happens only when another
        // environment name has been stored.
        String evnName = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE).getString("evnName", "pro");
        if (!"pro".equalsIgnoreCase(evnName)) {
            Activity activity = App.getCurrentActivity();
            if (activity != null) {
                // The log message is posted only after storage permission is granted, and only
                // when a current activity exists to ask from.
                PermissionSettings.INSTANCE.checkPermission(activity, PermissionGroup.storage(), () -> {
                    Log.e(TAG, "准备记录日志");
                    Message logMessage = new Message();
                    logMessage.what = WHAT_RECODE_LOCAL_FILE;
                    logMessage.obj = jPushMessage;
                    handler.sendMessage(logMessage);
                });
            }
        }
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.e(TAG, "onConnected >>> " + isConnected);
    }

    @Override
    public void onInAppMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onInAppMessageArrived(context, notificationMessage);
        Log.d(TAG, "onInAppMessageArrived >>> " + notificationMessage);

        // The whole notification object travels to handler as msg.obj; messages without a positive
        // amount are ignored here.
        if (isTTS(notificationMessage)) {
            handler.obtainMessage(WHAT_TTS, notificationMessage).sendToTarget();
        }
    }

    @Override
    public void onInit(int status) {
        Log.e(TAG, "init >>> status:" + status);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        Log.d(TAG, "onMessage >>> " + customMessage.toString());

        // Custom messages follow the same amount check as notifications before being queued.
        if (isTTS(customMessage)) {
            handler.obtainMessage(WHAT_TTS, customMessage).sendToTarget();
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        Log.d(TAG, "onNotifyMessageArrived >>> " + notificationMessage);
        super.onNotifyMessageArrived(context, notificationMessage);

        if (isTTS(notificationMessage)) {
            handler.obtainMessage(WHAT_TTS, notificationMessage).sendToTarget();
        }
    }

    @Override
    public void onRegister(Context context, String id) {
        Log.e(TAG, "onRegister >>> " + id);
    }

    /**
     * Runs on App.getSubLooper() rather than the main thread, so messages are handled in order; it
     * is built when the receiver is constructed, before any callback can post to it.
     */
    private final Handler handler = new Handler(App.getSubLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case WHAT_RE_SET_ALIAS:
                    Log.d(TAG, "重新设置极光别称：" + msg.obj);
                    Object obj = msg.obj;
                    if (obj instanceof JPushMessage) {
                        JPushMessage jPushMessage = (JPushMessage) obj;
                        ThreadLocalRandom current = ThreadLocalRandom.current();
                        // Re-registers the alias carried by the failed result under a fresh random
                        // sequence, which also switches later retry delays from 1 s to 60 s.
                        int sequence = current.nextInt(Integer.MIN_VALUE, Integer.MAX_VALUE);
                        SEQUENCE = sequence;
                        JPushInterface.setAlias(App.getApplication(), sequence, jPushMessage.getAlias());
                    }
                    break;

                case WHAT_TTS:
                    Object param = msg.obj;
                    // Custom messages queue messageId as the utterance id and message as the text;
                    // notifications use notificationId as a string and notificationContent.
                    if (param instanceof CustomMessage) {
                        CustomMessage customMessage = (CustomMessage) param;
                        QUEUE.add(new Pair<>(customMessage.messageId, customMessage.message));
                    } else if (param instanceof NotificationMessage) {
                        NotificationMessage notificationMessage = (NotificationMessage) param;
                        QUEUE.add(new Pair<>(String.valueOf(notificationMessage.notificationId), notificationMessage.notificationContent));
                    }
                    // A speak attempt follows right away; if the engine is busy the item waits
                    // until onDone or onError schedules the next attempt.
                    handler.obtainMessage(WHAT_TTS_SPECK).sendToTarget();
                    break;

                case WHAT_TTS_SPECK:
                    TextToSpeech tts = App.geTTS();
                    Log.e(TAG, "WHAT_TTS_SPECK >>> " + tts);
                    if (tts != null) {
                        // The listener is replaced on every attempt. Both onDone and onError
                        // schedule another attempt 1 s later, which drains QUEUE one item per
                        // utterance and stops once poll returns null.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String s) {
                            }

                            @Override
                            public void onDone(String s) {
                                Log.e(TAG, "UtteranceProgressListener#onDone: " + s);
                                Message message = new Message();
                                message.what = WHAT_TTS_SPECK;
                                handler.sendMessageDelayed(message, 1000);
                            }

                            @Override
                            public void onError(String s) {
                                Log.e(TAG, "UtteranceProgressListener#onError: " + s);
                                Message message = new Message();
                                message.what = WHAT_TTS_SPECK;
                                handler.sendMessageDelayed(message, 1000);
                            }
                        });
                        Log.e(TAG, "WHAT_TTS_SPECK >>> isSpeaking: " + tts.isSpeaking());
                        // Take an item only while the engine reports idle. QUEUE_ADD keeps any
                        // item that was posted but has not started playing yet.
                        if (!tts.isSpeaking()) {
                            Log.e(TAG, "WHAT_TTS_SPECK >>> QUEUE.size = " + QUEUE.size());
                            Pair<String, String> poll = QUEUE.poll();
                            if (poll != null) {
                                // speak runs on the main looper; poll.first becomes the utterance
                                // id handed back to the listener callbacks.
                                new Handler(Looper.getMainLooper()).post(() -> tts.speak(poll.second, TextToSpeech.QUEUE_ADD, new Bundle(), poll.first));
                            }
                        }
                    } else {
                        // Without an engine only the toast appears; queued items stay in QUEUE
                        // until a later WHAT_TTS triggers another attempt.
                        Toast.makeText(App.getApplication(), "暂时不支持语音朗读", Toast.LENGTH_LONG).show();
                    }
                    break;
                case WHAT_RECODE_LOCAL_FILE:
                    // The log text is the JPushMessage's toString; the file work is posted to the
                    // main looper.
                    final String content = msg.obj.toString();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        OutputStreamWriter osWriter = null;
                        BufferedWriter bufWriter = null;
                        FileOutputStream fileOutputStream = null;
                        try {

                            Application application = App.getApplication();
                            // Entries go under the app's external Alarms directory in "logger",
                            // one file per day named by DAY_FORMAT and opened in append mode, so
                            // each entry adds to that day's file.
                            File outputDir = new File(application.getExternalFilesDir(Environment.DIRECTORY_ALARMS), "logger");
                            if (!outputDir.exists()) outputDir.mkdirs();

                            File logFile = new File(outputDir, DAY_FORMAT.format(new Date()) + ".txt");
                            Log.e(TAG, "日志记录位置：" + logFile.getPath());
                            if (!logFile.exists()) logFile.createNewFile();

                            fileOutputStream = new FileOutputStream(logFile, true);
                            osWriter = new OutputStreamWriter(fileOutputStream);
                            bufWriter = new BufferedWriter(osWriter);

                            String logLine;
                            SharedPreferences pref = application.getSharedPreferences("LOGGER_INIT", Context.MODE_PRIVATE);
                            // INIT defaults to true and is cleared on first use, so the banner is
                            // written once per stored preferences, not once per file or per day.
                            // Each entry reads "<time with milliseconds>: <content>" plus a
                            // newline.
                            if (pref.getBoolean("INIT", true)) {
                                pref.edit().putBoolean("INIT", false).apply();
                                logLine = String.format("========NEW LOGGER========\n%s: %s\n", MILLISECOND_FORMAT.format(new Date()), content);
                            } else {
                                logLine = String.format("%s: %s\n", MILLISECOND_FORMAT.format(new Date()), content);
                            }
                            bufWriter.write(logLine);
                        } catch (Exception e) {
                            // Any failure while creating or writing the file is logged and the
                            // entry is dropped.
                            Log.e(TAG, "记录日志出现错误", e);
                        } finally {
                            // Runs whether or not writing succeeded; the three streams are passed
                            // even when some are still null.
                            ObjectX.autoClose(bufWriter, osWriter, fileOutputStream);
                        }
                    });
                    break;
            }
        }
    };

}
