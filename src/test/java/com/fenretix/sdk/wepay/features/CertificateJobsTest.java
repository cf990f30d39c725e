/*
 * Checks the certificate management page that a VERIFY_CERT token opens, with other devices'
 * certificates registered on the local server before the page opens. One test pages through 22
 * certificates. It checks that pausing under a row's sheet, or stopping a scroll mid-list, adds no
 * rows, while reaching the end loads the rest once. The other test disables another device's
 * certificate from its row's sheet. It then disables this device's certificate from the page
 * button, which closes the page.
 */
package com.fenretix.sdk.wepay.features;

import static com.fenretix.sdk.wepay.features.WalletScreens.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.cert.CertDisableBottomDialogActivity;
import com.fenretix.sdk.wepay.features.cert.InstallCertActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The certificate pages, from WalletPay.evoke against the local wallet server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CertificateJobsTest {

    private WalletScreens run;

    @Before
    public void setUp() throws Exception {
        run = new WalletScreens();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    private static int rows(InstallCertActivity page) {
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // Counts the adapter's items rather than the children laid out on screen.
        return list.getAdapter().getItemCount();
    }

    @Test
    public void secondPageOfDevicesFollowsTheFirst() throws Exception {
        run.givenPassword("135790").givenCertificate();
        for (int i = 1; i <= 21; i++) {
            // %04d pads the index, so the ids run from f0e1d2c3b4a50001 to f0e1d2c3b4a50021; with
            // this device's own certificate, 22 certificates are on the server.
            run.certificateOnAnotherDevice(String.format("f0e1d2c3b4a5%04d", i), "Phone " + i);
        }
        run.evoke(AuthType.VERIFY_CERT, run.server.createClientToken("VERIFY_CERT", "0.00", run.walletId));
        InstallCertActivity page = run.top(InstallCertActivity.class);
        com.fenretix.sdk.wepay.features.cert.InstallCertAdapter adapter = (com.fenretix.sdk.wepay.features.cert.InstallCertAdapter)
                ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter();
        // 21 rows make up the first page; the remaining rows only arrive when the list is scrolled
        // to its end.
        run.await("the first page", () -> adapter.getItemCount() == 21);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // a row's sheet opened and cancelled: the page pauses under it and resumes with the same rows
        ActivityController<?> shown = run.stack.get(run.stack.size() - 1);
        list.getChildAt(0).findViewById(R.id.disable_btn).performClick();
        CertDisableBottomDialogActivity sheet = run.top(CertDisableBottomDialogActivity.class);
        shown.pause();
        run.click(sheet.findViewById(R.id.cancel));
        run.await("the sheet to close", sheet::isFinishing);
        shown.resume();
        // About a second of main-thread work, so any reload that resuming started has finished
        // before the count is checked.
        for (int i = 0; i < 50; i++) {
            run.pump();
            Thread.sleep(20);
        }
        assertEquals(21, adapter.getItemCount());
        // a scroll stopping mid-list loads nothing
        list.smoothScrollToPosition(10);
        run.await("the scroll to stop", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() >= 10);
        for (int i = 0; i < 50; i++) {
            run.pump();
            Thread.sleep(20);
        }
        assertEquals(21, adapter.getItemCount());
        list.smoothScrollToPosition(20);
        // Reaching row 20, the last one loaded, brings the second page: one more certificate and
        // one row of another kind, so 21 + 2 = 23.
        run.await("the second page", () -> adapter.getItemCount() == 23);
        java.util.List<String> devices = new java.util.ArrayList<>();
        for (Object row : adapter.getData()) {
            if (row instanceof com.fenretix.sdk.wepay.domain.bean.CertItemBean) {
                devices.add(((com.fenretix.sdk.wepay.domain.bean.CertItemBean) row).getDeviceNo());
            }
        }
        // 22 distinct device numbers among the certificate rows shows that no certificate from the
        // first page was added a second time.
        assertEquals(22, new java.util.HashSet<>(devices).size());
        // Index 21 is the last certificate row and holds the 21st other device, so the second page
        // is appended after the first.
        assertEquals("f0e1d2c3b4a50021", devices.get(21));
        assertTrue(!(adapter.getData().get(22) instanceof com.fenretix.sdk.wepay.domain.bean.CertItemBean));
    }

    @Test
    public void devicesListedAnotherDisabledAndRemovedThenThisOne() throws Exception {
        run.givenPassword("135790").givenCertificate();
        run.certificateOnAnotherDevice("f0e1d2c3b4a59687", "Other phone");

        run.evoke(AuthType.VERIFY_CERT, run.server.createClientToken("VERIFY_CERT", "0.00", run.walletId));
        InstallCertActivity page = run.top(InstallCertActivity.class);
        run.await("both devices", () -> rows(page) == 2);
        assertTrue(screen(page).toString(), screen(page).containsAll(Arrays.asList("已启用数字证书", "更新数字证书", "Other phone")));

        // the other phone's row: its sheet disables it on the server and the row goes
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The test does not assume a row order: it finds the other phone's row by its text.
        int other = screen(list.getChildAt(0)).contains("Other phone") ? 0 : 1;
        list.getChildAt(other).findViewById(R.id.disable_btn).performClick();
        CertDisableBottomDialogActivity sheet = run.top(CertDisableBottomDialogActivity.class);
        // The sheet's first line of text names the device the sheet acts on.
        assertTrue(screen(sheet).toString(), screen(sheet).get(0).contains("Other phone"));
        run.click(sheet.findViewById(R.id.disable_btn));
        run.await("the sheet to close", sheet::isFinishing);
        // Only this device's row is left.
        assertEquals(1, rows(page));
        assertTrue(screen(page).toString(), !screen(page).contains("Other phone"));

        // this phone: its certificate disabled, the page closes
        run.click(page.findViewById(R.id.disable_cert_btn));
        CertDisableBottomDialogActivity own = run.top(CertDisableBottomDialogActivity.class);
        run.click(own.findViewById(R.id.disable_btn));
        run.await("the sheet to close", own::isFinishing);
        assertTrue(page.isFinishing());
        // The latest toast is read after the page has finished, so it is the message that
        // disabling this device's certificate leaves.
        assertEquals("该设备证书已被停用", ShadowToast.getTextOfLatestToast());
    }
}
