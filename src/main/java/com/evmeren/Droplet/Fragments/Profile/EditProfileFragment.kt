/*
 * Lets the signed-in user edit their profile text and manage six photo slots whose files live in
 * Firebase Storage. onCreateView wires the views and registers the fragment as the current user's
 * listener, so userUpdated repaints the screen, and onStart fills it in. Adding a photo runs
 * through pickImage, onActivityResult, an optional storage permission request and cropImage to
 * uploadImage, which replaces or appends a storage path in user.images. selectedImageIndex is the
 * state that carries the choice between replacing and appending across that flow. The text fields
 * are written back to the user only on toolbar navigation or back press.
 */
package com.evmeren.Droplet.Fragments.Profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.navigation.findNavController

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Model.UserListener
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.StorageService
import com.google.firebase.storage.FirebaseStorage
import com.kaopiz.kprogresshud.KProgressHUD
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.evmeren.Droplet.FragmentCallbacks
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.R
import com.evmeren.Droplet.Fragments.AnimatedFragment

import kotlin.math.roundToInt

class EditProfileFragment: AnimatedFragment(), UserListener, FragmentCallbacks.BackPressListener {
    lateinit var imageViews: List<ImageView>
    lateinit var imageButtons: List<ImageButton>

    /**
     * Holds the picked image while READ_EXTERNAL_STORAGE is requested, so that
     * onRequestPermissionsResult can crop it once access is granted.
     */
    private var pendingPermissionUri: Uri? = null
    /**
     * Slot to overwrite on the next upload. The Replace button sets it and tapping an empty slot
     * clears it, and null makes uploadImage append instead.
     */
    var selectedImageIndex: Int? = null

    val maxAboutLength = 500

