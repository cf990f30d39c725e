/*
 * Runs a Callable on a given Handler's thread, wrapped in a FutureTask, and collects its result.
 * The caller gets it either by blocking (sync, syncOrThrows) or through a waiting runnable on a
 * second handler that passes the value to a Consumer (async). A timeout below 1 or a null TimeUnit
 * means waiting with no limit.
 */
package com.fenretix.utils.extentions;

import android.os.Handler;

import com.fenretix.utils.function.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaskX {

    /**
     * The waiting runnable blocks mainHandler's thread until the task finishes or times out. On
     * any failure the stack trace is printed, the task is cancelled and onComplete is not called.
     */
    public static <V> void async(Handler mainHandler, Handler handler, Callable<V> task, long timeout, TimeUnit timeUnit, Consumer<V> onComplete) {
        FutureTask<V> foregroundTask = new FutureTask<V>(task);
        handler.post(foregroundTask);
        mainHandler.post(() -> {
            try {
                V v = timeout < 1 || timeUnit == null ? foregroundTask.get() : foregroundTask.get(timeout, timeUnit);
                onComplete.accept(v);
            } catch (Exception  e) {
                e.printStackTrace();
                foregroundTask.cancel(true);
            }
        });
    }


    public static <V> void async(Handler mainHandler, Handler handler, Callable<V> task, Consumer<V> onComplete) {
        async(mainHandler, handler, task, 0L, null, onComplete);
    }

    public static <V> V sync(Handler handler, Callable<V> task) {
        return sync(handler, task, 0L, null);
    }

    /**
     * Catches every exception from syncOrThrows, so null stands for failure as well as for a null
     * result.
     */
    public static <V> V sync(Handler handler, Callable<V> task, long timeout, TimeUnit timeUnit) {
        try {
            return syncOrThrows(handler, task, timeout, timeUnit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <V> V syncOrThrows(Handler handler, Callable<V> task) throws ExecutionException, InterruptedException, TimeoutException {
        return syncOrThrows(handler, task, 0L, null);
    }

    /**
     * Blocks the calling thread. Called on the handler's own thread, it would wait for a task that
     * this thread cannot start. On timeout the task is cancelled and removed from the queue in
     * case it has not begun, and then the exception is rethrown.
     */
    public static <V> V syncOrThrows(Handler handler, Callable<V> task, long timeout, TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException  {
        FutureTask<V> foregroundTask = new FutureTask<V>(task);
        handler.post(foregroundTask);
        try {
            return timeout < 1 || timeUnit == null ?  foregroundTask.get() : foregroundTask.get(timeout, timeUnit);
        } catch (TimeoutException e) {
            foregroundTask.cancel(true);
            handler.removeCallbacks(foregroundTask);
            throw e;
        }
    }

}
