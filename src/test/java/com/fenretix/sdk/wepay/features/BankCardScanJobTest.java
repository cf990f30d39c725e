/*
 * Drives the add-card page, reached from the card list, and checks that a card number read by the
 * OCR camera page counts like a typed one. The phone is typed and the agreement ticked first, so
 * the next button's state depends only on the card number: disabled before the scan, enabled
 * after. The camera page gets its JPEG straight through onPostCompress rather than from a capture.
 * The test waits for the camera page to finish before it reads the card field.
 */
package com.fenretix.sdk.wepay.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.fenretix.sdk.wepay.LocalWallet;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.bank.AddBankCardActivity;
import com.fenretix.sdk.wepay.features.bank.OwnerBankCardListActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraDelegateActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrSelectPhotoSourceActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

/**
 * On the add-card page the card number is read from a photo taken with the OCR camera page; the recognised
 * number fills the card field and counts for the submit button like a typed one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BankCardScanJobTest {

    private WalletScreens run;

    @Before
    public void setUp() throws Exception {
        run = new WalletScreens();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void recognisedNumberFillsTheCardField() throws Exception {
        run.givenPassword(CardListJobTest.PASSWORD).givenCertificate();
        run.evoke(AuthType.ACCESS_CARDlIST, run.server.createClientToken("ACCESS_CARDlIST", "0.00", run.walletId));
        AddBankCardActivity add = CardListJobTest.addCardPage(run, run.top(OwnerBankCardListActivity.class));
        run.type(add, R.id.webox_edit_add_bank_phone, "13900139000");
        run.click(add.findViewById(R.id.iv_check));
        // With the phone and agreement in place, the card number is the only thing missing, so the
        // button must still be disabled here.
        assertFalse(add.findViewById(R.id.webox_btn_add_bank_next).isEnabled());

        run.click(add.findViewById(R.id.webox_bankcard_scanImageId));
        OcrSelectPhotoSourceActivity source = run.top(OcrSelectPhotoSourceActivity.class);
        run.click(source.findViewById(R.id.use_camera));
        OcrCameraDelegateActivity shot = run.top(OcrCameraDelegateActivity.class);
        OcrCameraActivity camera = run.running(OcrCameraActivity.class);
        // A solid blue 640x400 image compressed at quality 80; its pixels hold no card number, so
        // the value that gets recognised cannot come from the image.
        Bitmap card = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // The JPEG bytes and the bitmap go straight to onPostCompress, followed by the done tap,
        // as a capture on a device would deliver them.
        shot.onPostCompress(jpeg.toByteArray(), card);
        shot.onClickCompletedBtn();
        run.await("the card recognised", camera::isFinishing);

        // the local server answers recognition from the wallet's records: the number it read fills the field
        String field = ((TextView) add.findViewById(R.id.webox_edit_add_bank_card_number)).getText().toString();
        // The field shows the number grouped with spaces, so the spaces are stripped before it is
        // compared with LocalWallet.ID_CARD.
        assertEquals(LocalWallet.ID_CARD, field.replace(" ", ""));
        assertTrue(add.findViewById(R.id.webox_btn_add_bank_next).isEnabled());
    }
}
