package com.eldemex.lifeshb;

import android.app.Application;

import com.idlefish.flutterboost.FlutterBoost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.server.LocalServers;

/**
 * Starts the program under Robolectric and prints what it shows: {@code mvn -q test -Dtest=Launcher}.
 * Robolectric creates App from the manifest; the local servers start, the manifest's content providers are acquired
 * as at process start, and MainActivity is launched from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServers servers = AppStart.servers();
        System.out.println("local merchant server: " + servers.getMerchant().getBaseUrl()
                + " (the WeCash base URL to send with the onEnvironment event)");
        System.out.println("local wallet server:   " + servers.getWalletDirectUrl() + " (for " + LocalServers.WALLET_HOSTS + ")");
        System.out.println("application:           " + app.getClass().getName());
        List<String> providers = AppStart.acquireProviders();
        System.out.println("content providers:     " + providers);

        MainActivity main = AppStart.start();
        System.out.println("on screen:             " + main.getClass().getName()
                + " on the cached engine \"" + main.getCachedEngineId() + "\"");
        for (String line : AppStart.screen(main)) {
            System.out.println("                       " + line);
        }
        System.out.println("current activity:      " + FlutterBoost.instance().currentActivity().getClass().getName());
        System.out.println("FlutterBoost events:   " + AppStart.registeredEvents());
    }
}
