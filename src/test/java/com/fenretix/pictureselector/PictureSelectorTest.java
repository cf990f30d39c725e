/*
 * Checks that PictureSelector returns a picked image to its caller as a PictureBean, both
 * unchanged and cropped. The select helper plays the selection screen the caller started. It can
 * first click the album button, answers the ACTION_PICK request with the given Uri, and can
 * recreate the activity during the crop before confirming. It then passes the result intent
 * through a Parcel and reads the picture_result extra. Native graphics mode gives real Bitmap
 * drawing, PNG encoding and decoding, so the cropped file's size and pixels can be checked.
 */
package com.fenretix.pictureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Parcel;

import com.eldemex.lifeshb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSelectorTest {

    /** Runs the selection screen the caller started, answering its album request with the given image. */
    private static PictureBean select(Activity caller, Uri picked, boolean viaChooser, boolean crop) {
        // The caller's pending startActivityForResult supplies the intent that configures the
        // selection screen.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityController<PictureSelectActivity> controller =
                Robolectric.buildActivity(PictureSelectActivity.class, started).setup();
        PictureSelectActivity screen = controller.get();
        // When viaChooser is set, the album request is expected only after the album button is
        // clicked; otherwise it must already have been started by setup.
        if (viaChooser) {
            screen.findViewById(R.id.picture_selector_album).performClick();
        }
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        if (crop) {
            // the device turns while the crop screen is up
            screen = controller.recreate().get();
            // The crop view must still exist after recreate, so the crop state has to survive the
            // configuration change.
            assertNotNull(screen.findViewById(R.id.picture_selector_crop_image));
            screen.findViewById(R.id.picture_selector_confirm).performClick();
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // the result crosses to the caller marshalled, as between processes
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(shadowOf(screen).getResultIntent(), 0);
        parcel.setDataPosition(0);
        // Reading back from the parcel gives a new Intent, so the extras are unmarshalled as the
        // caller would receive them.
        Intent result = parcel.readParcelable(Intent.class.getClassLoader());
        parcel.recycle();
        // The extras class loader must be able to load PictureBean, or getParcelableExtra cannot
        // unparcel it.
        result.setExtrasClassLoader(PictureBean.class.getClassLoader());
        return result.getParcelableExtra("picture_result");
    }

    @Test
    public void albumPickAndCroppedPickComeBackAsPictureBean() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // 400x200: green, with red quarters left and right
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.GREEN);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red covers x 0 to 100 and 300 to 400, so a centred 200x200 square of the 400x200 image,
        // x 100 to 300, is all green.
        canvas.drawRect(0, 0, 100, 200, red);
        canvas.drawRect(300, 0, 400, 200, red);
        File file = new File(caller.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.fromFile(file);

        // Request code 21, photo type, no crop.
        PictureSelector.create(caller, 21).selectPicture(PictureSelectType.PHOTO, false);
        PictureBean plain = select(caller, picked, false, false);
        assertFalse(plain.isCut());
        // Without a crop, the bean carries the picked Uri unchanged.
        assertEquals(picked, plain.getUri());

        // chosen in the chooser, cropped square from the centre and scaled to 100x100
        PictureSelector.create(caller, 22).selectPicture(PictureSelectType.DEFAULT, true, 100, 100, 0, 0);
        PictureBean cut = select(caller, picked, true, true);
        assertTrue(cut.isCut());
        Bitmap cropped;
        try (FileInputStream in = new FileInputStream(cut.getPath())) {
            cropped = BitmapFactory.decodeStream(in);
        }
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        // Scaling the centred 200x200 square by half maps pixel (2,2) back to about (104,4) in the
        // source, inside the green band; the thresholds allow for blending from scaling.
        int corner = cropped.getPixel(2, 2);
        assertTrue(Color.green(corner) > 200 && Color.red(corner) < 60);
    }
}
