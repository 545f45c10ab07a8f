/*
 * Shows one image from Firebase Storage in a zoomable PhotoView. The storage path comes from the
 * "attachmentRef" argument and is loaded through ImageLoader bound to this fragment. The toolbar's
 * navigation button pops the back stack to close the screen.
 */
package com.evmeren.Droplet.Fragments.Chat

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.findNavController
import com.github.chrisbanes.photoview.PhotoView
import com.google.firebase.storage.FirebaseStorage
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.R

class ImageAttachmentFragment : AnimatedFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_image_attachment, container, false)
        val attachmentRef = arguments?.getString("attachmentRef")

        // Without the argument nothing is loaded, and the photo view stays empty with no error
        // shown.
        if (attachmentRef != null) {
            ImageLoader.with(this)
                .load(FirebaseStorage.getInstance().getReference(attachmentRef))
                .into(view.findViewById<PhotoView>(R.id.attachmentPhotoView))
        }

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            view?.findNavController()?.popBackStack()
        }

        return view
    }
}
