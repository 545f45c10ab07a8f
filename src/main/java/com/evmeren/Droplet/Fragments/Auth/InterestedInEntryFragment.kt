/*
 * Lets the user pick whom they are interested in — men, women or both — using three buttons of
 * which at most one is selected. `selectedInterest` carries the choice from the button handlers to
 * the continue handler, and its setter enables continue. A value already stored on the user is
 * parsed with `Gender.from` to preselect a button. On continue, the raw value is saved on the
 * current user. A user who already has images finishes sign-up through `AuthService.listener`; one
 * without images is sent to picture entry.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.AuthService
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R

class InterestedInEntryFragment : AnimatedFragment() {

    /**
     * The setter only enables continue, and only for a non-null value. Nothing here disables it
     * again.
     */
    var selectedInterest: Gender? = null
        set(value) {
            if (value != null) {
                view?.findViewById<Button>(R.id.continueButton)?.isEnabled = true
            }
            field = value
        }

    override fun onCreateView(
         inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_interested_in_entry, container, false)

        view.findViewById<ImageButton>(R.id.backButton)
            .setOnClickListener {
                findNavController().popBackStack()
            }

        view.findViewById<Button>(R.id.menButton)
            .setOnClickListener {
                // Each handler selects its own button and clears the other two, so exactly one
                // stays selected after any tap.
                it.isSelected = true
                requireView().findViewById<Button>(R.id.womenButton).isSelected = false
                requireView().findViewById<Button>(R.id.menAndWomenButton).isSelected = false
                // Set the interested in choice
                selectedInterest = Gender.male
            }

        view.findViewById<Button>(R.id.womenButton)
            .setOnClickListener {
                it.isSelected = true
                requireView().findViewById<Button>(R.id.menButton).isSelected = false
                requireView().findViewById<Button>(R.id.menAndWomenButton).isSelected = false
                // Set the interested in choice
                selectedInterest = Gender.female
            }

        view.findViewById<Button>(R.id.menAndWomenButton)
            .setOnClickListener {
                it.isSelected = true
                requireView().findViewById<Button>(R.id.menButton).isSelected = false
                requireView().findViewById<Button>(R.id.womenButton).isSelected = false
                // Set the interested in choice
                selectedInterest = Gender.maleAndFemale
            }

        // If they already have an interest, set it
        val user = AuthService.currentUser
        val interestMaybe = user?.interestedIn

        interestMaybe?.let {
            // An unrecognised stored value makes `Gender.from` return null, leaving all three
            // buttons unselected.
            val interest = Gender.from(it)

            interest?.let {
                view.findViewById<Button>(R.id.menButton).isSelected = it == Gender.male
                view.findViewById<Button>(R.id.womenButton).isSelected = it == Gender.female
                // Each comparison is true for at most one button; for example, a stored
                // `maleAndFemale` selects only the both button.
                view.findViewById<Button>(R.id.menAndWomenButton).isSelected = it == Gender.maleAndFemale

                selectedInterest = it
                // The view is not yet attached to the fragment during `onCreateView`, so the
                // setter cannot reach continue and it is enabled here on the inflated view.
                view.findViewById<Button>(R.id.continueButton).isEnabled = true
            }
        }

        // Watch for continue button click
        view.findViewById<Button>(R.id.continueButton)
            .setOnClickListener {
                val user = AuthService.currentUser
                // A local copy lets the null check smart-cast the mutable property.
                val selectedInterest = this.selectedInterest
                // With no user or no choice, the click is ignored and nothing is stored.
                if (user == null || selectedInterest == null) {
                    return@setOnClickListener
                }
                user.interestedIn = selectedInterest.rawValue

                // First, check if the user has a picture already somehow.
                // If they do, then complete the Auth process.
                // If not, go to the picture entry form.
                if (user.images.size > 0) {
                    // Nice. We're good. Complete the auth process.
                    AuthService.listener?.didLogin()
                    // This path does not navigate, so leaving the screen is up to `didLogin`. If
                    // no listener is set, the interest is stored and the click has no further
                    // effect.
                    return@setOnClickListener
                }

                // Navigate to picture entry
                findNavController().navigate(R.id.toPictureEntryFragment)

            }



        return view
    }

}
