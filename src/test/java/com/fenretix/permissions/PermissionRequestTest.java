/*
 * Drives PermissionSettings.requestPermission end to end under Robolectric. A request starts
 * PermissionRequestActivity from the caller; the test builds that screen from the started intent,
 * reads the permissions it asked for, and delivers a chosen result. Callbacks append "next",
 * "denied <groups>" or "never <groups>" to events, so each test checks which callbacks ran and in
 * what order. The rationale flag on the shadow PackageManager selects between the denied path and
 * the never-ask-again path, and a grant made through the shadow Application lets a later request
 * skip the screen.
 */
package com.fenretix.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job: PermissionSettings.requestPermission asks through PermissionRequestActivity; a grant runs
 * the next step, a denial and a never-ask-again denial each reach their own callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * A new list for each test, since JUnit creates a new instance for every test method.
     */
    private final List<String> events = new ArrayList<>();
    private Activity caller;

    @Before
    public void setUp() {
        // A plain, fully set-up Activity serves as the caller whose started intents are inspected.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Requests CAMERA alone; the groups are joined into the event text by string concatenation,
     * giving entries such as "denied [CAMERA]".
     */
    private void request() {
        PermissionSettings.INSTANCE.requestPermission(caller, CAMERA, () -> events.add("next"),
                groups -> events.add("denied " + groups), groups -> events.add("never " + groups));
    }

    /** Answers the system dialog the request screen opened; returns that screen. */
    private PermissionRequestActivity answer(int grantResult) {
        // The request screen is not run by itself; its intent is taken from the caller's queue of
        // started activities and built here.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PermissionRequestActivity screen =
                Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(asked.requestedPermissions));
        // The permission is granted in the shadow before the result is delivered, so any later
        // check of the granted state agrees with the answer.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        }
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grantResult});
        assertTrue(screen.isFinishing());
        // Clearing the queue makes the next request's intent the first one read.
        shadowOf(caller).clearNextStartedActivities();
        return screen;
    }

    @Test
    public void grantRunsNextStepAndLaterRequestsSkipTheScreen() {
        request();
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("next"), events);

        request();
        // With CAMERA already granted, the second request starts no screen and runs the next step
        // directly.
        assertNull(shadowOf(caller).getNextStartedActivity());
        assertEquals(Arrays.asList("next", "next"), events);
    }

    @Test
    public void denialAndNeverAskAgainCallTheirCallbacks() {
        // With the rationale flag true, a denial takes the ordinary denied path; with it false,
        // further down, the same denial takes the never path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(CAMERA, true);
        request();
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("denied [CAMERA]"), events);
        // An ordinary denial is not counted as a user refusal.
        assertTrue(!PermissionSettings.INSTANCE.isUserRefusePermission(caller, CAMERA));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(CAMERA, false);
        request();
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("denied [CAMERA]", "never [CAMERA]"), events);
        assertTrue(PermissionSettings.INSTANCE.isUserRefusePermission(caller, CAMERA));
    }

    @Test
    public void interruptedAnswerIsADenialAndAMixedAnswerReportsOnlyTheRefusedGroup() {
        request();
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Empty permission and result arrays, as delivered when the dialog is interrupted, count
        // as a denial of the requested group.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertEquals(Arrays.asList("denied [CAMERA]"), events);

        PermissionSettings.INSTANCE.requestPermission(caller, Arrays.asList(CAMERA, Manifest.permission.RECORD_AUDIO),
                () -> events.add("next"), groups -> events.add("denied " + groups), groups -> events.add("never " + groups));
        screen = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        // The shadow grants CAMERA to match the mixed answer below, which grants CAMERA and denies
        // RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Only the refused permission's group, MICROPHONE, is reported, through the never
        // callback, and the next step does not run.
        assertEquals(Arrays.asList("denied [CAMERA]", "never [MICROPHONE]"), events);
        // CAMERA is not counted as refused once it is granted.
        assertTrue(!PermissionSettings.INSTANCE.isUserRefusePermission(caller, CAMERA));
        assertTrue(PermissionSettings.INSTANCE.isUserRefusePermission(caller, Manifest.permission.RECORD_AUDIO));
    }
}
