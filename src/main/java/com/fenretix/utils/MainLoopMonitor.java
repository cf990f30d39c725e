/*
 * Watches the main thread's message loop for slow dispatches and logs the main thread's stack
 * trace. start installs a Looper message logger. Each dispatch-start line arms three Processors
 * with delays of 250, 550 and 1000 ms, and each finish line disarms them, so a Processor fires
 * only when its delay elapses while one message is still running. stop disarms all three and
 * removes the logger.
 */
package com.fenretix.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenretix.utils.extentions.AndroidX;

public class MainLoopMonitor {

    /**
     * These prefixes match the lines Looper logs before and after it dispatches each message.
     */
    private static final String MSG_START = ">>>>> Dispatching to ";
    private static final String MSG_END = "<<<<< Finished to ";

    public static void start() {
        // Replaces any logger already set on the main Looper.
        Looper.getMainLooper().setMessageLogging(msg -> {
            if (msg.startsWith(MSG_START)) {
                Processor.getLoose().record2Cache();
                Processor.getNormal().record2Cache();
                Processor.getStrict().record2Cache();
            } else if (msg.startsWith(MSG_END)) {
                Processor.getLoose().clearRecord();
                Processor.getNormal().clearRecord();
                Processor.getStrict().clearRecord();
            }
        });
    }

    public static void stop() {
        Processor.getLoose().clearRecord();
        Processor.getNormal().clearRecord();
        Processor.getStrict().clearRecord();

        Looper.getMainLooper().setMessageLogging(null);
    }


    public static class Processor {

        private static final Processor STRICT = new Processor(1, 250L);
        private static final Processor NORMAL = new Processor(2, 550L);
        private static final Processor LOOSE = new Processor(3, 1000L);

        private final long delay;
        private final Handler mExecuteHandler;
        private final Runnable mExecuteRunnable;

        public Processor(int level, long delay) {
            this.mExecuteHandler = AndroidX.newHandler(":MAIN_LOOP_MONITOR_" + hashCode(), 19);
            this.delay = delay;
            this.mExecuteRunnable = () -> {
                // 主线程消息处理超时,抓取主线程堆栈并按级别输出
                StringBuilder sb = new StringBuilder();
                // The trace is taken when the delay elapses, so it shows where the main thread is
                // at that moment, not where the message began. Example: a 600 ms dispatch fires
                // strict at 250 ms and normal at 550 ms, then the finish line removes loose before
                // its 1000 ms delay is reached.
                StackTraceElement[] traces = Looper.getMainLooper().getThread().getStackTrace();
                for (StackTraceElement trace : traces) {
                    sb.append(trace).append("\n");
                }
                // Level 1 logs at debug, 2 at warn and 3 at error; any other level builds the
                // trace but logs nothing.
                if (1 == level) {
                    Log.d("Processor", sb.toString());
                } else if (2 == level) {
                    Log.w("Processor", sb.toString());
                } else if (3 == level) {
                    Log.e("Processor", sb.toString());
                }
            };
        }

        public static Processor getLoose() {
            return LOOSE;
        }

        public static Processor getNormal() {
            return NORMAL;
        }

        public static Processor getStrict() {
            return STRICT;
        }

        public void clearRecord() {
            this.mExecuteHandler.removeCallbacks(mExecuteRunnable);
        }

        public void record2Cache() {
            // Posted once per dispatch start; clearRecord on the finish line removes it, so a
            // message shorter than the delay leaves no log.
            this.mExecuteHandler.postDelayed(mExecuteRunnable, this.delay);
        }
    }

}
