/*
 * Walks the bank-card business end to end against the local server. The list opens empty, and a
 * card is added through the password check, card and phone entry, SMS code and result page. The
 * same card is then unbound after a second password check. addCardPage is also used by
 * BankCardScanJobTest, which reaches the add-card page the same way. PASSWORD must match the value
 * givenPassword set, because both checks type it.
 */
package com.fenretix.sdk.wepay.features;

import static com.fenretix.sdk.wepay.features.WalletScreens.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.auth.AuthPhoneNumberActivity;
import com.fenretix.sdk.wepay.features.bank.AddBankCardActivity;
import com.fenretix.sdk.wepay.features.bank.OwnerBankCardListActivity;
import com.fenretix.sdk.wepay.features.password.CheckPwdActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The card list from ACCESS_CARDlIST; a card added (password, card and phone, agreement, SMS code, result)
 * and unbound after its password check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CardListJobTest {

    /**
     * Package-visible so BankCardScanJobTest can set and type the same password.
     */
    static final String PASSWORD = "135790";
    private static final String CARD_PHONE = "13900139000";

    private WalletScreens run;

    @Before
    public void setUp() throws Exception {
        run = new WalletScreens();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    private static int cards(OwnerBankCardListActivity list) {
        RecyclerView rows = list.findViewById(R.id.rl);
        // getAdapter() is read only while the list is visible. A hidden list counts as zero, so
        // the count agrees with the empty state the page shows.
        return rows.getVisibility() == View.VISIBLE ? rows.getAdapter().getItemCount() : 0;
    }

    /**
     * From the card list's "add" button through the password check to the add-card page.
     */
    static AddBankCardActivity addCardPage(WalletScreens run, OwnerBankCardListActivity list) throws Exception {
        run.click(list.findViewById(R.id.add));
        CheckPwdActivity check = run.top(CheckPwdActivity.class);
        run.type(check, PASSWORD);
        AddBankCardActivity add = run.top(AddBankCardActivity.class);
        // Callers tick the agreement next, so the page is handed back only once the agreement
        // block is showing.
        run.await("the agreements", () -> add.findViewById(R.id.layout_agreement).getVisibility() == View.VISIBLE);
        return add;
    }

    @Test
    public void cardAddedThroughTheChainThenUnbound() throws Exception {
        run.givenPassword(PASSWORD).givenCertificate();
        run.evoke(AuthType.ACCESS_CARDlIST, run.server.createClientToken("ACCESS_CARDlIST", "0.00", run.walletId));
        OwnerBankCardListActivity list = run.top(OwnerBankCardListActivity.class);
        run.await("the empty list", () -> list.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(run.results.toString(), run.results.contains("ACCESS_CARDlIST SUCCESS "));

        // add: password, then card number and phone with the agreement ticked
        AddBankCardActivity add = addCardPage(run, list);
        run.type(add, R.id.webox_edit_add_bank_card_number, "6222021234567890128");
        // Ten digits, one short of CARD_PHONE's eleven, so the next tap must be refused with the
        // toast checked below rather than moving on.
        run.type(add, R.id.webox_edit_add_bank_phone, "1390013900");
        run.click(add.findViewById(R.id.iv_check));
        run.click(add.findViewById(R.id.webox_btn_add_bank_next));
        assertEquals("请输入正确的手机号", WalletScreens.toast());
        run.type(add, R.id.webox_edit_add_bank_phone, CARD_PHONE);
        Thread.sleep(500);
        run.click(add.findViewById(R.id.webox_btn_add_bank_next));

        // the SMS code sent to the card's phone, then the result page names the bank and the card type
        AuthPhoneNumberActivity sms = run.top(AuthPhoneNumberActivity.class);
        // The code typed is the one the local server last issued for CARD_PHONE, so the card's
        // phone must match the number typed above.
        run.type(sms, R.id.webox_edit_authentication_msg, run.server.lastSmsCode(CARD_PHONE));
        run.click(sms.findViewById(R.id.webox_btn_authentication_next));
        WbxResultActivity result = run.top(WbxResultActivity.class);
        String label = ((android.widget.TextView) result.findViewById(R.id.result_label_tv)).getText().toString();
        // The prefix alone fails: text has to follow it, and that is where the bank and card type
        // appear.
        assertTrue(label, label.startsWith("你已添加") && label.length() > "你已添加".length());
        run.click(result.findViewById(R.id.result_done_btn));
        OwnerBankCardListActivity listed = run.top(OwnerBankCardListActivity.class);
        run.await("the added card", () -> cards(listed) == 1);
        // The 19-digit number is shown with its first four and last four digits and the 11 between
        // them masked: 6222, then 11 stars, then 0128.
        assertTrue(screen(listed).toString(), screen(listed).contains("6222***********0128"));

        // unbind: long press, confirm, password
        RecyclerView rows = listed.findViewById(R.id.rl);
        // With exactly one card listed, child 0 is that card's row.
        rows.getChildAt(0).performLongClick();
        run.confirmDialog();
        CheckPwdActivity unbind = run.top(CheckPwdActivity.class);
        run.type(unbind, PASSWORD);
        OwnerBankCardListActivity after = run.top(OwnerBankCardListActivity.class);
        run.await("the empty list", () -> after.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }
}
