/*
 * Screen shown while fine location permission is missing: the button asks the system for it, and a
 * grant, whether seen in the result callback or on a later start, pops this screen off the back
 * stack and then asks LocationService for a location. On a denial where the system no longer
 * explains the request, an alert is shown with this fragment as its target. Its positive button
 * comes back through onPositiveClick and opens the app's system settings page.
 */
package com.evmeren.Droplet.Fragments.Matching

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.navigation.fragment.findNavController

import com.alvovia.dropletsdk.Services.LocationService
import com.evmeren.Droplet.Fragments.AlertActionListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.MainApplication
import com.evmeren.Droplet.R

class LocationPermissionFragment : AnimatedFragment(), AlertActionListener {
    /**
     * Set as the alert's target request code, so onPositiveClick can tell the settings prompt
     * apart from other alerts.
     */
    private val SETTINGS_REQUEST_CODE = 10293

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_location_permission, container, false)

        // The request is sent on every tap; the permission check before it only logs and does not
        // change the flow.
        view.findViewById<Button>(R.id.allowLocationButton).setOnClickListener {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                Log.d("DropletDebug", "Location permission is denied!")
            }

            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LocationService.REQUEST_REQUEST_LOCATION_PERMISSION)
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // Checked on every start, so coming back from the settings screen with the permission
        // granted leaves this screen without another tap.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            findNavController().popBackStack()
            LocationService.requestLocation()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPositiveClick(requestCode: Int) {
        if(requestCode == SETTINGS_REQUEST_CODE) {
            // Open this app's page in the system settings so the user can grant the permission there
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", MainApplication.getAppContext().packageName, null)
            intent.data = uri
            startActivity(intent)
        }
        else {
            // Codes other than SETTINGS_REQUEST_CODE fall through to the AlertActionListener
            // default.
            super.onPositiveClick(requestCode)
        }
    }

    override fun onCancelClick(requestCode: Int) {
        super.onCancelClick(requestCode)
    }

    override fun onDestructiveClick(requestCode: Int) {
        super.onDestructiveClick(requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            LocationService.REQUEST_REQUEST_LOCATION_PERMISSION -> {
                // The isNotEmpty guard keeps index 0 from being read when the request ended
                // without results, which counts as a denial here.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    findNavController().popBackStack()
                    LocationService.requestLocation()
                }
                else {
                    // The system will no longer ask, so point the user to the settings screen
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Shown only when no rationale is due; otherwise nothing appears and the
                        // user can tap the button again.
                        val alert = AlertDialogFragment.newInstance(
                                "Location Permission Required",
                                "Please enable the Location permission in Settings",
                                "Settings",
                                null,
                                "Cancel"
                        )

                        // The target code is what onPositiveClick later matches against.
                        alert.setTargetFragment(this, SETTINGS_REQUEST_CODE)
                        alert.show(fragmentManager, "Dialog")
                    }
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
