/*
 * Lists locations and lets the user choose the active one: the first row is the current location,
 * the saved locations from UserSettings follow, and a last row adds a new one. Row taps arrive
 * through ChatClickListener.onItemClick, which maps the row to UserSettings.activeLocation or
 * opens the add screen. Saved locations and adding are gated by the paywall for users without a
 * subscription. A selection only sets a flag, so UserService.resetUsers runs once in onStop
 * however many taps happened.
 */
package com.evmeren.Droplet.Fragments.Settings

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController

import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserSettings
import com.evmeren.Droplet.PremiumFlags
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.Fragments.limit.UpgradeDialogFragment
import com.evmeren.Droplet.R
import com.evmeren.Droplet.FragmentCallbacks.ChatClickListener

class SelectLocationFragment : AnimatedFragment(), ChatClickListener {

    /**
     * Created in onCreateView; onResume and onItemClick rely on it being initialised by then.
     */
    private lateinit var locationsViewAdapter: LocationListAdapter
    /**
     * Set by any selection and cleared in onStop, so users are reset at most once per stop.
     */
    private var locationChanged = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_select_location, container, false)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // The fragment is passed both as owner and as the listener that receives onItemClick.
        locationsViewAdapter = LocationListAdapter(this, UserSettings.locations, this)
        val recyclerView: RecyclerView = view.findViewById(R.id.locationsRecyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = locationsViewAdapter
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen resumes, for example after returning from the add-location
        // screen.
        locationsViewAdapter.reloadLocations()
    }

    override fun onStop() {
        super.onStop()
        // Clearing the flag before the reset keeps a later stop without new taps from resetting
        // again.
        if (locationChanged) {
            locationChanged = false
            UserService.resetUsers()
        }
    }

    override fun onItemClick(v: View, position: Int) {
        // Has been clicked on the Add Location View
        if (position > UserSettings.locations.size) {
            if (PremiumFlags.paywallEnabled() && !StoreService.isSubscribed()) {
                UpgradeDialogFragment().show(fragmentManager, "UpgradeDialogFragment")
            } else {
                view?.findNavController()?.navigate(R.id.toAddLocationFragment)
            }
        } else {
            // 0th element is always "Current Location" element
            if (position == 0) {
                // -1 selects the current location, and this choice is not behind the paywall.
                UserSettings.activeLocation = -1
                locationsViewAdapter.notifyDataSetChanged()
                locationChanged = true
            } else {
                // Fixed element takes up the 0th position
                if (PremiumFlags.paywallEnabled() && !StoreService.isSubscribed()) {
                    UpgradeDialogFragment().show(fragmentManager, "UpgradeDialogFragment")
                } else {
                    // Shifts past the fixed first row, so row 2 selects saved index 1.
                    UserSettings.activeLocation = position - 1
                    locationsViewAdapter.notifyDataSetChanged()
                    locationChanged = true
                }
            }
        }
    }
}
