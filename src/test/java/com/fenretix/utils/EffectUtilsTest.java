/*
 * Checks that the border error tip puts its overlay view into the target and removes it again once
 * its animation finishes, driving the main looper by hand to step through the posted attach and
 * the animation.
 */
package com.fenretix.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fenretix.utils.effects.EffectUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EffectUtilsTest {

    @Test
    public void borderTipOverlayIsRemovedWhenItsAnimationEnds() {
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.eldemex.lifeshb.ehk-installer");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // A 200 by 100 target with no children inside the content root, so any child counted later
        // is the overlay.
        FrameLayout root = new FrameLayout(activity);
        FrameLayout target = new FrameLayout(activity);
        root.addView(target, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        // Idling first lets the activity attach and lay out the views before the effect starts.
        shadowOf(Looper.getMainLooper()).idle();

        EffectUtils.startBorderErrorTip(target, 0, 50);
        // The posted attach puts the overlay into the empty target, at index 0.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, target.getChildCount());
        // One second of looper time is enough for the animation to end, after which the overlay is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, target.getChildCount());

        // Runs the activity through pause, stop and destroy.
        controller.pause().stop().destroy();
    }
}
