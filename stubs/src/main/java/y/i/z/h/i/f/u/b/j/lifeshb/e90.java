package y.i.z.h.i.f.u.b.j.lifeshb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the third-party UnionPay payment call e90.G (starts the payment app for a
 * transaction number; not served by any registry here). No payment app is here: the stand-in
 * payment screen answers at once as the payment app does when the user cancels, with RESULT_OK
 * and the extra "pay_result" = "cancel", so the caller reads the order as not paid.
 */
public class e90 {
    /**
     * Request code the payment app's result comes back under.
     */
    private static final int REQUEST_CODE = 10;
    private static final String EXTRA_TN = "tn";
    private static final String EXTRA_MODE = "mode";

    /**
     * Starts payment of the transaction number tn; mode "00" is production, "01" test.
     */
    public static void G(Activity activity, String spId, String sysProvider, String tn, String mode) {
        activity.startActivityForResult(new Intent(activity, PayActivity.class)
                .putExtra(EXTRA_TN, tn)
                .putExtra(EXTRA_MODE, mode), REQUEST_CODE);
    }

    /**
     * The payment screen: the user leaves it without paying.
     */
    public static class PayActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
            finish();
        }
    }
}
