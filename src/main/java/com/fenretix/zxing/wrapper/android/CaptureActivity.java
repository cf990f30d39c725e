/*
 * The camera opens when the preview surface exists and the activity is resumed, and it is released
 * on pause or when the surface goes away. Each preview frame is rotated, cropped and decoded on
 * one background thread, and the decoding flag lets only one frame be in flight at a time. A
 * picked album image is decoded on the UI thread with the same reader, so decode locks on it.
 * onDecoded runs on the UI thread for both paths, and the finished flag lets it deliver only the
 * first result.
 */
package com.fenretix.zxing.wrapper.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.eldemex.lifeshb.R;
import com.fenretix.zxing.wrapper.bean.ZxingConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a QR code (and bar codes when the config asks for them) from the camera preview, or from an album image when
 * the config allows it. The text read is returned with RESULT_OK under "codedContent"; leaving the screen returns
 * RESULT_CANCELED without data. Options come in the extra "zxingConfig".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
        View.OnClickListener {

    /**
     * Matches the album pick's answer in onActivityResult.
     */
    private static final int REQUEST_ALBUM = 0x51;
    /** Largest side an album image is decoded at. */
    private static final int MAX_ALBUM_SIDE = 1024;

    /**
     * Read from the intent in onCreate; a default config is used when the extra is missing.
     */
    private ZxingConfig config;
    /**
     * Shared by the decode thread and the UI-thread album path; every use goes through decode,
     * which locks on it.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * A single thread, so frames are decoded one after another, never in parallel.
     */
    private ExecutorService decodeExecutor;
    /**
     * Created only when a read code beeps; onDestroy releases it.
     */
    private ToneGenerator tone;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; onResume reopens the camera only
     * while it is set.
     */
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Cleared on release, so the first tap after reopening turns the torch on.
     */
    private boolean flashOn;
    /**
     * True from the moment a frame is handed to the executor until its result is back on the UI
     * thread; frames that arrive meanwhile are dropped.
     */
    private volatile boolean decoding;
    /**
     * Set by the first successful read; it stops later frames and a second delivery.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        if (config == null) {
            config = new ZxingConfig();
        }
        setContentView(R.layout.zxing_wrapper_capture);

        // QR is always read; the eight one-dimensional formats are added only when the config asks
        // for bar codes.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        if (config.isDecodeBarCode()) {
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.ITF);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
        decodeExecutor = Executors.newSingleThreadExecutor();

        View bottomLayout = findViewById(R.id.zxing_wrapper_bottom_layout);
        View album = findViewById(R.id.zxing_wrapper_album);
        View flashLight = findViewById(R.id.zxing_wrapper_flash_light);
        bottomLayout.setVisibility(config.isShowbottomLayout() ? View.VISIBLE : View.GONE);
        album.setVisibility(config.isShowAlbum() ? View.VISIBLE : View.GONE);
        // The flash button is shown only when the config wants it and the device reports a flash.
        flashLight.setVisibility(config.isShowFlashLight()
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ? View.VISIBLE : View.GONE);
        album.setOnClickListener(this);
        flashLight.setOnClickListener(this);
        // The frame is hidden in full-screen mode, matching onPreviewFrame, which then decodes the
        // whole image.
        findViewById(R.id.zxing_wrapper_scan_frame).setVisibility(config.isFullScreenScan() ? View.GONE : View.VISIBLE);

        ((SurfaceView) findViewById(R.id.zxing_wrapper_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the surface does not exist yet, and surfaceCreated opens the camera
        // instead.
        if (surfaceHolder != null) {
            openCamera(surfaceHolder);
        }
    }

    @Override
    protected void onPause() {
        // The camera is freed before the activity stops being in the foreground, so other apps can
        // open it.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the decode thread; frames still queued are not run.
        decodeExecutor.shutdownNow();
        if (tone != null) {
            tone.release();
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so that a later onResume does not open the camera on a surface that is
        // gone.
        surfaceHolder = null;
        releaseCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        // Both surfaceCreated and onResume call this, and the guard keeps the camera from being
        // opened twice.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns null when there is no back-facing camera; the next call then
            // throws, and the catch below handles it.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only when it is supported; otherwise the camera's default
            // focus mode stays.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Shows the landscape sensor image upright in portrait; onPreviewFrame turns the frame
            // data the same way.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Frees a camera that was only partly set up, so a later openCamera can try again.
            releaseCamera();
            Toast.makeText(this, R.string.zxing_wrapper_camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            flashOn = false;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (decoding || finished || data == null) {
            return;
        }
        final Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // Set before the hand-off so that the frames that follow are skipped until this one
        // finishes.
        decoding = true;
        decodeExecutor.execute(() -> {
            // The preview is shown turned by 90 degrees: turn the luminance plane the same way before reading it.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Only the first width*height bytes, the luminance plane, are copied. Pixel
                    // (x, y) goes to row x, column height-1-y: with width 4 and height 2, (0,0)
                    // lands at index 1 and (3,1) at index 6.
                    rotated[x * height + height - y - 1] = data[y * width + x];
                }
            }
            // After the turn, width and height swap places.
            int frameWidth = height;
            int frameHeight = width;
            int left = 0;
            int top = 0;
            int cropWidth = frameWidth;
            int cropHeight = frameHeight;
            if (!config.isFullScreenScan()) {
                // A centered square of three fifths of the shorter side: preview 1280x720 gives
                // frame 720x1280, side 432, left 144, top 424.
                int side = Math.min(frameWidth, frameHeight) * 3 / 5;
                left = (frameWidth - side) / 2;
                top = (frameHeight - side) / 2;
                cropWidth = side;
                cropHeight = side;
            }
            final String text = decode(new PlanarYUVLuminanceSource(rotated, frameWidth, frameHeight,
                    left, top, cropWidth, cropHeight, false));
            // Back on the UI thread, decoding is cleared and the result is delivered there, so
            // finished and setResult are touched only on that thread.
            runOnUiThread(() -> {
                decoding = false;
                if (text != null) {
                    onDecoded(text);
                }
            });
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.zxing_wrapper_album) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_ALBUM);
        } else if (v.getId() == R.id.zxing_wrapper_flash_light) {
            // Toggling does nothing while the camera is closed.
            if (camera != null) {
                flashOn = !flashOn;
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick and an empty answer are ignored.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Decoded on the UI thread; it waits for the lock if a preview frame is being decoded.
        Bitmap bitmap = loadBitmap(data.getData());
        String text = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            text = decode(new RGBLuminanceSource(width, height, pixels));
        }
        if (text == null) {
            // On failure the screen stays open and scanning goes on.
            Toast.makeText(this, R.string.zxing_wrapper_not_found, Toast.LENGTH_SHORT).show();
        } else {
            onDecoded(text);
        }
    }

    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            // Doubles the sample size until the longer side fits: 4000x3000 gives 4000, 2000, then
            // 1000, so sample is 4.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_ALBUM_SIDE) {
                sample *= 2;
            }
            // New options are needed, because inJustDecodeBounds would return no bitmap.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // The first stream was read for the bounds, so the image is opened again.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            // Any failure gives null, which the caller reports as no code found.
            return null;
        }
    }

    private String decode(LuminanceSource source) {
        synchronized (reader) {
            try {
                // Uses the format and charset hints set once in onCreate.
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                return result.getText();
            } catch (ReaderException e) {
                return null;
            } finally {
                // Resets the reader's state after every image, read or not.
                reader.reset();
            }
        }
    }

    private void onDecoded(String text) {
        // Album and preview results can both arrive, and only the first is delivered.
        if (finished) {
            return;
        }
        finished = true;
        if (config.isPlayBeep()) {
            // Kept in the field so that onDestroy can release it after the 150 ms beep.
            tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME / 2);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (config.isShake()) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200L);
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
        finish();
    }
}
