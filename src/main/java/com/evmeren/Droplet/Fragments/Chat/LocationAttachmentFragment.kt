/*
 * Shows a map with a single marker and works in one of two modes. With a "chatId" argument it
 * marks the device's current location and offers a button that sends that location to the chat.
 * Without one it marks coordinates passed in the arguments. onCreate picks the mode, onCreateView
 * prepares the MapView and the send button, and onMapReady centres and draws the marker. MapView
 * needs every lifecycle event forwarded by hand, so the overrides at the end do that once the view
 * exists.
 */
package com.evmeren.Droplet.Fragments.Chat

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.LocationService
import com.firebase.geofire.GeoLocation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R
import com.evmeren.Droplet.Utils.MarkerIconFactory

class LocationAttachmentFragment: AnimatedFragment(), OnMapReadyCallback {

    private var map: GoogleMap? = null
    /**
     * Set only in view mode; in chat mode it stays null and onMapReady falls back to the device
     * location.
     */
    private var location: GeoLocation? = null
    var chatId: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatId = arguments?.getString("chatId", null)
        // Bundle.getDouble returns 0.0 for a missing key, so a missing coordinate becomes 0.0
        // rather than null.
        if (chatId == null) {
            val lat = arguments?.getDouble("locationLat")
            val lon = arguments?.getDouble("locationLon")

            // Both values are null only when the arguments bundle itself is null. In that case
            // location stays null and the device location is used.
            if (lat != null && lon != null) {
                location = GeoLocation(lat, lon)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_location_attachment, container, false)

        var mapBundle : Bundle? = null
        if (savedInstanceState != null) {
            mapBundle = savedInstanceState.getBundle("MapViewBundleKey")
        }

        // MapView.onCreate must run before getMapAsync and before the lifecycle forwarding below.
        // The restored bundle keeps the map's own saved state.
        view.findViewById<MapView>(R.id.mapView).onCreate(mapBundle)
        view.findViewById<MapView>(R.id.mapView).getMapAsync(this)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            view.findNavController().popBackStack()
        }

        // The send button is only offered when the fragment was opened for a chat
        view.findViewById<Button>(R.id.locationAttachmentSendButton).visibility =
            if (chatId == null) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.locationAttachmentSendButton).setOnClickListener {
            val currentUser = AuthService.currentUser
            val droplet = LocationService.currentLocation

            // If the chat, the user or the device location is missing, the screen just closes
            // without sending anything.
            if (chatId == null || currentUser == null || droplet == null) {
                view?.findNavController()?.popBackStack()
                return@setOnClickListener
            }

            // This sends the device's current location, not the location field. If no chat matches
            // the id, the elvis branch still closes the screen, so every path pops the back stack.
            ChatService.getChatById(chatId!!)?.apply {
                this.sendLocation(droplet.location())
                view?.findNavController()?.popBackStack()
            } ?: view?.findNavController()?.popBackStack()
        }

        return view
    }

    override fun onMapReady(map: GoogleMap?) {
        this.map = map

        // In chat mode, or when arguments were absent, the marker falls back to LocationService's
        // current location. If both are null, the map is left untouched.
        val location = this@LocationAttachmentFragment.location ?:
            LocationService.currentLocation?.location()
        // Context is null once the fragment is detached. The marker icon needs it, so drawing is
        // skipped.
        val context = context
        if (location != null && context != null) {
            val latLng = LatLng(location.latitude, location.longitude)
            // Zoom 14 centres the camera on the point at street-level detail before the marker is
            // placed.
            this.map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f))
            // Clearing first keeps exactly one marker if onMapReady runs again.
            this.map?.clear()
            this.map?.addMarker(
                MarkerOptions().position(latLng).icon(
                    MarkerIconFactory.createIcon(
                        context, R.drawable.ic_currentlocationicon, R.color.lightGreen
                    )
                )
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // These forwards rely on view!!, because onStart and the later callbacks run only after
        // onCreateView has returned a view.
        view!!.findViewById<MapView>(R.id.mapView).onStart()
    }

    override fun onResume() {
        super.onResume()
        view!!.findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        // Pause, stop and destroy are forwarded before super, while start and resume go after it.
        // The map is brought up after the fragment and torn down before it.
        view!!.findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onStop() {
        view!!.findViewById<MapView>(R.id.mapView).onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // The map is destroyed with the view rather than in onDestroy, because the MapView belongs
        // to this view instance.
        view!!.findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        view!!.findViewById<MapView>(R.id.mapView).onLowMemory()
    }
}
