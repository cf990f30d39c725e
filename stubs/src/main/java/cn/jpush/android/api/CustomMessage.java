package cn.jpush.android.api;

import java.io.Serializable;

/**
 * Stand-in for JPush's cn.jpush.android.api.CustomMessage (the Android client is not served by any
 * registry here): a custom (pass-through) message pushed to the device.
 */
public class CustomMessage implements Serializable {
    public String messageId;
    public String message;
    /**
     * The extras as a JSON object text.
     */
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{messageId='" + messageId + '\''
                + ", message='" + message + '\''
                + ", extra='" + extra + "'}";
    }
}
