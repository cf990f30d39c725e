/*
 * Declares the logging contract for requests: lines collected through append and emitted together
 * as one block by print, plus per-priority calls that log at once.
 */
package com.fenretix.volley.oio;

import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public interface OLog {
    @Target(ElementType.PARAMETER)
    @interface Level {
        int VERBOSE = Log.VERBOSE;
        int DEBUG = Log.DEBUG;
        int INFO = Log.INFO;
        int WARN = Log.WARN;
        int ERROR = Log.ERROR;
    }

    /**
     * Strings longer than this many characters are shortened with OMIT before debug printing.
     */
    int MAX_LENGTH = 500;
    String OMIT = "......PRINT-OMIT......";

    OLog append(String message);

    void d(String msg, @Nullable Throwable t);

    void e(String msg, @Nullable Throwable t);

    void i(String msg, @Nullable Throwable t);

    void print();

    void v(String msg, @Nullable Throwable t);

    void w(String msg, @Nullable Throwable t);
}
