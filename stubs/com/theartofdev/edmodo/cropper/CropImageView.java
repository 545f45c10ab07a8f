// Stand-in for Android-Image-Cropper's CropImageView: only its RequestSizeOptions enum is used (no crop view here).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {}

    /** How the cropped image is scaled to the requested size: NONE keeps it, RESIZE_INSIDE scales it down to fit. */
    public enum RequestSizeOptions { NONE, RESIZE_INSIDE }
}
