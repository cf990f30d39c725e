/*
 * Shows a ToastX and a toast from AndroidX.showToast in a Robolectric activity, and reads each
 * one's text from its R.id.tv_text view. The ToastX view is found among the views of the
 * activity's window manager shadow, where cancel must remove it. The AndroidX toast is read
 * through ShadowToast instead.
 */
package com.fenretix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.widget.ToastX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToastTest {

    @Test
    public void toastsShowTheirText() {
        // Acquiring the installer's provider by its authority makes Robolectric create it, as in
        // the lifecycle test.
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.eldemex.lifeshb.ehk-installer");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();

        ToastX toast = ToastX.makeText(activity, "saved", 0);
        toast.show();
        // Idling runs anything queued on the main looper by show before isShow is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toast.isShow());
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The most recently added window view is taken as the toast's, and its text view is looked
        // up inside it.
        TextView shown = views.get(views.size() - 1).findViewById(R.id.tv_text);
        assertEquals("saved", shown.getText().toString());
        toast.cancel();
        assertFalse(toast.isShow());
        // After cancel, that same text view is no longer part of any view held by the window
        // manager shadow.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().contains(shown));

        AndroidX.showToast(activity, "sent");
        TextView tv = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_text);
        assertEquals("sent", tv.getText().toString());

        // Takes the activity to destroyed so the test ends with its lifecycle complete.
        controller.pause().stop().destroy();
    }
}
