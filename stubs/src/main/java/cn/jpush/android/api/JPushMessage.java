package cn.jpush.android.api;

import java.io.Serializable;

/**
 * Stand-in for JPush's cn.jpush.android.api.JPushMessage (the Android client is not served by any
 * registry here): the server's answer to an alias operation.
 */
public class JPushMessage implements Serializable {
    private final int sequence;
    private final String alias;
    private final int errorCode;

    JPushMessage(int sequence, String alias, int errorCode) {
        this.sequence = sequence;
        this.alias = alias;
        this.errorCode = errorCode;
    }

    public int getSequence() {
        return sequence;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * 0 when the alias was set; otherwise the server's error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "JPushMessage{alias='" + alias + "', errorCode=" + errorCode + ", sequence=" + sequence + '}';
    }
}
