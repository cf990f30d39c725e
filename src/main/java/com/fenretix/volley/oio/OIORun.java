/*
 * Runs a caller's supplier on a background thread, waits for its result with a timeout on a second
 * thread, and posts the result or a mapped error to the main thread. Each call creates a Token
 * that owns both threads; tokens are kept in a map by the caller's key, and a new call with the
 * same key cancels and disposes the earlier one. When the wait ends, the token removes itself from
 * the map and quits its threads, and dispose on this class disposes every token still running.
 */
package com.fenretix.volley.oio;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Function1;
import com.fenretix.utils.function.Supplier;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fenretix.volley.toolbox.CancelError;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Http请求通过OIO完成，但完成请求之后，进行异步处理，就需要通过Handler转发并切换线程，<br>
 * 所以{@link OIORun}可以切换：网络任务线程，UI线程处理。详情参考：{@link OIORun#fetchAndUse(Object, Supplier, Consumer, Consumer)}<br>
 * 使用场景：异步流程处理，如先网络任务，成功之后的后续任务处理。
 * <pre>
 *     {@code
 *          Token<String> token = Queue.OIORun(5).fetchAndUse("t1", () -> {
 *          // 注意：这里是非UI线程，可以放网络请求
 *              return request.loginSync(account, password).data.toUpperCase(); // 实现一个同步请求，返回结果是一个大写的字符串
 *           }, uppercase -> {
 *          // 注意：这里是UI线程
 *              // 返回执行主线程的更新UI
 *          }, error -> {
 *              // 返回错误的执行，该方法是执行在主线程
 *              // 注意：默认超时是10秒，可以在初始化中修改，方法为：new OIORun(超时时间，以秒为单位)
 *          });
 *         // token对象，其实现了Disposable接口
 *         // Disposable接口表明，该实例可以销毁，通过dispose方法执行
 *         // ......
 *         // 在合适的位置出发，如，当前对象将要不用，如当前所在的Activity要销毁时。
 *         token.dispose();
 *     }
 * </pre>
 * {@linkplain OIORun#OIORun(int) 默认超时时间是10秒，超时会触发异常返回}
 */
public class OIORun {

    /**
     * Floor for the wait: the loader waits max(timeout, 10) seconds, so 5 gives 10 and 30 gives
     * 30.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 10;
    private final Handler mUIHandler;
    /**
     * Live tokens by caller key, guarded by synchronizing on the map itself, so each key holds at
     * most one token.
     */
    private final Map<Object, Token<?>> mCacheProperties;
    /**
     * 超时时间，以秒为单位。
     */
    private final int mTimeoutOfSeconds;

    public OIORun(int timeoutOfSeconds) {
        mUIHandler = new Handler(Looper.getMainLooper());
        mCacheProperties = new LinkedHashMap<>();
        mTimeoutOfSeconds = timeoutOfSeconds;
    }

    /**
     * Disposes each token whose threads are still running; entries are not removed from the map
     * here.
     */
    public void dispose() {
        synchronized (mCacheProperties) {
            for (Token<?> token : ListX.filter(mCacheProperties.values(), token -> !token.isDispose())) {
                token.dispose();
            }
        }
    }

    public <T> Disposable fetchAndUse(Object token, Supplier<T> task, Consumer<T> taskEnd, Consumer<VolleyError> error) {
        // The loader is built from the token and its FutureTask; it runs on the token's loader
        // thread and blocks there until the task completes or the timeout passes.
        final Token<T> property = new Token<>(token, new FutureTask<>(task::get), (p, t) -> () -> {
            try {
                // 超时设置
                final T result = t.get(Math.max(mTimeoutOfSeconds, DEFAULT_TIMEOUT_SECONDS), TimeUnit.SECONDS);
                mUIHandler.post(() -> taskEnd.accept(result));
            } catch (Exception e) {
                // 取消任务
                t.cancel(true);
                if (OIO.debug) {
                    Log.w(this.getClass().getSimpleName(), String.format(Locale.CHINA, "token = %s, hashCode = %d", Token.tokenOf(p), hashCode()), e);
                }
                // A cancelled task (a newer call with the same key, or dispose) reports
                // CancelError, an exception thrown by the supplier arrives wrapped in VolleyError,
                // and anything else, such as the timeout or an interrupted wait, reports
                // TimeoutError; every callback is posted to the main thread.
                if (e instanceof CancellationException) {
                    mUIHandler.post(() -> error.accept(new CancelError()));
                } else if (e instanceof ExecutionException) {
                    mUIHandler.post(() -> error.accept(new VolleyError(e.getCause())));
                } else {
                    mUIHandler.post(() -> error.accept(new TimeoutError()));
                }
            } finally {
                synchronized (mCacheProperties) {
                    // Removes the entry only when it is still this token; if a newer call reused
                    // the key, removing by key alone would drop the newer token.
                    if (mCacheProperties.get(p.getToken()) == p) {
                        mCacheProperties.remove(p.getToken());
                    }
                }
                // Quits both threads, including the loader thread running this code; quitSafely
                // lets the current message finish first.
                if (!p.isDispose()) {
                    p.dispose();
                }
            }
        });
        // 处理重复的关键字
        synchronized (mCacheProperties) {
            // A previous call with the same key is cancelled with interruption and disposed before
            // the new token takes its place, so only the latest result for a key is delivered.
            Token<?> aProperty = mCacheProperties.get(token);
            if (aProperty != null) {
                aProperty.getTask().cancel(true);
                if (!aProperty.isDispose()) {
                    aProperty.dispose();
                }
            }
            mCacheProperties.put(token, property);
        }
        // base service execute.

        property.getTaskHandler().post(property.getTask());
        property.getTaskLoaderHandler().post(property.getLoader());

        return property;
    }

    public static class Token<T> implements Disposable {
        /**
         * Each Token owns two threads, started in the initializer before the constructor body
         * runs, so getLooper in the constructor has a running looper to return.
         */
        private final HandlerThread TASK_THREAD = new HandlerThread(":OIORUN_TASK_HANDLER_THREAD_" + hashCode());
        private final HandlerThread TASK_LOADER_THREAD = new HandlerThread(":OIORUN_TASK_LOADER_HANDLER_THREAD_" + hashCode());

        {
            TASK_THREAD.start();
            TASK_LOADER_THREAD.start();
        }

        private final Object token;
        private final FutureTask<T> task;
        private final Function1<Token<?>, FutureTask<T>, Runnable> loader;
        private final Handler mTaskHandler;
        private final Handler mTaskLoaderHandler;

        public Token(Object token, FutureTask<T> task, Function1<Token<?>, FutureTask<T>, Runnable> loader) {
            mTaskHandler = new Handler(TASK_THREAD.getLooper());
            mTaskLoaderHandler = new Handler(TASK_LOADER_THREAD.getLooper());
            this.token = token;
            this.task = task;
            this.loader = loader;
        }

        public static Object tokenOf(Token<?> p) {
            return p.token;
        }

        @Override
        public void dispose() {
            // Pending callbacks are dropped before each looper quits, so no queued task or loader
            // starts afterwards. The task is cancelled without an interrupt, so a request already
            // under way finishes and its result is dropped.
            task.cancel(false);
            // Locking on the class serializes disposal across all OIORun instances.
            synchronized (OIORun.class) {
                getTaskHandler().removeCallbacksAndMessages(null);
                getTaskHandler().getLooper().quitSafely();
                if (getTaskThread().isAlive()) {
                    getTaskThread().quitSafely();
                }

                getTaskLoaderHandler().removeCallbacksAndMessages(null);
                getTaskLoaderHandler().getLooper().quitSafely();
                if (getTaskLoaderThread().isAlive()) {
                    getTaskLoaderThread().quitSafely();
                }
            }
        }

        /**
         * Tokens are equal when their keys are equal, matching how the map treats keys.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Token<?> token1 = (Token<?>) o;
            return Objects.equals(token, token1.token);
        }

        public Runnable getLoader() {
            // Each call builds a new Runnable bound to this token and its task.
            return loader.apply(this, task);
        }

        public FutureTask<T> getTask() {
            return task;
        }

        public Handler getTaskHandler() {
            return mTaskHandler;
        }

        public Handler getTaskLoaderHandler() {
            return mTaskLoaderHandler;
        }

        public HandlerThread getTaskLoaderThread() {
            return TASK_LOADER_THREAD;
        }

        public HandlerThread getTaskThread() {
            return TASK_THREAD;
        }

        public Object getToken() {
            return token;
        }

        @Override
        public int hashCode() {
            return Objects.hash(token);
        }

        @Override
        public boolean isDispose() {
            // True only once both threads have ended; because quitting is asynchronous it can
            // still be false just after dispose, so dispose may run again and repeat the cancel
            // and quit calls.
            return !getTaskThread().isAlive() && !getTaskLoaderThread().isAlive();
        }

        @Override
        public String toString() {
            return "Token{" +
                    "token=" + token +
                    '}';
        }
    }
}
