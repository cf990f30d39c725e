package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for JPush's cn.jpush.android.service.JCommonService (the Android client is not served
 * by any registry here): the service the push core binds in the app's process. There is no push
 * core here, so nothing binds it.
 */
public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
