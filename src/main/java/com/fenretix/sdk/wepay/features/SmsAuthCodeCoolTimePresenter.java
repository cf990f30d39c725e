/*
 * Runs a per-second SMS code cool-down that counts down to zero and outlives the presenter. The
 * remaining time is kept in a static map keyed by the view's class, so presenters whose views
 * share a class share one record. Every access to that map and to mTimer locks the map.
 * startSmsCodeCoolTimer resumes from a stored record or starts at 60 seconds, and each tick
 * rewrites the record so a later presenter can continue the count.
 */
package com.fenretix.sdk.wepay.features;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenretix.sdk.wepay.platform.mvp.BasePresenter;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Consumer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SmsAuthCodeCoolTimePresenter extends BasePresenter implements SmsAuthCodeCoolTimePresenterApi {

    private Timer mTimer;
    private int mCoolTime;

    private static final Map<Class<?>, CoolTimeBo> CACHE = new HashMap<>();

    public static class CoolTimeBo implements Serializable {
        private static final int DEFAULT = 60;

        private final long terminalTime;

        private CoolTimeBo(long terminalTime) {
            this.terminalTime = terminalTime;
        }

        public static CoolTimeBo start(int time) {
            return new CoolTimeBo((time * 1000L + System.currentTimeMillis()));
        }

        public int remainTime() {
            long time = remainTimeMillis();
            // Whole seconds left, rounded down, so 42 700 ms gives 42. Once the end time has
            // passed by at least 1 ms it returns DEFAULT, so a lapsed record restarts a full 60 s
            // count.
            return time > -1 ? (int) (time / 1000) : DEFAULT;
        }

        public long remainTimeMillis() {
            return (terminalTime - System.currentTimeMillis());
        }
    }

    @Override
    public void disposeTimer() {
        synchronized (CACHE) {
            ObjectX.safeRun(mTimer, Timer::cancel);
            mTimer = null;
            // Removing the record makes the next start begin at DEFAULT instead of resuming.
            CACHE.remove(getViewAPI().getClass());
        }
    }


    @Override
    public boolean isCooling() {

        CoolTimeBo bo;
        synchronized (CACHE) {
            bo = CACHE.get(getViewAPI().getClass());
        }
        // remainTime() reports an ended cool-down as DEFAULT, so the millis decide.
        return bo != null && bo.remainTimeMillis() > 0;
    }

    @Override
    public void onCreate(@Nullable Bundle saveBundle) {
        super.onCreate(saveBundle);
        // 清除失效倒计时数据
        synchronized (CACHE) {
            CoolTimeBo bo = CACHE.get(getViewAPI().getClass());
            if (bo != null && bo.remainTimeMillis() < 0) {
                CACHE.remove(getViewAPI().getClass());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache record stays, so a presenter created later for the same view class resumes the
        // count.
        ObjectX.safeRun(mTimer, Timer::cancel);
    }

    @Override
    public void startSmsCodeCoolTimer(Consumer<Integer> consumer) {

        final Timer timer = new Timer();
        synchronized (CACHE) {
            ObjectX.safeRun(mTimer, Timer::cancel);
            mTimer = timer;
            CoolTimeBo bo = CACHE.get(getViewAPI().getClass());
            mCoolTime = bo != null ? bo.remainTime() : CoolTimeBo.DEFAULT;
            CACHE.put(getViewAPI().getClass(), CoolTimeBo.start(mCoolTime));
        }

        // This call runs on the caller's thread. The first tick fires at once and delivers the
        // same count again, and later ticks arrive on the Timer's background thread.
        consumer.accept(mCoolTime);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int coolTime;
                synchronized (CACHE) {
                    // A newer start or disposeTimer has replaced this timer, so this stale task
                    // exits without touching the count.
                    if (mTimer != timer) {
                        return;
                    }
                    // At zero the timer is cancelled, but 0 is still stored and delivered (for
                    // example 2, 1, 0, then stop). The stored record then expires at once.
                    if (mCoolTime == 0) {
                        ObjectX.safeRun(mTimer, Timer::cancel);
                    }
                    coolTime = mCoolTime;

                    CACHE.put(getViewAPI().getClass(), CoolTimeBo.start(mCoolTime));

                    mCoolTime--;
                }
                consumer.accept(coolTime);
            }
        }, 0, TimeUnit.SECONDS.toMillis(1));

    }

}
