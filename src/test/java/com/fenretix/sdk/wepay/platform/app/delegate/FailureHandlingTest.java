/*
 * Checks that failures from a screen's WePayApi calls reach that screen's
 * WbxFailureHandlerActivityDelegate and show up as the user would see them. A bare Page activity
 * is built with Robolectric, the api is bound to it, and three failures are produced in turn
 * against a LocalWallet with its certificate installed: a refusal for an unknown token, a
 * certificate-invalid answer after the device's certificate is deleted, and a lost connection
 * after the servers stop. Each step waits with LocalWallet.await on what the user would see: the
 * latest toast's text, the latest alert dialog, or the next started activity. The steps must stay
 * in this order, since each relies on the state the previous one left.
 */
package com.fenretix.sdk.wepay.platform.app.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fenretix.sdk.wepay.LocalWallet;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bo.DeleteCertBO;
import com.fenretix.sdk.wepay.domain.bo.PasswordBO;
import com.fenretix.sdk.wepay.domain.bo.ValidatePasswordBO;
import com.fenretix.sdk.wepay.features.cert.InstallCertActivity;
import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.platform.app.WbxBizBaseAppCompatActivity;
import com.fenretix.sdk.wepay.platform.exception.Failure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Job: failures of a screen's requests reach its failure delegate: a server refusal and a lost network as a toast
 * with the failure's text, the certificate-invalid answer as the two-button dialog that re-installs the certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class FailureHandlingTest {

    /**
     * A wallet screen as the SDK's pages are built, with no view of its own.
     */
    public static class Page extends WbxBizBaseAppCompatActivity {
        /**
         * Returns 0 so the page sets no layout of its own.
         */
        @Override
        public int getLayoutResourcesId() {
            return 0;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // AppCompat activities need an AppCompat theme set before super.onCreate; the two
            // allow calls also come first so they are in effect while the base class runs its own
            // onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            getWbxBundle().allowNullEvoke();
            getWbxBizActivityDelegate().allowNullCallback();
            super.onCreate(savedInstanceState);
        }
    }

    private LocalWallet wallet;

    @Before
    public void setUp() throws Exception {
        wallet = LocalWallet.start();
    }

    @After
    public void tearDown() {
        wallet.stop();
    }

    /**
     * Reads the text from the toast's tv_text view, so the toast is expected to carry a custom
     * view; returns null when no toast has been shown.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(com.fenretix.utils.R.id.tv_text)).getText().toString();
    }

    @Test
    public void serverAndNetworkFailuresReachTheScreen() throws Exception {
        // The certificate is installed before the page is built, so the api's calls go out
        // encrypted from the start.
        wallet.installCert();
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        WbxFailureHandlerActivityDelegate failures = page.getWbxFailureHandler();
        // The api is bound to the page, so its failures are handled in the page's context.
        WePayApi api = new WePayApi(page);

        // the server refuses: a toast with its cause
        api.validateForMerchant(new ValidatePasswordBO("no-such-token", wallet.password("135790"), "PAY_PASSWORD",
                ""), result -> { }, failures::handleFailure);
        // The unknown token is refused by the server, and the toast must show the server's cause.
        LocalWallet.await("the refusal's toast", () -> "token无效".equals(toast()));

        // the certificate withdrawn: a two-button dialog whose confirm goes to the certificate install
        AtomicReference<Object> deleted = new AtomicReference<>();
        // Deleting the certificate is awaited before the next call, so that call already meets the
        // withdrawn certificate.
        api.deleteCert(new DeleteCertBO(LocalWallet.DEVICE), deleted::set, deleted::set);
        LocalWallet.answer(deleted);
        api.checkTradePassword(PasswordBO.checkPassword(wallet.password("135790")), result -> { },
                failures::handleFailure);
        // The certificate-invalid answer shows a dialog rather than a toast; the test waits for it
        // to be both created and showing.
        LocalWallet.await("the certificate dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.wbx_sdk_cert_error_need_redownload_for_services),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Confirming must start the certificate install screen; a one-element array lets the
        // polling lambda store the intent it found.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        LocalWallet.await("the certificate install", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(InstallCertActivity.class.getName(), next[0].getComponent().getClassName());

        // the network gone: a toast with the connection failure's text
        wallet.servers.stop();
        // The failure is captured before being handed on, so the test can check its type and
        // compare the toast with its cause.
        AtomicReference<Failure> lost = new AtomicReference<>();
        api.checkTradePassword(PasswordBO.checkPassword(wallet.password("135790")), result -> { }, failure -> {
            lost.set(failure);
            failures.handleFailure(failure);
        });
        LocalWallet.await("the network failure", () -> lost.get() != null);
        // Which of the two network failure types arrives depends on how the connection breaks, so
        // either one is accepted.
        assertTrue(lost.get() instanceof Failure.NetworkConnectionError || lost.get() instanceof Failure.NetworkFailure);
        LocalWallet.await("its toast", () -> lost.get().getCause().equals(toast()));
    }
}
