// Stand-in for Android-Image-Cropper's CropImageActivity: crops the Intent's image uri at once (no UI) and
// finishes with RESULT_OK and the uri of the cropped file in the cache dir, or with result code 204 and the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    static final String ASPECT_X = "aspectX", ASPECT_Y = "aspectY", FIX_ASPECT = "fixAspectRatio",
            WIDTH = "requestedWidth", HEIGHT = "requestedHeight", SIZE_OPTION = "requestedSizeOption",
            FORMAT = "compressFormat", QUALITY = "compressQuality";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle options = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        try {
            Bitmap cropped = crop(getIntent().getData(), options);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(options.getString(FORMAT, "JPEG"));
            File file = File.createTempFile("cropped", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!cropped.compress(format, options.getInt(QUALITY, 90), out)) throw new IOException("Cannot write " + file);
            }
            // The file's uri goes back as the result Intent's data, unlike the library, which
            // returns a CropImage.ActivityResult parcelable under CROP_IMAGE_EXTRA_RESULT.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception | OutOfMemoryError e) {
            Exception error = e instanceof Exception ? (Exception) e : new IOException(e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, error));
        }
        finish();
    }

    /** The centred largest region with the fixed aspect ratio (else the whole image), scaled per the size option. */
    private Bitmap crop(Uri source, Bundle options) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(source, bounds);
        int width = bounds.outWidth, height = bounds.outHeight;
        if (width <= 0 || height <= 0) throw new IOException("Cannot decode image " + source);
        int cropW = width, cropH = height;
        int ax = options.getInt(ASPECT_X), ay = options.getInt(ASPECT_Y);
        if (options.getBoolean(FIX_ASPECT) && ax > 0 && ay > 0) {
            if ((long) width * ay > (long) height * ax) cropW = (int) ((long) height * ax / ay);
            else cropH = (int) ((long) width * ay / ax);
        }
        int reqW = options.getInt(WIDTH), reqH = options.getInt(HEIGHT);
        float scale = 1f;
        if (CropImageView.RequestSizeOptions.RESIZE_INSIDE.name().equals(options.getString(SIZE_OPTION)) && reqW > 0 && reqH > 0)
            scale = Math.min(1f, Math.min(reqW / (float) cropW, reqH / (float) cropH));
        int outW = Math.max(1, Math.round(cropW * scale)), outH = Math.max(1, Math.round(cropH * scale));

        // Decode at the largest power-of-two reduction that still leaves the crop at least the output size.
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        while (cropW / (decodeOptions.inSampleSize * 2) >= outW && cropH / (decodeOptions.inSampleSize * 2) >= outH)
            decodeOptions.inSampleSize *= 2;
        Bitmap image = decode(source, decodeOptions);
        if (image == null) throw new IOException("Cannot decode image " + source);
        float factor = image.getWidth() / (float) width;
        int w = Math.min(image.getWidth(), Math.max(1, Math.round(cropW * factor)));
        int h = Math.min(image.getHeight(), Math.max(1, Math.round(cropH * factor)));
        Bitmap region = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
        return Bitmap.createScaledBitmap(region, outW, outH, true);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) throw new IOException("Cannot open " + source);
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
