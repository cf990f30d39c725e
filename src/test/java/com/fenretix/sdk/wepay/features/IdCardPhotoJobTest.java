package com.fenretix.sdk.wepay.features;

import static com.fenretix.sdk.wepay.features.WalletRun.await;
import static com.fenretix.sdk.wepay.features.WalletRun.click;
import static com.fenretix.sdk.wepay.features.WalletRun.returnResult;
import static com.fenretix.sdk.wepay.features.WalletRun.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;

import com.fenretix.pictureselector.PictureBean;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraDelegateActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadResultActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrSelectPhotoSourceActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 3: the ID card's two sides, the portrait side picked from the album and the emblem side taken with the OCR
 * camera page, recognised and submitted to the local wallet server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class IdCardPhotoJobTest {

    private WalletRun run;

    @Before
    public void setUp() throws Exception {
        run = new WalletRun();
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        run.server.recordIdCard(run.walletId, "北京市东城区东华门街道1号", "北京市公安局东城分局", "汉", "2015.03.07-2035.03.07");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    private static Bitmap photo(int color) {
        Bitmap bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Opens the ID-card upload page as AUTH_IDCARD_PIC and takes the emblem side with the camera page.
     */
    private OcrCameraActivity emblemShot(OcrIdCardUploadActivity upload, OcrSelectPhotoSourceActivity[] source,
                                         OcrCameraDelegateActivity[] page) throws Exception {
        click(upload, R.id.nationalEmblemRl);
        source[0] = run.next(OcrSelectPhotoSourceActivity.class);
        click(source[0], R.id.use_camera);
        OcrCameraActivity camera = run.next(OcrCameraActivity.class);
        OcrCameraDelegateActivity shot = run.next(OcrCameraDelegateActivity.class);
        page[0] = shot;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap emblem = photo(Color.RED);
        emblem.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        shot.onPostCompress(jpeg.toByteArray(), emblem);
        shot.onClickCompletedBtn();
        return camera;
    }

    @Test
    public void emblemWithoutReadableValidityKeepsTheCameraOpen() throws Exception {
        run.server.recordIdCard(run.walletId, "北京市东城区东华门街道1号", "北京市公安局东城分局", "汉", "");
        run.installThroughManualCheck();
        run.agreementsConfirmedAndPasswordSet("135790");
        run.evoke(AuthType.ACCESS_SAFETY, run.server.createClientToken("AUTH_IDCARD_PIC", "0.00", run.walletId));
        OcrIdCardUploadActivity upload = run.next(OcrIdCardUploadActivity.class);
        OcrCameraDelegateActivity[] shot = new OcrCameraDelegateActivity[1];
        OcrCameraActivity camera = emblemShot(upload, new OcrSelectPhotoSourceActivity[1], shot);
        await("the retake hint", () -> "无法识别有效期，请重新拍摄".equals(WalletRun.toast()));
        for (int i = 0; i < 20; i++) {
            WalletRun.idle();
            Thread.sleep(20);
        }
        // the camera page stays for another shot and nothing is handed back
        assertFalse(shot[0].isFinishing());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void bothSidesRecognisedAndSubmitted() throws Exception {
        run.installThroughManualCheck();
        run.agreementsConfirmedAndPasswordSet("135790");
        run.evoke(AuthType.ACCESS_SAFETY, run.server.createClientToken("AUTH_IDCARD_PIC", "0.00", run.walletId));
        OcrIdCardUploadActivity upload = run.next(OcrIdCardUploadActivity.class);

        // portrait side: from the album, not cropped; the user's own photo stays where it is
        click(upload, R.id.portraitFaceRl);
        OcrSelectPhotoSourceActivity source = run.next(OcrSelectPhotoSourceActivity.class);
        click(source, R.id.select_photo);
        File album = new File(run.app.getExternalFilesDir(null), "DCIM_0001.jpg");
        album.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(album)) {
            photo(Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent picked = new Intent().putExtra("picture_result", (Parcelable) new PictureBean(false, null, Uri.fromFile(album)));
        Intent selector = shadowOf(run.app).getNextStartedActivity();
        assertEquals("com.fenretix.pictureselector.PictureSelectActivity", selector.getComponent().getClassName());
        shadowOf(source).receiveResult(selector, Activity.RESULT_OK, picked);
        await("the portrait side recognised", source::isFinishing);
        returnResult(upload, source);
        await("the portrait photo shown", () -> ((android.widget.ImageView) upload.findViewById(R.id.upload_id_card_portrait_img)).getDrawable() != null);
        assertTrue(album.exists());

        // emblem side: the OCR camera page takes it
        OcrSelectPhotoSourceActivity[] emblemSource = new OcrSelectPhotoSourceActivity[1];
        OcrCameraActivity camera = emblemShot(upload, emblemSource, new OcrCameraDelegateActivity[1]);
        source = emblemSource[0];
        await("the emblem side recognised", camera::isFinishing);
        returnResult(source, camera);
        returnResult(upload, source);
        await("the emblem photo shown", () -> ((android.widget.ImageView) upload.findViewById(R.id.upload_id_card_national_emblem_img)).getDrawable() != null);

        // submitted: the server holds both sides and what was read from them; the result page ends the business
        click(upload, R.id.upload_id_card_submit);
        OcrIdCardUploadResultActivity result = run.next(OcrIdCardUploadResultActivity.class);
        assertTrue(screen(result).toString(), screen(result).contains("身份证照片已提交"));
        JsonObject held = run.server.getIdCardPictures(run.walletId);
        assertEquals(WalletRun.ID_CARD, held.get("idCardNumber").getAsString());
        assertEquals("2015.03.07-2035.03.07", held.get("period").getAsString());
        assertTrue(held.get("frontBase64").getAsString().length() > 100);
        assertTrue(held.get("backBase64").getAsString().length() > 100);
        click(result, R.id.result_done_btn);
        returnResult(upload, result);
        // AUTH_IDCARD_PIC maps to no AuthType, so no result is reported; the business closes its pages
        await("the upload page to close", upload::isFinishing);
    }
}
