/*
 * Runs the ID-card photo business, opened with an AUTH_IDCARD_PIC token, against a local server
 * that already holds recognition data, including a validity period, for the wallet's card. The
 * portrait side comes back from the album picker as a set activity result. The emblem side comes
 * from the OCR camera page, fed a JPEG directly. Both sides are submitted and read back from the
 * server. Other tests cover an emblem whose validity can't be read, which must keep the camera
 * open, and the camera page recreated after its permission is denied, which must close cancelled.
 */
package com.fenretix.sdk.wepay.features;

import static com.fenretix.sdk.wepay.features.WalletScreens.screen;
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
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.fenretix.pictureselector.PictureBean;
import com.fenretix.sdk.wepay.LocalWallet;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrCameraDelegateActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrIdCardUploadResultActivity;
import com.fenretix.sdk.wepay.features.ocr.OcrSelectPhotoSourceActivity;
import com.fenretix.sdk.wepay.features.user.UserInfoActivity;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * The ID card's two sides, the portrait side picked from the album and the emblem side taken with the OCR
 * camera page, recognised and submitted to the local wallet server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class IdCardPhotoJobTest {

    private WalletScreens run;

    @Before
    public void setUp() throws Exception {
        run = new WalletScreens();
        // The record every test starts from. Its validity, 2015.03.07-2035.03.07, is what
        // bothSidesRecognisedAndSubmitted expects back as the submitted period.
        run.server.recordIdCard(run.walletId, "北京市东城区东华门街道1号", "北京市公安局东城分局", "汉", "2015.03.07-2035.03.07");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * A solid-colour 640x400 image whose pixels hold nothing readable, so anything recognised from
     * it has to come from the server's record.
     */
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
        // The upload page is passed in already open. The source page and the camera delegate page
        // are handed back through the one-element arrays, because the method returns only the
        // camera page.
        run.click(upload.findViewById(R.id.nationalEmblemRl));
        source[0] = run.top(OcrSelectPhotoSourceActivity.class);
        run.click(source[0].findViewById(R.id.use_camera));
        OcrCameraDelegateActivity shot = run.top(OcrCameraDelegateActivity.class);
        // Callers wait on this page finishing as the sign that the side was accepted, and check
        // that it stays open when a retake is asked for.
        OcrCameraActivity camera = run.running(OcrCameraActivity.class);
        page[0] = shot;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap emblem = photo(Color.RED);
        emblem.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // The compressed bytes and the bitmap go straight to onPostCompress, followed by the done
        // tap, as a capture on a device would deliver them.
        shot.onPostCompress(jpeg.toByteArray(), emblem);
        shot.onClickCompletedBtn();
        return camera;
    }

    @Test
    public void emblemWithoutReadableValidityKeepsTheCameraOpen() throws Exception {
        // Recorded with an empty validity, so the emblem side has no period to read.
        run.server.recordIdCard(run.walletId, "北京市东城区东华门街道1号", "北京市公安局东城分局", "汉", "");
        run.givenPassword("135790").givenCertificate();
        run.evoke(AuthType.ACCESS_SAFETY, run.server.createClientToken("AUTH_IDCARD_PIC", "0.00", run.walletId));
        OcrIdCardUploadActivity upload = run.top(OcrIdCardUploadActivity.class);
        OcrCameraDelegateActivity[] shot = new OcrCameraDelegateActivity[1];
        OcrCameraActivity camera = emblemShot(upload, new OcrSelectPhotoSourceActivity[1], shot);
        run.await("the retake hint", () -> "无法识别有效期，请重新拍摄".equals(WalletScreens.toast()));
        // About 0.4 s more of main-thread work after the hint, so a late close of either camera
        // page would show up before the asserts.
        for (int i = 0; i < 20; i++) {
            run.pump();
            Thread.sleep(20);
        }
        // the camera page stays for another shot and nothing is handed back
        assertFalse(shot[0].isFinishing());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void cameraPageBackWithoutCameraPermissionCloses() throws Exception {
        run.givenPassword("135790").givenCertificate();
        run.evoke(AuthType.ACCESS_SAFETY, run.server.createClientToken("AUTH_IDCARD_PIC", "0.00", run.walletId));
        OcrIdCardUploadActivity upload = run.top(OcrIdCardUploadActivity.class);
        run.click(upload.findViewById(R.id.nationalEmblemRl));
        run.click(run.top(OcrSelectPhotoSourceActivity.class).findViewById(R.id.use_camera));
        OcrCameraDelegateActivity shot = run.top(OcrCameraDelegateActivity.class);
        Bundle saved = new Bundle();
        // The top controller saves the delegate page's state into saved, as Android does before it
        // may kill the process.
        run.stack.get(run.stack.size() - 1).saveInstanceState(saved);
        // the camera permission is taken back in the settings; the page comes back from what it saved
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A new instance is built from the same intent and the saved bundle, as after a restore.
        // With CAMERA denied, create alone must finish it with RESULT_CANCELED.
        ActivityController<OcrCameraDelegateActivity> again =
                Robolectric.buildActivity(OcrCameraDelegateActivity.class, shot.getIntent()).create(saved);
        assertTrue(again.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again.get()).getResultCode());
        // Destroying it afterwards must still complete, even though it finished during create.
        again.destroy();
        assertTrue(again.get().isDestroyed());
    }

    /**
     * Reads the user-info row for the ID-card photos; the last test waits for this row to show the
     * uploaded state.
     */
    private static String idCardPhotoRow(UserInfoActivity info) {
        return ((TextView) info.findViewById(R.id.webox_tv_user_info_id_card_photo)).getText().toString();
    }

    @Test
    public void bothSidesRecognisedAndSubmitted() throws Exception {
        run.givenPassword("135790").givenCertificate();
        run.evoke(AuthType.ACCESS_SAFETY, run.server.createClientToken("AUTH_IDCARD_PIC", "0.00", run.walletId));
        OcrIdCardUploadActivity upload = run.top(OcrIdCardUploadActivity.class);

        // portrait side: from the album, not cropped; the user's own photo stays where it is
        run.click(upload.findViewById(R.id.portraitFaceRl));
        OcrSelectPhotoSourceActivity source = run.top(OcrSelectPhotoSourceActivity.class);
        run.click(source.findViewById(R.id.select_photo));
        // The album file sits in the app's external files directory. mkdirs makes sure that
        // directory exists before the JPEG is written at quality 90.
        File album = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM_0001.jpg");
        album.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(album)) {
            photo(Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A PictureBean holding the album file's URI under the picture_result extra: the result
        // the upload flow reads back from the picker.
        Intent picked = new Intent().putExtra("picture_result", (Parcelable) new PictureBean(false, null, Uri.fromFile(album)));
        Intent selector = run.top().getIntent();
        // The picker is identified by its class name, then given RESULT_OK with that intent and
        // finished, as a user's pick would end it.
        assertEquals("com.fenretix.pictureselector.PictureSelectActivity", selector.getComponent().getClassName());
        run.top().setResult(Activity.RESULT_OK, picked);
        run.top().finish();
        // The source page finishing marks that the portrait side went through recognition; the
        // image appearing on the upload page is waited for separately.
        run.await("the portrait side recognised", source::isFinishing);
        run.await("the portrait photo shown", () -> ((android.widget.ImageView) upload.findViewById(R.id.upload_id_card_portrait_img)).getDrawable() != null);
        assertTrue(album.exists());

        // emblem side: the OCR camera page takes it
        OcrSelectPhotoSourceActivity[] emblemSource = new OcrSelectPhotoSourceActivity[1];
        OcrCameraActivity camera = emblemShot(upload, emblemSource, new OcrCameraDelegateActivity[1]);
        source = emblemSource[0];
        // Here the camera page finishing means the emblem was accepted, unlike the
        // unreadable-validity test, where it stays open.
        run.await("the emblem side recognised", camera::isFinishing);
        run.await("the emblem photo shown", () -> ((android.widget.ImageView) upload.findViewById(R.id.upload_id_card_national_emblem_img)).getDrawable() != null);

        // submitted: the server holds both sides and what was read from them; the result page ends the business
        run.click(upload.findViewById(R.id.upload_id_card_submit));
        OcrIdCardUploadResultActivity result = run.top(OcrIdCardUploadResultActivity.class);
        assertTrue(screen(result).toString(), screen(result).contains("身份证照片已提交"));
        JsonObject held = run.server.getIdCardPictures(run.walletId);
        // The number is the wallet's own ID_CARD and the period is the setUp record's validity, so
        // the server stored what was recognised, not anything the plain images contain.
        assertEquals(LocalWallet.ID_CARD, held.get("idCardNumber").getAsString());
        assertEquals("2015.03.07-2035.03.07", held.get("period").getAsString());
        // More than 100 Base64 characters rules out an empty image; a 640x400 JPEG encodes to far
        // more than that.
        assertTrue(held.get("frontBase64").getAsString().length() > 100);
        assertTrue(held.get("backBase64").getAsString().length() > 100);
        run.click(result.findViewById(R.id.result_done_btn));
        // AUTH_IDCARD_PIC maps to no AuthType, so no result is reported; the business closes its pages
        run.await("the upload page to close", upload::isFinishing);

        // user info now says that the photos are uploaded
        run.evoke(AuthType.ACCESS_SAFETY, run.server.createClientToken("USER_INFO", "0.00", run.walletId));
        UserInfoActivity info = run.top(UserInfoActivity.class);
        run.await("the photos uploaded", () -> "已上传".equals(idCardPhotoRow(info)));
    }
}
