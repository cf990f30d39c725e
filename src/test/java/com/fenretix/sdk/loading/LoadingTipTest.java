/*
 * Checks that LoadingTip keeps at most one LoadingDialog per activity: a repeated show on the same
 * activity adds no dialog, a second activity gets its own, and hiding one leaves the other
 * showing. The main looper is idled after each call, before shown dialogs are counted or checked.
 */
package com.fenretix.sdk.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.fenretix.utils.EhkInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: LoadingTip keeps one loading dialog per activity, shows it and hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTipTest {

    @Test
    public void oneDialogPerActivityShownAndHidden() {
        // The system creates this manifest provider at process start with the Application as its
        // context; Robolectric does not, so it is attached here the same way.
        new EhkInstaller().attachInfo(RuntimeEnvironment.getApplication(), new ProviderInfo());
        // Two separate activities let the per-activity bookkeeping be told apart.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();

        LoadingTip.show(first);
        // The repeated show on first must not create or show a second dialog, so the count below
        // stays at 1.
        LoadingTip.show(first);
        // Runs pending main-looper work before the dialogs are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        assertTrue(firstDialog instanceof LoadingDialog);
        assertTrue(firstDialog.isShowing());
        assertTrue(LoadingTip.isShowing(first));
        assertFalse(LoadingTip.isShowing(second));

        LoadingTip.show(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The second activity's dialog is a different instance from the first's.
        assertNotSame(firstDialog, ShadowDialog.getLatestDialog());

        // Hiding first must dismiss only its own dialog; second still reports showing.
        LoadingTip.hide(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(firstDialog.isShowing());
        assertFalse(LoadingTip.isShowing(first));
        assertTrue(LoadingTip.isShowing(second));
    }
}
