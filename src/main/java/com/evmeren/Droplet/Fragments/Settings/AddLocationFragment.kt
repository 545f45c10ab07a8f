/*
 * Lets the user search for a place, shows it as a single marker on a MapView, and saves it as a
 * new labelled location when its info window is tapped. The search bar starts the Places
 * autocomplete activity. The result arrives in onActivityResult, which moves the camera and calls
 * showPlace. Tapping the marker's info window appends the place to UserSettings.locations, makes
 * it the active location and navigates back. The fragment forwards its own lifecycle callbacks to
 * the MapView by hand. googleMap stays null until onMapReady, so map calls before that are skipped
 * through safe calls.
 */
package com.evmeren.Droplet.Fragments.Settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserSettings
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R
import com.evmeren.Droplet.Utils.MarkerIconFactory

class AddLocationFragment : AnimatedFragment(),
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contextView = inflater.inflate(R.layout.fragment_add_location, container, false)

        contextView.findViewById<Toolbar>(R.id.toolbar)
                .setNavigationOnClickListener({
                    findNavController().popBackStack() })

        // Reads the map's saved state back under "MapViewBundleKey"; on first creation the MapView
        // gets null.
        val mapViewBundle =
                if (savedInstanceState != null) {
                    savedInstanceState.getBundle("MapViewBundleKey")
                } else {
                    null
                }

        val mapView = contextView.findViewById<MapView>(R.id.mapView)

        mapView.onCreate(mapViewBundle)
        // The map arrives later in onMapReady; until then every googleMap?. call does nothing.
        mapView.getMapAsync(this)

        contextView.findViewById<Button>(R.id.searchBar)
                .setOnClickListener { launchPlaceSearch() }

        return contextView
    }

    private var googleMap: GoogleMap? = null
    private var searchMarker : Marker? = null

    override fun onMapReady(map: GoogleMap?) {
        googleMap = map

        googleMap?.setInfoWindowAdapter(LocationInfoWindowAdapter())
        googleMap?.setOnInfoWindowClickListener(this)

        googleMap?.setOnMarkerClickListener(MarkerClickBlocker)

    }

    /**
     * getInfoWindow never returns null, so its view replaces the whole default window and
     * getInfoContents is not consulted by the map; both build the same view.
     */
    inner class LocationInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        override fun getInfoContents(marker: Marker?): View {
            return getInfoWindow(marker)
        }

        override fun getInfoWindow(marker: Marker?): View {
            // A fresh view is inflated for each showing; only the title is displayed, not the
            // snippet.
            val inflated = layoutInflater.inflate(R.layout.location_info_window, null)
            val nameLabel = inflated.findViewById<TextView>(R.id.locationNameLabel)
            nameLabel.text = marker?.title
            return inflated
        }
    }

    // consumes marker clicks so the default marker behaviour does not run
    private object MarkerClickBlocker : GoogleMap.OnMarkerClickListener {
        override fun onMarkerClick(marker: Marker?): Boolean {
            return true
        }
    }

    override fun onStart() {
        super.onStart()
        // The MapView needs each lifecycle event forwarded. start, resume and low memory are
        // forwarded after super; pause, stop and destroy are forwarded before it.
        view!!.findViewById<MapView>(R.id.mapView).onStart()
    }

    override fun onResume() {
        super.onResume()
        view!!.findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        view!!.findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onStop() {
        view!!.findViewById<MapView>(R.id.mapView).onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        view!!.findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        view!!.findViewById<MapView>(R.id.mapView).onLowMemory()
    }

    /**
     * Matched in onActivityResult to pick out the autocomplete result.
     */
    private val placeRequestCode = 9472

    fun launchPlaceSearch() {

        // Without an attached activity no search is launched.
        activity?.let {
            try {
                val autocompleteFilter = AutocompleteFilter.Builder()
                        .setTypeFilter(5)
                        .build()
                val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                        .setFilter(autocompleteFilter)
                        .build(it)
                // Started from the fragment so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(intent, placeRequestCode)
            } catch (e: GooglePlayServicesRepairableException) {

            } catch (e: GooglePlayServicesNotAvailableException) {

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == placeRequestCode) {
            // A result that arrives while detached from a context is dropped.
            val context = this.context ?: return
            if (resultCode == Activity.RESULT_OK) {
                val place = PlaceAutocomplete.getPlace(context, data)
                view?.findViewById<Button>(R.id.searchBar)?.text = place.name
                // Centres on the chosen place at zoom level 12.
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(place.latLng, 12f))
                showPlace(place)
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                val status = PlaceAutocomplete.getStatus(context, data)
            }
        }
    }

    fun showPlace(place: Place) {
        val context = this.context ?: return
        // Clearing first leaves the new marker as the only one on the map.
        googleMap?.clear()
        searchMarker = googleMap?.addMarker(MarkerOptions()
                .position(place.latLng)
                .title(place.name.toString())
                .snippet(place.address.toString())
                .icon(MarkerIconFactory.createIcon(context, R.drawable.ic_currentlocationicon, R.color.lightGreen)))
        // The info window opens straight away because marker taps are consumed; tapping this
        // window is how the place gets saved.
        searchMarker?.showInfoWindow()
    }



    override fun onInfoWindowClick(marker: Marker?) {
        // Falls back to the snippet, the address, when the title is null; markers from showPlace
        // always carry a title.
        val name = if (marker?.title !=null) marker.title else marker?.snippet

        // With no usable name the map is cleared and nothing is saved.
        if (name==null || marker==null) googleMap?.clear()
        else {
            val newLocation = LabelledLocation(name, marker.position.latitude, marker.position.longitude)
            // A new list is built and assigned back rather than editing the stored list in place;
            // the same place added twice is stored twice.
            val currentList = UserSettings.locations.toMutableList()
            currentList.add(newLocation)
            UserSettings.locations = currentList
            // Points at the entry just appended: with two saved locations the new one gets index
            // 2.
            UserSettings.activeLocation = UserSettings.locations.count() - 1
            // Like a choice in the list (reset when the list is left), the new active location resets the deck to search around it.
            UserService.resetUsers()
            
            // Leaves the screen once the location is saved.
            view?.findNavController()?.popBackStack()
        }
    }
}
