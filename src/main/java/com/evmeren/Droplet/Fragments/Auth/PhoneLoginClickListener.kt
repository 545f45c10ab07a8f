/*
 * Sends any click to the global phone-entry action through targetView's navigation controller,
 * ignoring which view was clicked.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.view.View
import androidx.navigation.findNavController
import com.evmeren.Droplet.R

internal class PhoneLoginClickListener(private val targetView: View): View.OnClickListener {
    override fun onClick(v: View?) {
        targetView.findNavController().navigate(R.id.action_global_phoneEntryFragment)
    }
}
