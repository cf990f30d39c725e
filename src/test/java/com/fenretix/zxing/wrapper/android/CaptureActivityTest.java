/*
 * Feeds CaptureActivity an image through its album button and checks what the activity returns. A
 * QR code drawn by CodeCreator is saved as a PNG in the cache directory and handed back as the
 * album's answer. Native graphics mode lets the bitmap be encoded and decoded through real pixels.
 */
package com.fenretix.zxing.wrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.eldemex.lifeshb.R;
import com.fenretix.zxing.wrapper.bean.ZxingConfig;
import com.fenretix.zxing.wrapper.encode.CodeCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    /**
     * Opens the scanner with the album button shown, clicks that button, and answers the started
     * pick request with the given code and image URI.
     */
    private static CaptureActivity pickFromAlbum(int resultCode, Uri image) {
        ZxingConfig config = new ZxingConfig();
        config.setShowAlbum(true);
        config.setPlayBeep(false);
        config.setShake(false);
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("zxingConfig", config))
                .setup().get();
        scan.findViewById(R.id.zxing_wrapper_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        // receiveResult delivers the pick's answer to the activity as if the album had returned
        // it.
        shadowOf(scan).receiveResult(pick.intent, resultCode, new Intent().setData(image));
        return scan;
    }

    @Test
    public void albumQrCodeIsReadAndCancelledScanReturnsNoText() throws Exception {
        String text = "https://pay.example/qr?code=2869512345";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The QR code is 300 pixels wide and is written as a lossless PNG.
            CodeCreator.createQRCode(text, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CaptureActivity scan = pickFromAlbum(Activity.RESULT_OK, Uri.fromFile(file));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The decoded text comes back under the "codedContent" extra with RESULT_OK.
        assertEquals(text, shadowOf(scan).getResultIntent().getStringExtra("codedContent"));

        // the album left without a pick keeps the scanner open; leaving it returns no text
        CaptureActivity cancelled = pickFromAlbum(Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the scanner running instead of finishing it.
        assertFalse(cancelled.isFinishing());
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // Leaving with back gives RESULT_CANCELED and no result intent.
        assertNull(shadowOf(cancelled).getResultIntent());
    }
}
