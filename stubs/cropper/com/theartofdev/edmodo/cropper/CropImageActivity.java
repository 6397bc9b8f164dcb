// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper): the crop screen.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the picture once through the ContentResolver (large pictures at a power-of-two sample size
 * so that neither side exceeds MAX_SIDE by more than double), cuts the largest part with the
 * requested aspect ratio from its centre, saves it as a JPEG in the cache directory and
 * finishes with RESULT_OK and the saved file's Uri. When the picture can't be read or saved it
 * finishes with CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error. It shows nothing.
 */
public class CropImageActivity extends Activity {
    private static final int MAX_SIDE = 2048;

    /**
     * Crops and finishes inside onCreate without showing a screen. The library's crop activity
     * instead shows the picture with a movable crop window and returns only when the user
     * confirms. It answers RESULT_CANCELED when the user backs out, which this stub never does.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);

        Intent result = new Intent();
        try {
            Bitmap picture = decode(source);
            // The crop here is always the largest centred area of the requested ratio, whereas in
            // the library the user sets it on screen.
            Bitmap cropped = cropCentre(picture, aspectX, aspectY);
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("No picture to crop");
        }
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Can't open the picture " + source);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        byte[] data = bytes.toByteArray();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Can't read the picture " + source);
        }
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= MAX_SIDE || bounds.outHeight / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (picture == null) {
            throw new IOException("Can't read the picture " + source);
        }
        return picture;
    }

    private static Bitmap cropCentre(Bitmap picture, int aspectX, int aspectY) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (aspectX <= 0 || aspectY <= 0) {
            return picture;
        }
        int cropWidth = width;
        int cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        cropWidth = Math.max(cropWidth, 1);
        cropHeight = Math.max(cropHeight, 1);
        return Bitmap.createBitmap(picture, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}
