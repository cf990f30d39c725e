/*
 * Exercises the wallet's pay-code store end to end under Robolectric, with every PaycodeSQLit call
 * returning a Future that the get helper waits on. One batch and three codes for one wallet are
 * inserted, and the raw PAYCODE table is read through PaycodeDBHelper to show that the
 * CRYPT_PAYCODE column never holds a plain code. The display queries are then walked through
 * status changes, the expiry sweep is run, and a card is written and read back. All steps share
 * one database and run in order, so each assertion depends on the rows left by the steps before
 * it.
 */
package com.fenretix.sdk.wepay.kernel.biz.paycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.fenretix.sdk.wepay.domain.bean.AvailBankCardType;
import com.fenretix.sdk.wepay.domain.bean.CardBean;
import com.fenretix.sdk.wepay.domain.bean.CardType;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Job: the pay-code store. A batch of codes is kept encrypted, handed out UNUSED -> DISPLAY ->
 * USAGE, expired codes turn INVALID, and the card list is cached for offline use.
 */
@RunWith(RobolectricTestRunner.class)
public class PaycodeSQLitTest {

    /**
     * WALLET goes both to getInstance and into every entity, and BATCH ties the codes to the
     * inserted batch, so every query below sees the same rows.
     */
    private static final String WALLET = "wallet-1";
    private static final String ANDROID_ID = "android-id-12345";
    private static final String BATCH = "batch-0123456789abcdef";

    /**
     * Bounds each wait to five seconds, so a store call that never completes fails the test with a
     * TimeoutException instead of hanging it.
     */
    private static <T> T get(Future<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    /**
     * Formats now plus the offset with the store's own DATE_FORMAT, so the strings match what the
     * store compares against: at(3_600_000L) is one hour ahead and at(-60_000L) is one minute ago.
     */
    private static String at(long offsetMillis) {
        return PaycodeSQLit.DATE_FORMAT.getValue().format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /**
     * Every code shares the device, merchant, batch and wallet and differs only in its text and
     * expiry; -1L is passed as the id, and the test later reads the stored ids back from the
     * display query.
     */
    private static PaycodeEntity code(String paycode, String expireTime) {
        return new PaycodeEntity(-1L, ANDROID_ID, "merchant-1", BATCH, WALLET, paycode, 30000L,
                expireTime, at(0), null, null);
    }

    @Test
    public void batchIsStoredEncryptedHandedOutInOrderAndCardsCachedOffline() throws Exception {
        // The SDK context starts as the app's content provider.
        Robolectric.setupContentProvider(WbxContext.class);
        PaycodeSQLit sqlit = PaycodeSQLit.getInstance(WALLET);
        // CODE-A and CODE-B expire in an hour and CODE-OLD expired a minute ago, so exactly one
        // code is due for the sweep further down.
        String later = at(3_600_000L);
        get(sqlit.batchInsert(new BatchEntity(ANDROID_ID, "merchant-1", BATCH, 3, later, at(0), null, null), null));
        get(sqlit.paycodeInsert(Arrays.asList(code("CODE-A", later), code("CODE-B", later),
                code("CODE-OLD", at(-60_000L))), ids -> { }));
        // The batch inserted above must come back first from the non-invalid listing before any
        // code is handed out.
        assertEquals(BATCH, get(sqlit.batchListByNonInvalid(0, true, false)).get(0).getBatchId());

        // Stored encrypted: no row holds a code in plain text.
        List<String> stored = new ArrayList<>();
        // Reads the table directly through the helper singleton instead of through PaycodeSQLit,
        // so the check sees the stored column rather than decrypted values; try-with-resources
        // closes the cursor.
        try (Cursor cursor = PaycodeDBHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery("SELECT CRYPT_PAYCODE FROM PAYCODE", null)) {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(0));
            }
        }
        // All three rows are stored, including the already-expired CODE-OLD.
        assertEquals(3, stored.size());
        assertFalse(stored.contains("CODE-A") || stored.contains("CODE-B") || stored.contains("CODE-OLD"));

        // UNUSED first, a DISPLAY code stays on screen, a used code gives way to the next one.
        PaycodeEntity first = get(sqlit.paycodeDisplayByBatchId(BATCH));
        // CODE-A was inserted first and is still UNUSED, so it is the first one handed out.
        assertEquals("CODE-A", first.getPaycode());
        get(sqlit.paycodeUpdateByIdWithStatus(PaycodeStatus.DISPLAY, first.getId()));
        assertEquals(first.getId(), get(sqlit.paycodeDisplayByBatchId(BATCH)).getId());
        get(sqlit.paycodeUpdateById(PaycodeStatus.USAGE, first.getId()));
        assertEquals("CODE-B", get(sqlit.paycodeDisplayByBatchId(BATCH)).getPaycode());

        // The expired code turns INVALID.
        assertEquals(1, (int) get(sqlit.paycodeCheckExpireTime()));
        // Only CODE-OLD was past its expiry; CODE-A is USAGE and CODE-B is UNUSED, so the batch
        // has one INVALID code.
        assertEquals(1, (int) get(sqlit.paycodeCountByBatchIdWithStatus(BATCH, PaycodeStatus.INVALID, false)));

        // The card list read back for offline use.
        CardBean card = new CardBean("card-1", "6222****1234", "B01", "**三", CardType.DEBIT_CARD, "Bank",
                "BIND", "", "", "member-1", "138****0000", "", "", AvailBankCardType.ALL, 1L,
                true, true, false, false, true, false, "", "2026-01-01 00:00:00", "1");
        get(sqlit.cardInsert(Arrays.asList(card), null));
        // The card inserted just before is the only one in the table, so the list has one entry
        // with the id, type and usable flag it was built with.
        List<CardBean> cards = get(sqlit.getCardList());
        assertEquals(1, cards.size());
        assertEquals("card-1", cards.get(0).getId());
        assertEquals(CardType.DEBIT_CARD, cards.get(0).getBankCardType());
        assertTrue(cards.get(0).isUsable());
    }
}
