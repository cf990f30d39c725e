/*
 * Buffers appended lines and prints them as one log entry under one tag, at the priority given to
 * the constructor. The single-priority methods write straight to the Android log on each call,
 * whatever the level or debug setting.
 */
package com.fenretix.volley.oio;

import android.util.Log;

import androidx.annotation.Nullable;

class OLogImpl implements OLog {
    private final String tag;
    private final int level;
    /**
     * Null until the first append, and null again after each debug print, so each printed block
     * holds only the lines appended since the last print.
     */
    private StringBuilder builder;

    public OLogImpl(String tag,@Level int level) {
        this.tag = tag;
        this.level = level;
    }

    @Override
    public OLog append(String message) {
        if (builder == null) {
            // The buffer starts with a space and a newline, so the first appended message begins
            // on its own line in the printed entry.
            builder = new StringBuilder(" \n");
        }
        builder.append(message).append("\n");
        return this;
    }

    @Override
    public void d(String msg, @Nullable Throwable t) {
        Log.d(tag, msg, t);
    }

    @Override
    public void e(String msg, @Nullable Throwable t) {
        Log.e(tag, msg, t);
    }

    @Override
    public void i(String msg, @Nullable Throwable t) {
        Log.i(tag, msg, t);
    }

    @Override
    public void print() {
        if (OIO.debug) {
            if (builder != null) {
                switch (level) {
                    case Level.VERBOSE:
                        Log.v(tag, builder.toString());
                        break;
                    case Level.DEBUG:
                        Log.d(tag, builder.toString());
                        break;
                    case Level.INFO:
                        Log.i(tag, builder.toString());

                        break;
                    case Level.WARN:
                        Log.w(tag, builder.toString());
                        break;
                    // Any level not matched above, such as Log.ASSERT, is printed at error
                    // priority.
                    default:
                        Log.e(tag, builder.toString());
                        break;
                }
            }
            // The reset happens only inside the debug check, so with debug off the appended lines
            // stay in the buffer.
            builder = null;
        }
    }

    @Override
    public void v(String msg, @Nullable Throwable t) {
        Log.v(tag, msg, t);
    }

    @Override
    public void w(String msg, @Nullable Throwable t) {
        Log.w(tag, msg, t);
    }
}
