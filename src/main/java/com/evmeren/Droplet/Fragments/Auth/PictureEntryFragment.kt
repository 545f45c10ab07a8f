/*
 * Lets a signed-in user choose a profile picture. The image chooser comes first, then a storage
 * permission request if one is needed, then a fixed square crop. The cropped file is uploaded
 * under a path keyed by the user's uid, its download URL is appended to the user's images, and the
 * AuthService listener is told the login is complete. selectedImageUri carries the chosen image
 * across the permission round-trip. Going back logs the user out when the screen below is code
 * entry or only one back stack entry exists.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.StorageService
import com.kaopiz.kprogresshud.KProgressHUD
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.evmeren.Droplet.FragmentCallbacks.BackPressListener
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R
import kotlin.math.roundToInt

class PictureEntryFragment : AnimatedFragment(), BackPressListener {

    /**
     * Set only when the chooser result needs a permission, and read only when that permission
     * result comes back.
     */
    private var selectedImageUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_picture_entry, container, false)

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            // Pops the back stack only when onBackPressed did not already handle the press by
            // logging out.
            if (onBackPressed().not()) view.findNavController().popBackStack()
        }

        view.findViewById<ImageButton>(R.id.selectPictureButton).setOnClickListener {
            context?.let { CropImage.startPickImageActivity(it, this) }
        }

        return view
    }

    /**
     * Returns true after logging out. With three entries it checks the entry at index 1, the one
     * directly below the top, by parsing its name as an int and comparing it with the code entry
     * destination id. A missing fragment manager or an empty back stack returns false.
     */
    override fun onBackPressed(): Boolean {
        fragmentManager?.let { fm ->
            if (fm.backStackEntryCount == 1) {
                AuthService.logout(null)
                return true
            } else if (fm.backStackEntryCount > 1) {
                val backEntry = fm.getBackStackEntryAt(fm.backStackEntryCount - 2)
                if (backEntry?.name?.toIntOrNull() == R.id.codeEntryFragment) {
                    AuthService.logout(null)
                    return true
                }
            }
        }

        return false
    }

    /**
     * RESIZE_INSIDE scales larger crops down to fit 1000×1000, so a 3000×3000 selection comes out
     * 1000×1000 JPEG at quality 80. The result returns to onActivityResult with
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    fun startImageCrop(context: Context, imageUri: Uri) {
        CropImage.activity(imageUri)
            .setAspectRatio(1, 1)
            .setFixAspectRatio(true)
            .setAllowFlipping(false)
            .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
            .setOutputCompressQuality(80)
            .start(context, this)
    }

    fun uploadProfileImage(imageUri: Uri) {
        val hud = KProgressHUD.create(context)
            .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
            .setMaxProgress(100)
            .setCancellable(false)
            .show()

        val currentUser = AuthService.currentUser ?: return

        // The success callback ignores its second argument. The progress callback turns a fraction
        // into the HUD's 0–100 scale, for example 0.426 rounds to 43. The trailing lambda handles
        // failure.
        StorageService.uploadImage(imageUri, "user_profile_images/${currentUser.uid}", null, false, null, { downloadUrl, _ ->
            hud.dismiss()

            // The list is copied, extended at the end and assigned back, so images receives a new
            // list rather than being changed in place.
            val newImageList = currentUser.images.toMutableList()
            newImageList.add(downloadUrl)

            currentUser.images = newImageList

            // Runs only after the new URL is in the user's images.
            notifyLoginListener()

        }, { progress ->
            hud.setProgress((progress * 100).roundToInt())
        }) {
            hud.dismiss()
            view?.let {
                Snackbar.make(it, "Image Upload Failed", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    fun notifyLoginListener() {
        AuthService.listener?.didLogin()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val context = context
        // The chooser branch needs RESULT_OK and a live context, which is captured once for the
        // whole method.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && context != null) {
            val imageUri = CropImage.getPickImageResultUri(context, data)

            if (CropImage.isReadExternalStoragePermissionsRequired(context, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                selectedImageUri = imageUri
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
            } else {
                // no permissions required or already granted, can start crop image activity
                startImageCrop(context, imageUri)
            }

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A cancelled crop matches neither inner branch and is ignored without a message.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                uploadProfileImage(resultUri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                view?.let { Snackbar.make(it, "Image Upload Failed", Snackbar.LENGTH_LONG).show() }
            }
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val context = context ?: return

        // A granted camera permission reopens the chooser from the start.
        if(requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(context, this)
            } else {
                view?.let {
                    Snackbar.make(it, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show()
                }
            }
        }

        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // The crop resumes only when the URI stored before the request is still present.
            if (selectedImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImageCrop(context, selectedImageUri!!)
            } else {
                view?.let {
                    Snackbar.make(it, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
