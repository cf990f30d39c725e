package com.fenretix.sdk.wepay.features;

import static com.fenretix.sdk.wepay.features.WalletRun.await;
import static com.fenretix.sdk.wepay.features.WalletRun.click;
import static com.fenretix.sdk.wepay.features.WalletRun.confirmDialog;
import static com.fenretix.sdk.wepay.features.WalletRun.screen;
import static com.fenretix.sdk.wepay.features.WalletRun.type;
import static com.fenretix.sdk.wepay.features.WalletRun.typeOnKeyboard;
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
 * Job 1: the card list from ACCESS_CARDlIST; a card added (password, card and phone, agreement, SMS code, result)
 * and unbound after its password check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CardListJobTest {

    static final String PASSWORD = "135790";
    private static final String CARD_PHONE = "13900139000";

    private WalletRun run;

    @Before
    public void setUp() throws Exception {
        run = new WalletRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    private static int cards(OwnerBankCardListActivity list) {
        RecyclerView rows = list.findViewById(R.id.rl);
        return rows.getVisibility() == View.VISIBLE ? rows.getAdapter().getItemCount() : 0;
    }

    /**
     * From the card list's "add" button through the password check to the add-card page.
     */
    static AddBankCardActivity addCardPage(WalletRun run, OwnerBankCardListActivity list) throws Exception {
        click(list, R.id.add);
        CheckPwdActivity check = run.next(CheckPwdActivity.class);
        typeOnKeyboard(check, PASSWORD);
        AddBankCardActivity add = run.next(AddBankCardActivity.class);
        await("the agreements", () -> add.findViewById(R.id.layout_agreement).getVisibility() == View.VISIBLE);
        return add;
    }

    @Test
    public void cardAddedThroughTheChainThenUnbound() throws Exception {
        run.installThroughManualCheck();
        run.agreementsConfirmedAndPasswordSet(PASSWORD);
        run.evoke(AuthType.ACCESS_CARDlIST, run.server.createClientToken("ACCESS_CARDlIST", "0.00", run.walletId));
        OwnerBankCardListActivity list = run.next(OwnerBankCardListActivity.class);
        await("the empty list", () -> list.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(run.results.toString(), run.results.contains("ACCESS_CARDlIST SUCCESS "));

        // add: password, then card number and phone with the agreement ticked
        AddBankCardActivity add = addCardPage(run, list);
        type(add, R.id.webox_edit_add_bank_card_number, "6222021234567890128");
        type(add, R.id.webox_edit_add_bank_phone, "1390013900");
        click(add, R.id.iv_check);
        click(add, R.id.webox_btn_add_bank_next);
        assertEquals("请输入正确的手机号", WalletRun.toast());
        type(add, R.id.webox_edit_add_bank_phone, CARD_PHONE);
        Thread.sleep(500);
        click(add, R.id.webox_btn_add_bank_next);

        // the SMS code sent to the card's phone, then the result page names the bank and the card type
        AuthPhoneNumberActivity sms = run.next(AuthPhoneNumberActivity.class);
        type(sms, R.id.webox_edit_authentication_msg, run.server.lastSmsCode(CARD_PHONE));
        click(sms, R.id.webox_btn_authentication_next);
        WbxResultActivity result = run.next(WbxResultActivity.class);
        String label = ((android.widget.TextView) result.findViewById(R.id.result_label_tv)).getText().toString();
        assertTrue(label, label.startsWith("你已添加") && label.length() > "你已添加".length());
        click(result, R.id.result_done_btn);
        OwnerBankCardListActivity listed = run.next(OwnerBankCardListActivity.class);
        await("the added card", () -> cards(listed) == 1);
        assertTrue(screen(listed).toString(), screen(listed).contains("6222***********0128"));

        // unbind: long press, confirm, password
        RecyclerView rows = listed.findViewById(R.id.rl);
        rows.getChildAt(0).performLongClick();
        confirmDialog();
        CheckPwdActivity unbind = run.next(CheckPwdActivity.class);
        typeOnKeyboard(unbind, PASSWORD);
        OwnerBankCardListActivity after = run.next(OwnerBankCardListActivity.class);
        await("the empty list", () -> after.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }
}