    private val aboutTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // Shows how many characters remain, for example 120 typed characters leave 500 - 120 =
        // 380.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val characterCountLabel = view?.findViewById<TextView>(R.id.characterCountLabel)
            val charactersLeft = maxAboutLength - (s?.length ?: 0)
            characterCountLabel?.text = charactersLeft.toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_profile, container, false)

        // Lets user changes call userUpdated. onDestroyView removes this registration.
        AuthService.currentUser?.listener = this

        // List position is the slot index used everywhere else, and index 0 is the main photo.
        imageViews = listOf<ImageView>(
            view.findViewById(R.id.editProfileImageView1),
            view.findViewById(R.id.editProfileImageView2),
            view.findViewById(R.id.editProfileImageView3),
            view.findViewById(R.id.editProfileImageView4),
            view.findViewById(R.id.editProfileImageView5),
            view.findViewById(R.id.editProfileImageView6)
        )

        imageButtons = listOf<ImageButton>(
            view.findViewById(R.id.imageEditButton1),
            view.findViewById(R.id.imageEditButton2),
            view.findViewById(R.id.imageEditButton3),
            view.findViewById(R.id.imageEditButton4),
            view.findViewById(R.id.imageEditButton5),
            view.findViewById(R.id.imageEditButton6)
        )

        // Saves the text fields before leaving, so edits made on this screen reach the user
        // object.
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { _ ->
            saveProfileFields()
            view.findNavController().popBackStack()
        }

        // The length filter caps input at maxAboutLength, which keeps the remaining count at zero
        // or above.
        view.findViewById<EditText>(R.id.aboutMeTextField).filters = arrayOf(InputFilter.LengthFilter(maxAboutLength))
        view.findViewById<EditText>(R.id.aboutMeTextField).addTextChangedListener(aboutTextWatcher)

        for (button in imageButtons) {
            // Each button's tag holds its slot index as a decimal string. A tag that does not
            // parse is ignored here.
            button.setOnClickListener { view ->
                (view.tag as? String)?.toIntOrNull()?.let { index ->
                    onImageClicked(index)
                }
            }
        }

        view.findViewById<Button>(R.id.genderButton).setOnClickListener {
            view.findNavController().navigate(R.id.toGenderSelectFragment)
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        populateFields(view)
    }

    override fun onDestroyView() {
        // Clears the listener only if it still points at this fragment, so a listener registered
        // later by another screen is kept.
        if (AuthService.currentUser?.listener == this) {
            AuthService.currentUser?.listener = null
        }
        super.onDestroyView()
    }

    fun populateFields(view: View?) {
        val user = AuthService.currentUser
        user?.let {
            view?.findViewById<EditText>(R.id.aboutMeTextField)?.setText(user.about)
            view?.findViewById<EditText>(R.id.workTextField)?.setText(user.work)
            view?.findViewById<EditText>(R.id.schoolTextField)?.setText(user.school)
            // Any gender other than male is shown as "Female".
            val genderLabel = if (Gender.from(user.gender) == Gender.male) "Male" else "Female"
            view?.findViewById<Button>(R.id.genderButton)?.text = genderLabel
        }

        // Runs even with no signed-in user, in which case every slot is cleared.
        updateImageViews()
    }

    fun updateImageViews() {
        for ((index, imageView) in imageViews.withIndex()) {
            val image = AuthService.currentUser?.images?.getOrNull(index)
            val context = context
            if (context != null && image != null) {
                val resources = context.resources

                // Integer division truncates the density ratio: 480 dpi gives 3 and a 30 px
                // radius, 240 dpi gives 1 and 10 px, and under 160 dpi gives 0.
                val dpi = (resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT)
                val round = 10 * dpi

                val options = RequestOptions().transforms(CenterCrop(), RoundedCorners(round))
                ImageLoader.with(this)
                    .load(FirebaseStorage.getInstance().getReference(image))
                    .apply(options)
                    .into(imageView)

                // A selected button marks a slot that has a photo.
                val button = imageButtons.firstOrNull { button ->
                    (button.tag as String).toInt() == index
                }
                button?.isSelected = true
            } else {
                // Slots with no image, or with the fragment detached, are emptied and deselected.
                imageView.setImageDrawable(null)
                val button = imageButtons.firstOrNull { button ->
                    (button.tag as String).toInt() == index
                }
                button?.isSelected = false
            }
        }
    }

    fun onImageClicked(index: Int) {
        val user = AuthService.currentUser ?: return
        // An index below the list size is an existing photo. Tapping any slot past the end
        // appends, so tapping slot 4 with two photos stores the new one at index 2.
        if (user.images.size > index) {
            showImageOptions(index)
        } else {
            // A new image is added, not replacing a previously selected one
            selectedImageIndex = null
            pickImage(false)
        }
    }

    fun showImageOptions(index: Int) {
        val context = context ?: return

        val bottomSheetDialog = BottomSheetDialog(context)

        val view = layoutInflater.inflate(R.layout.sheetmenu_edit_profile_image_options, null)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        // Do not display this button if the index is 0
        if (index != 0) {
            view.findViewById<Button>(R.id.imageRemovalMakeMainButton).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // Moves the chosen photo to the front, for example [a, b, c] with index 2
                    // becomes [c, a, b].
                    val images = AuthService.currentUser?.images?.toMutableList() ?: return@setOnClickListener

                    val mainImage = images.removeAt(index)
                    images.add(0, mainImage)

                    AuthService.currentUser?.images = images

                    bottomSheetDialog.dismiss()
                }
            }
        } else {
            view.findViewById<Button>(R.id.imageRemovalMakeMainButton).visibility = View.GONE
        }

        view.findViewById<Button>(R.id.imageRemovalReplaceButton).setOnClickListener {
            // Recorded before picking so that uploadImage overwrites this slot rather than
            // appending.
            selectedImageIndex = index
            pickImage(false)
            bottomSheetDialog.dismiss()
        }

        // Do not display this button if this is the only image in the array
        if ((AuthService.currentUser?.images?.size ?: 0) > 1) {
            view.findViewById<Button>(R.id.imageRemovalDeleteButton).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    deleteImage(index)
                    bottomSheetDialog.dismiss()
                }
            }
        } else {
            view.findViewById<Button>(R.id.imageRemovalDeleteButton).visibility = View.GONE
        }
    }

    /**
     * Opens the picker chooser. Its result returns to onActivityResult under
     * PICK_IMAGE_CHOOSER_REQUEST_CODE.
     */
    fun pickImage(includeCamera: Boolean) {
        context?.let { CropImage.startPickImageActivity(it, this) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val context = context
        // Results that arrive while the fragment is detached are dropped.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && context != null) {
            val imageUri = CropImage.getPickImageResultUri(context, data)

            // Some picked URIs can only be read with storage permission, so cropping waits for the
            // permission result.
            if (CropImage.isReadExternalStoragePermissionsRequired(context, imageUri)) {
                pendingPermissionUri = imageUri
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
            } else {
                cropImage(context, imageUri)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Result of the crop screen that cropImage started.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                uploadImage(result.uri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                view?.let { Snackbar.make(it, "Image Upload Failed", Snackbar.LENGTH_LONG).show() }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val context = context ?: return
        // After a camera permission answer, the picker is relaunched if the permission was
        // granted.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(context, this)
            } else {
                view?.let {
                    Snackbar.make(it, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show()
                }
            }
        }
        // Continues the crop that onActivityResult deferred for the storage permission.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            val pendingImageUri = pendingPermissionUri
            if (pendingImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cropImage(context, pendingImageUri)
            } else {
                view?.let {
                    Snackbar.make(it, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    fun cropImage(context: Context, imageUri: Uri) {
        // Forces a fixed square crop, scales the output to fit within 1000x1000 (a 3000x3000 crop
        // becomes 1000x1000) and saves it as JPEG at quality 80.
        CropImage.activity(imageUri)
            .setAspectRatio(1, 1)
            .setFixAspectRatio(true)
            .setAllowFlipping(false)
            .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
            .setOutputCompressQuality(80)
            .start(context, this)
    }

    fun uploadImage(imageUri: Uri) {
        // Shows a blocking progress indicator running from 0 to 100 that the user cannot cancel.
        val hud = KProgressHUD.create(context)
            .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
            .setMaxProgress(100)
            .setCancellable(false)
            .show()

        val user = AuthService.currentUser ?: return
        // Files go under a folder named by the user's uid. The success callback gets back the path
        // that is stored in user.images.
        val imagePath = "user_profile_images/${user.uid}"
        StorageService.uploadImage(imageUri, imagePath, null, false, null, { imageURI, thumbnail_url ->
            hud.dismiss()

            val images = user.images.toMutableList()

            // Copied to a local value to snapshot the property. The size check guards against the
            // list having shrunk since the slot was chosen.
            val selectedImageIndex = selectedImageIndex
            if (selectedImageIndex != null && user.images.count() > selectedImageIndex) {
                // Replacing deletes the old file first. For example, with [a, b] and slot 1 the
                // file b is deleted and the list becomes [a, new].
                deleteImageFromStorage(user.images[selectedImageIndex])
                images[selectedImageIndex] = imageURI
            } else {
                images.add(imageURI)
            }

            user.images = images

            view?.let {
                Snackbar.make(it, "Image Upload Complete", Snackbar.LENGTH_LONG).show()
            }
        }, { progress ->
            Log.d("DropletDebug", "Image Upload Progress: $progress")
            // Progress is scaled to the indicator's 0 to 100 range, so 0.456 becomes 46.
            hud.setProgress((progress * 100).roundToInt())
        }, {
            hud.dismiss()

            view?.let {
                Snackbar.make(it, "Image Upload Failed", Snackbar.LENGTH_LONG).show()
            }
        })
    }

    fun deleteImage(index: Int) {
        // An index outside the list returns without changing anything.
        val images = AuthService.currentUser?.images?.toMutableList() ?: return
        val image = images.getOrNull(index) ?: return
        images.removeAt(index)
        // The list is updated before the storage delete, so a failed delete still removes the
        // photo from the profile.
        AuthService.currentUser?.images = images

        deleteImageFromStorage(image)
    }

    fun deleteImageFromStorage(image: String) {
        // A failed delete is only logged.
        FirebaseStorage.getInstance().getReference(image).delete().addOnFailureListener {
            Log.d("DropletDebug", "Error deleting image: ${it.message}")
        }
    }

    fun saveProfileFields() {
        val user = AuthService.currentUser ?: return
        // Only the text fields are written here. Gender is chosen on the screen that genderButton
        // opens.
        user.about = view!!.findViewById<EditText>(R.id.aboutMeTextField).text.toString()
        user.work = view!!.findViewById<EditText>(R.id.workTextField).text.toString()
        user.school = view!!.findViewById<EditText>(R.id.schoolTextField).text.toString()
    }

    /**
     * Repopulates the fields and photo slots from the current user whenever the user reports a
     * change.
     */
    override fun userUpdated() {
        populateFields(view)
    }

    override fun onBackPressed(): Boolean {
        // Back navigation saves the text fields the same way the toolbar navigation does.
        saveProfileFields()
        return false
    }
}
