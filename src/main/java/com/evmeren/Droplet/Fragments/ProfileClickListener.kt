/*
 * A click listener that uses the navigation controller found from its given view to navigate to
 * the profile destination.
 */
package com.evmeren.Droplet.Fragments

import android.view.View

import androidx.navigation.findNavController

import com.evmeren.Droplet.R

internal class ProfileClickListener(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.findNavController().navigate(R.id.toProfileFragment)
    }
}
