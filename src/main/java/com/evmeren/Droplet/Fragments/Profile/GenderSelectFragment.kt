/*
 * Lets the user pick male or female. Each button writes that gender's raw value onto
 * AuthService.currentUser, when one exists, then calls UserService.resetUsers and redraws the
 * ticks. updateGenderTicks reads the stored value back through Gender.from and shows the tick only
 * beside the matching button, so a missing user or any other value leaves both ticks hidden. The
 * ticks are also drawn once when the view is created.
 */
package com.evmeren.Droplet.Fragments.Profile

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.navigation.fragment.findNavController

import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.UserService
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R

class GenderSelectFragment : AnimatedFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gender_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the toolbar
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // The toolbar's back arrow pops this screen off the navigation stack.
            findNavController().popBackStack()
        }

        requireView().findViewById<Button>(R.id.maleButton).setOnClickListener {
            AuthService.currentUser?.apply {
                gender = Gender.male.rawValue
            }
            // The reset runs after the gender is written and before the ticks are redrawn, even
            // when there is no current user.
            UserService.resetUsers()
            updateGenderTicks()
        }

        requireView().findViewById<Button>(R.id.femaleButton).setOnClickListener {
            AuthService.currentUser?.apply {
                gender = Gender.female.rawValue
            }
            UserService.resetUsers()
            updateGenderTicks()
        }

        updateGenderTicks()
    }

    /**
     * Uses requireView, so call it only while the fragment's view exists.
     */
    fun updateGenderTicks() {

        val gender = Gender.from(AuthService.currentUser?.gender)

        requireView().findViewById<ImageView>(R.id.maleButtonTick).apply {
            visibility = if (gender == Gender.male) View.VISIBLE else View.GONE
        }

        requireView().findViewById<ImageView>(R.id.femaleButtonTick).apply {
            visibility = if (gender == Gender.female) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
