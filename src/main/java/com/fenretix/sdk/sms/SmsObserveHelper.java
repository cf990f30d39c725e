/*
 * Picks six-digit verification codes out of SMS messages and hands them to an
 * OnSmsObserveListener. A helper built with a context registers SmsReceiver at once unless the
 * global config disables sensitive permissions. The receiver scans each incoming PDU and passes
 * the first code to the helper, which unregisters the receiver and forwards the code. SmsObserver
 * is a separate ContentObserver that queries the SMS provider on each change for recent received
 * messages and reports a code from the newest usable one. Both paths rely on matcherBody, whose
 * empty result means that no code was found.
 */
package com.fenretix.sdk.sms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.utlis.PLogUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @desc 监听短信监听
 */
public class SmsObserveHelper implements OnSmsObserveListener {
    /**
     * Matches exactly six digits with no digit on either side. For example, "code 123456." yields
     * "123456", while "1234567" yields nothing.
     */
    private static final String REGEX = "(?<![0-9])([0-9]{6})(?![0-9])";

    /**
     * 只能提取6位验证码
     */
    public static String matcherBody(String body) {
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(body);
        // Only the first match counts, so in "111111 or 222222" the result is "111111".
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    private final Context context;
    private final OnSmsObserveListener listener;
    private SmsReceiver smsReceiver;
    private String smsCode = "";

    public SmsObserveHelper(Context context, OnSmsObserveListener listener) {
        this.context = context;
        this.listener = listener;
        // dispose checks the same setting, so registration and unregistration only line up while
        // that setting stays unchanged.
        if (!WbxSdkConstants.GlobalConfig.isDisableSensitivePermissions()) {
            smsReceiver = new SmsReceiver(this);
            context.registerReceiver(smsReceiver, new IntentFilter(SmsReceiver.ACTION));
        }
    }

    public void dispose() {
        if (!WbxSdkConstants.GlobalConfig.isDisableSensitivePermissions()) {
            try {
                // Any exception from unregistering, such as one from a second call, is logged as a
                // warning rather than thrown.
                context.unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                PLogUtil.w(e.getMessage());
            }
        }
    }

    @Override
    public void onSmsResult(CharSequence result) {
        // Unregisters before forwarding, so only the first code received reaches the listener
        // through this helper.
        dispose();
        // The result is forwarded only when its text differs from smsCode.
        if (!this.smsCode.equals(result.toString())) {
            this.listener.onSmsResult(result);
        }
    }

    // ---------------- Inner Class Define ----------------

    public static interface SMS extends BaseColumns {

        /**
         * 短信内容URI
         */
        public static final Uri CONTENT_URI = Uri.parse("content://sms");

        public static final String THREAD_ID = "thread_id"; // 对话的序号

        public static final String ADDRESS = "address"; // 发件人地址，手机点

        public static final String PERSON_ID = "person"; // 发件人，返回一个数字就是联系人列表里的序号

        public static final String DATE = "date"; // 日期

        public static final String PROTOCOL = "protocol"; // 协议

        public static final String TYPE = "type"; // 类型 1是接收到的，2是发出的

        public static final String READ = "read"; // 是否阅读0未读，1已读

        public static final String BODY = "body"; // 短信内容

        public static final int MESSAGE_TYPE_ALL = 0; // 全部短信
        public static final int MESSAGE_TYPE_INBOX = 1; // 收件箱
        public static final int MESSAGE_TYPE_SENT = 2; // 已发送
        public static final int MESSAGE_TYPE_DRAFT = 3; // 草稿
        public static final int MESSAGE_TYPE_OUTBOX = 4; // 发件箱
        public static final int MESSAGE_TYPE_FAILED = 5; // 发送失败
        public static final int MESSAGE_TYPE_QUEUED = 6; // 待发送列表

        public static final int PROTOCOL_SMS = 0;// 短息
        public static final int PROTOCOL_MMS = 1;// 彩信
        public static final String FILTER = "!imichat";// 普通短信 过滤 !imichat
    }

    /**
     * 应用接收到短信广播
     */
    public static final class SmsReceiver extends BroadcastReceiver {
        /**
         * The intent's action is checked against this string again, ignoring case, so other
         * broadcasts sent to the receiver are dropped.
         */
        public static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

        private final OnSmsObserveListener mListener;

        public SmsReceiver(OnSmsObserveListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || mListener == null) {
                return;
            }
            if (!ACTION.equalsIgnoreCase(intent.getAction())) {
                return;
            }
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // Each PDU is decoded and scanned on its own, so a code split across two parts is not
            // found. Scanning stops at the first part that holds a code.
            Object[] extras = (Object[]) bundle.get("pdus");
            for (Object pdu : extras) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                String body = matcherBody(sms.getDisplayMessageBody());
                if (!TextUtils.isEmpty(body)) {
                    mListener.onSmsResult(body);
                    return;
                }
            }
        }
    }

    /**
     * 应用监听数据库短信变化
     */
    public static final class SmsObserver extends ContentObserver {

        public static final String TAG = "SMSObserver";

        private final ContentResolver mResolver;
        private final OnSmsObserveListener mListener;

        /**
         * COLUMN_INDEX constants index into this array by position, so reordering it changes what
         * each constant reads.
         */
        private static final String[] PROJECTION = new String[]{SMS._ID, // 0
                SMS.TYPE, // 1
                SMS.ADDRESS, // 2
                SMS.BODY, // 3
                SMS.DATE, // 4
                SMS.THREAD_ID, // 5
                SMS.READ, // 6
                SMS.PROTOCOL // 7
        };

        private static final int COLUMN_INDEX_ID = 0;
        private static final int COLUMN_INDEX_TYPE = 1;
        private static final int COLUMN_INDEX_PHONE = 2;
        private static final int COLUMN_INDEX_BODY = 3;
        private static final int COLUMN_INDEX_PROTOCOL = 7;
        // 查询游标的过滤条件，根据短信类型得到id
        private static final String SELECTION = "_id > %s and type = 1 and date > %s";

        /**
         * Static, so the last seen id is shared by every observer and outlives instances; it
         * starts at 0, so the first change scans all recent received messages.
         */
        private static int MAX_ID;
        /**
         * nums is compared before it is incremented, so a run with no filter row reads at most
         * twelve rows. At the twelfth row nums is 11, which is greater than 10.
         */
        private static final int MAX_NUMS = 10;

        public SmsObserver(ContentResolver resolver, Handler handler, OnSmsObserveListener listener) {
            super(handler);
            mResolver = resolver;
            mListener = listener;
        }

        @Override
        public void onChange(boolean selfChange) {
            // 600000 ms is ten minutes. This value is compared with the provider's date column,
            // which is in epoch milliseconds.
            long time = System.currentTimeMillis() - 600000l; // 十分钟之内
            // The selection is filled with MAX_ID and the ten-minute limit; rows are received
            // messages (type 1) above that id and within that window, newest date first.
            String selection = String.format(Locale.CHINA, SELECTION, MAX_ID, time);
            Log.i(TAG, "onChange : " + selfChange + "; " + MAX_ID + "; " + selection);
            super.onChange(selfChange);
            if (mListener == null) {
                return;
            }
            Cursor c = null;
            try {
                c = mResolver.query(SMS.CONTENT_URI, PROJECTION, String.format(Locale.CHINA, SELECTION, MAX_ID, time),
                        null, SMS.DATE + " desc");
                boolean isDiscard = false;
                int nums = 0;
                String body = null;
                while (c.moveToNext()) {
                    int id = c.getInt(COLUMN_INDEX_ID);
                    String rowBody = c.getString(COLUMN_INDEX_BODY);
                    int protocol = c.getInt(COLUMN_INDEX_PROTOCOL);
                    // After a message starting with FILTER, exactly one more row is read; its id
                    // becomes MAX_ID and its body is parsed below unless a newer one was taken.
                    if (isDiscard) { // 当前只取一条新发送的短信内容
                        MAX_ID = id;
                        if (body == null) {
                            body = rowBody;
                        }
                        break;
                    } else {
                        // A plain SMS whose body starts with FILTER is a marker row. Its own body
                        // is not taken and its id does not advance MAX_ID.
                        if (protocol == SMS.PROTOCOL_SMS && rowBody != null && rowBody.startsWith(SMS.FILTER)) {
                            isDiscard = true; // 过滤的短信，之前的短信内容都不要引，之抓取一个新发送短信的内容
                        } else {
                            // Rows arrive newest first, so body holds the newest non-marker
                            // message. For example, with rows 42 then 41, body is row 42's and
                            // MAX_ID becomes 42, so the next query asks for _id > 42.
                            if (body == null) {
                                body = rowBody;
                            }
                            if (id > MAX_ID) {
                                MAX_ID = id;
                            }
                        }
                        if (nums > MAX_NUMS) { // 最多只抓取10条
                            break;
                        }
                        nums++;
                    }
                }
                // body comes from the newest row taken; a null or empty body, or one without a
                // six-digit code, gives no callback.
                if (!TextUtils.isEmpty(body)) {
                    body = matcherBody(body);
                    if (!TextUtils.isEmpty(body)) {
                        mListener.onSmsResult(body);// 把提取到的验证码回调给监听者
                    }
                    // Returns right after the extraction, whether or not a code was found.
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including when an exception was caught.
                if (c != null)
                    c.close();
            }
        }
    }
}
