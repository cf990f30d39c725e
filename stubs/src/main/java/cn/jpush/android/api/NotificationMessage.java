package cn.jpush.android.api;

import java.io.Serializable;

/**
 * Stand-in for JPush's cn.jpush.android.api.NotificationMessage (the Android client is not served
 * by any registry here): a notification pushed to the device.
 */
public class NotificationMessage implements Serializable {
    public int notificationId;
    public String notificationContent;
    /**
     * The extras as a JSON object text.
     */
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{notificationId=" + notificationId
                + ", notificationContent='" + notificationContent + '\''
                + ", notificationExtras='" + notificationExtras + "'}";
    }
}
