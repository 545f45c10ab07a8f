/*
 * Lets the user choose male or female during sign-up, using two buttons of which at most one is
 * selected. `selectedGender` is the shared state: the button handlers set it, its setter enables
 * continue, and the continue handler reads it. On continue, that handler stores the choice's
 * `rawValue` on the current user and navigates to the interest screen. A gender already stored on
 * the user is parsed back with `Gender.from` to preselect a button.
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

class GenderEntryFragment : AnimatedFragment() {

    /**
     * The setter only ever enables continue and never disables it; assigning null leaves the
     * button as it was.
     */
    var selectedGender: Gender? = null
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
        val view = inflater.inflate(R.layout.fragment_gender_entry, container, false)

        view.findViewById<ImageButton>(R.id.backButton)
            .setOnClickListener {
                findNavController().popBackStack()
            }

        view.findViewById<Button>(R.id.maleButton)
            .setOnClickListener {
                // Marking the tapped button selected and clearing the other keeps the two buttons
                // mutually exclusive.
                it.isSelected = true
                requireView().findViewById<Button>(R.id.femaleButton).isSelected = false
                // Set the gender choice
                this.selectedGender = Gender.male
            }

        view.findViewById<Button>(R.id.femaleButton)
            .setOnClickListener {
                it.isSelected = true
                requireView().findViewById<Button>(R.id.maleButton).isSelected = false
                // Set the gender choice
                selectedGender = Gender.female
            }

        // If they already have a gender, set it
        val user = AuthService.currentUser
        val genderMaybe = user?.gender

        genderMaybe?.let {
            // `Gender.from` can yield null for a stored value it does not recognise; then nothing
            // is preselected.
            val gender = Gender.from(it)

            gender?.let {
                view.findViewById<Button>(R.id.maleButton).isSelected = it == Gender.male
                view.findViewById<Button>(R.id.femaleButton).isSelected = it == Gender.female

                selectedGender = it
                // `Fragment.getView()` is still null inside `onCreateView`, so the setter's own
                // enable does nothing here and continue must be enabled directly on the inflated
                // view.
                view.findViewById<Button>(R.id.continueButton).isEnabled = true
            }
        }

        // Watch for continue button click
        view.findViewById<Button>(R.id.continueButton)
            .setOnClickListener {
                val user = AuthService.currentUser
                // Copying the mutable property into a local allows the null check to smart-cast
                // it.
                val selectedGender = this.selectedGender
                if (user == null || selectedGender == null) {
                    return@setOnClickListener
                }
                // The user model keeps gender as the enum's raw value rather than the enum itself.
                user.gender = selectedGender.rawValue

                // Navigate to sexual interest choice
                findNavController().navigate(R.id.toInterestedInEntryFragment)

            }

        return view
    }

}
