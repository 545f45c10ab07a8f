/*
 * Lets the user pick which gender they are interested in from three buttons, and marks the current
 * choice with a tick. Each tap writes the choice's raw value onto the signed-in user, refreshes
 * the ticks from that stored value and then calls UserService.resetUsers. Because the ticks are
 * read back from the user object rather than from the tapped button, they always mirror what is
 * actually stored.
 */
package com.evmeren.Droplet.Fragments.Settings

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.navigation.fragment.findNavController

import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.UserService
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R

class InterestedInSelectFragment : AnimatedFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_interested_in_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        // The back arrow only pops this screen, with no save step, because each choice is already
        // written when it is tapped.
        toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        val menButton: Button = view.findViewById(R.id.menButton)
        menButton.setOnClickListener {
            // With no current user the assignment is skipped, but the ticks are still refreshed
            // and resetUsers still runs.
            AuthService.currentUser?.interestedIn = Gender.male.rawValue
            updateSelectionTicks()
            UserService.resetUsers()
        }
        val womenButton: Button = view.findViewById(R.id.womenButton)
        womenButton.setOnClickListener {
            AuthService.currentUser?.interestedIn = Gender.female.rawValue
            updateSelectionTicks()
            UserService.resetUsers()
        }
        val menAndWomenButton: Button = view.findViewById(R.id.menAndWomenButton)
        menAndWomenButton.setOnClickListener {
            AuthService.currentUser?.interestedIn = Gender.maleAndFemale.rawValue
            updateSelectionTicks()
            UserService.resetUsers()
        }
        // Shows the tick for the value already stored before any tap; it runs here, once the view
        // exists, because updateSelectionTicks reads through requireView.
        updateSelectionTicks()
    }

    /**
     * Each tick is visible only when the parsed interest equals its own option, so at most one
     * shows, and a stored value that matches none of the three hides all of them.
     */
    fun updateSelectionTicks () {
        val interested = Gender.from(AuthService.currentUser?.interestedIn)
        requireView().findViewById<View>(R.id.menButtonTick).visibility = if (interested == Gender.male) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.womenButtonTick).visibility = if (interested == Gender.female) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.menAndWomenButtonTick).visibility = if (interested == Gender.maleAndFemale) View.VISIBLE else View.GONE
    }
}
