/*
 * Runs two Robolectric activities through their whole lifecycles and checks what EhkInstaller
 * reports about them. Acquiring the installer's content provider makes it pick up the application.
 * After that, each activity's setup, pause, stop and destroy update the top activity that
 * getTopActivity returns. A Recorder registered for app-level callbacks collects the events, and
 * the test compares them with the expected order after each step.
 */
package com.fenretix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Its own sandbox, so EhkInstaller's static stack and counters start empty whatever ran before.
@Config(instrumentedPackages = "com.fenretix.utils")
public class EhkInstallerTest {

    /**
     * Appends one word per callback, so a test can compare the exact order of app events with a
     * single list.
     */
    static class Recorder implements AppLifecycleCallbacks {
        final List<String> events = new ArrayList<>();

        @Override
        public void onAppBoot() {
            events.add("boot");
        }

        @Override
        public void onAppForeground() {
            events.add("foreground");
        }

        @Override
        public void onAppBackground() {
            events.add("background");
        }

        @Override
        public void onAppTermination() {
            events.add("termination");
        }
    }

    @Test
    public void tracksTheActivityStackAndReportsAppLifecycle() {
        // Robolectric creates a manifest provider when it is first asked for by its authority.
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.eldemex.lifeshb.ehk-installer");
        assertSame(RuntimeEnvironment.getApplication(), EhkInstaller.getApp());
        Recorder recorder = new Recorder();
        // The recorder is registered before any activity exists, so the first activity's setup is
        // the first thing it hears.
        EhkInstaller.addAppLifecycleCallbacks(recorder);
        try {
            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
            assertSame(first.get(), EhkInstaller.getTopActivity());
            // One setup runs create, start and resume, which yields both boot and foreground for
            // the first activity.
            assertEquals(List.of("boot", "foreground"), recorder.events);

            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
            assertSame(second.get(), EhkInstaller.getTopActivity());

            // A finishing activity leaves the stack at pause; the first one is back on top.
            second.get().finish();
            second.pause();
            assertSame(first.get(), EhkInstaller.getTopActivity());
            second.stop().destroy();
            assertSame(first.get(), EhkInstaller.getTopActivity());
            // A second activity that comes and goes while the first is still started leaves the
            // app in the foreground, so no new event is added.
            assertEquals(List.of("boot", "foreground"), recorder.events);

            first.pause().stop();
            // Stopping the only started activity is what moves the app to the background; pause
            // alone would not be enough for this assertion.
            assertEquals(List.of("boot", "foreground", "background"), recorder.events);
            first.destroy();
            // Destroying the last activity empties the stack, so there is no top activity and
            // termination is reported.
            assertNull(EhkInstaller.getTopActivity());
            assertEquals(List.of("boot", "foreground", "background", "termination"), recorder.events);
        } finally {
            // Unregistering in finally takes the recorder off even when an assertion above fails.
            EhkInstaller.removeAppLifecycleCallbacks(recorder);
        }
    }
}
