package com.fenretix.pictureselector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.eldemex.lifeshb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo or picks an album image (the user chooses for {@link PictureSelectType#DEFAULT}), crops it when
 * asked, and returns RESULT_OK with a {@link PictureBean} under "picture_result", or RESULT_CANCELED.
 */
public class PictureSelectActivity extends Activity implements View.OnClickListener {

    static final String EXTRA_TYPE = "type";
    static final String EXTRA_CUT = "cut";
    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";
    static final String EXTRA_TARGET_WIDTH = "targetWidth";
    static final String EXTRA_TARGET_HEIGHT = "targetHeight";

    private static final String STATE_PHOTO = "photo";
    private static final String STATE_STARTED = "started";
    private static final String STATE_CROP = "crop";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;
    /** Largest side a picture is loaded at for cropping. */
    private static final int MAX_SIDE = 2048;

    private boolean cut;
    private int outputX;
    private int outputY;
    private int targetWidth;
    private int targetHeight;
    private File photoFile;
    private boolean started;
    private CropImageView cropView;
    private Uri cropSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cut = intent.getBooleanExtra(EXTRA_CUT, false);
        outputX = intent.getIntExtra(EXTRA_OUTPUT_X, 0);
        outputY = intent.getIntExtra(EXTRA_OUTPUT_Y, 0);
        targetWidth = intent.getIntExtra(EXTRA_TARGET_WIDTH, 0);
        targetHeight = intent.getIntExtra(EXTRA_TARGET_HEIGHT, 0);
        if (savedInstanceState != null) {
            String photo = savedInstanceState.getString(STATE_PHOTO);
            photoFile = photo == null ? null : new File(photo);
            started = savedInstanceState.getBoolean(STATE_STARTED);
            cropSource = savedInstanceState.getParcelable(STATE_CROP);
        }
        if (started) {
            if (cropSource != null) {
                showCrop(cropSource);
            }
            return;
        }
        PictureSelectType type = (PictureSelectType) intent.getSerializableExtra(EXTRA_TYPE);
        if (type == PictureSelectType.CAMERA) {
            takePhoto();
        } else if (type == PictureSelectType.PHOTO) {
            pickFromAlbum();
        } else {
            setContentView(R.layout.picture_selector_chooser);
            findViewById(R.id.picture_selector_camera).setOnClickListener(this);
            findViewById(R.id.picture_selector_album).setOnClickListener(this);
            findViewById(R.id.picture_selector_cancel).setOnClickListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHOTO, photoFile == null ? null : photoFile.getAbsolutePath());
        outState.putBoolean(STATE_STARTED, started);
        outState.putParcelable(STATE_CROP, cropSource);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.picture_selector_camera) {
            takePhoto();
        } else if (id == R.id.picture_selector_album) {
            pickFromAlbum();
        } else if (id == R.id.picture_selector_confirm) {
            deliverCropped();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private File workDir() {
        File dir = new File(getCacheDir(), "picture_selector");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void takePhoto() {
        photoFile = new File(workDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".pictureselector.provider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CAMERA);
    }

    private void pickFromAlbum() {
        start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .setType("image/*"), REQUEST_ALBUM);
    }

    private void start(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
            started = true;
        } catch (ActivityNotFoundException e) {
            fail();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Uri source;
        String path = null;
        if (requestCode == REQUEST_CAMERA && photoFile != null && photoFile.length() > 0) {
            source = Uri.fromFile(photoFile);
            path = photoFile.getAbsolutePath();
        } else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            source = data.getData();
        } else {
            fail();
            return;
        }
        if (!cut) {
            deliver(new PictureBean(false, path, source));
            return;
        }
        cropSource = source;
        showCrop(source);
    }

    private void showCrop(Uri source) {
        Bitmap bitmap = load(source);
        if (bitmap == null) {
            fail();
            return;
        }
        setContentView(R.layout.picture_selector_crop);
        cropView = findViewById(R.id.picture_selector_crop_image);
        cropView.setImage(bitmap, outputX > 0 && outputY > 0 ? outputX : 1, outputX > 0 && outputY > 0 ? outputY : 1);
        findViewById(R.id.picture_selector_confirm).setOnClickListener(this);
        findViewById(R.id.picture_selector_cancel).setOnClickListener(this);
    }

    private void deliverCropped() {
        Bitmap cropped = cropView.crop();
        int width = outputX > 0 && outputY > 0 ? outputX : cropped.getWidth();
        int height = outputX > 0 && outputY > 0 ? outputY : cropped.getHeight();
        if (targetWidth > 0 && targetHeight > 0 && (width > targetWidth || height > targetHeight)) {
            float ratio = Math.min((float) targetWidth / width, (float) targetHeight / height);
            width = Math.max(1, Math.round(width * ratio));
            height = Math.max(1, Math.round(height * ratio));
        }
        Bitmap output = Bitmap.createScaledBitmap(cropped, width, height, true);
        File file = new File(workDir(), "CROP_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            output.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            fail();
            return;
        }
        deliver(new PictureBean(true, file.getAbsolutePath(), Uri.fromFile(file)));
    }

    private void deliver(PictureBean bean) {
        setResult(RESULT_OK, new Intent().putExtra("picture_result", bean));
        finish();
    }

    private void fail() {
        Toast.makeText(this, R.string.picture_selector_failed, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Loads the picture no larger than MAX_SIDE, turned upright as its EXIF data says.
     */
    private Bitmap load(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int orientation;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }
    }
}
