// Stand-in for Android-Image-Cropper's CropImage: picks an image through ACTION_GET_CONTENT and crops it in
// CropImageActivity (no crop UI: the centred region with the requested aspect ratio is taken).
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import java.io.File;
import java.io.InputStream;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final int CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 2011;
    static final String EXTRA_ERROR = "cropImageError";

    private CropImage() {}

    public static void startPickImageActivity(Context context, Fragment fragment) {
        // Only a document picker is opened, whereas the library's chooser also offers camera apps
        // next to the gallery.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(pick, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** The picked image's uri; without one (no camera here) a cache file uri that the crop then fails to read. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data != null && data.getData() != null) return data.getData();
        return Uri.fromFile(new File(context.getCacheDir(), "pickImageResult.jpeg"));
    }

    /** True for a content uri that cannot be opened while READ_EXTERNAL_STORAGE is not granted. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED || !"content".equals(uri.getScheme())) return false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) { return new ActivityBuilder(uri); }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    /** Collects the crop options into the extras that CropImageActivity reads. */
    public static final class ActivityBuilder {
        private final Uri source;
        private final Bundle options = new Bundle();

        ActivityBuilder(Uri source) { this.source = source; }

        public ActivityBuilder setAspectRatio(int x, int y) {
            options.putInt(CropImageActivity.ASPECT_X, x);
            options.putInt(CropImageActivity.ASPECT_Y, y);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fix) {
            options.putBoolean(CropImageActivity.FIX_ASPECT, fix);
            return this;
        }

        /** Flipping is a crop-UI action; there is no UI here. */
        public ActivityBuilder setAllowFlipping(boolean allow) { return this; }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions option) {
            options.putInt(CropImageActivity.WIDTH, width);
            options.putInt(CropImageActivity.HEIGHT, height);
            options.putString(CropImageActivity.SIZE_OPTION, option.name());
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.putString(CropImageActivity.FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            options.putInt(CropImageActivity.QUALITY, quality);
            return this;
        }

        public void start(Context context, Fragment fragment) {
            Intent intent = new Intent(context, CropImageActivity.class).setData(source).putExtras(options);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * The result holds only the output uri and the error, whereas the library's result also
     * carries the original uri, the crop rectangle, the rotation and the sample size.
     */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() { return uri; }

        public Exception getError() { return error; }
    }
}
