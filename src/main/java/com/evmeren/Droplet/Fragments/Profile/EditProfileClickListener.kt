/*
 * Click handler that navigates to the edit-profile destination using the navigation controller
 * found from the profile view.
 */
package com.evmeren.Droplet.Fragments.Profile

import android.view.View
import androidx.navigation.findNavController
import com.evmeren.Droplet.R

internal class EditProfileClickListener(private val profileView: View) : View.OnClickListener {

    override fun onClick(v: View) {
        profileView.findNavController().navigate(R.id.toEditProfileFragment)
    }

}
