/*
 * Fetches the device's position once, turns it into a place label and publishes it to the
 * signed-in user, to Firebase GeoFire indexes and to listeners. requestLocation checks permission
 * and location settings and then takes a single fix. getCurrentLocationName geocodes that fix off
 * the main thread, and locationDidChange stores it, rewrites the user's geo entries and notifies
 * listeners. Problems reach listeners as callbacks instead of exceptions: missing permission,
 * settings the user can resolve, or a failed fetch. searchLocation chooses between this fix and a
 * location saved in UserSettings.
 */
package com.alvovia.dropletsdk.Services

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.support.v4.content.ContextCompat
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.IOException
import java.util.Locale

object LocationService {

    /**
     * addListener ignores duplicates, so each listener is told once per event.
     */
    var listeners: MutableList<LocationServiceListener> = mutableListOf()
    /**
     * Last geocoded fix, assigned on the main thread by getCurrentLocationName; null until the
     * first fix has been named.
     */
    var currentLocation: LabelledLocation? = null

    val REQUEST_CHECK_LOCATION_SETTINGS: Int = 6938
    val REQUEST_REQUEST_LOCATION_PERMISSION: Int = 9839

    init {
        // Touch ConnectionService so its connection listener gets set up
        ConnectionService.connected
    }

    fun addListener(listener: LocationServiceListener) {
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: LocationServiceListener) {
        var index = listeners.indexOf(listener)
        if (index != -1) {
            listeners.removeAt(index)
        }
    }

    fun requestLocation() {
        // Without fine location permission nothing is requested; listeners are asked to obtain it,
        // and requestLocation has to be called again once it is granted.
        if (ContextCompat.checkSelfPermission(DropletBaseApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listeners.forEach { it.needLocationPermission() }
        } else {
            val client = FusedLocationProviderClient(DropletBaseApp.getAppContext())
            val callback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    // Updates are removed on the first result, so a single fix is taken per
                    // request.
                    client.removeLocationUpdates(this)
                    if (locationResult != null && locationResult.lastLocation != null) {
                        val user = AuthService.currentUser
                        val location = locationResult.lastLocation!!
                        // The raw coordinates go onto the user at once and are set again from
                        // currentLocation in locationDidChange.
                        user?.location = GeoLocation(location.latitude, location.longitude)
                        getCurrentLocationName(location)
                    } else {
                        // Iterates over a copy so a listener can remove itself inside the
                        // callback.
                        listeners.toList().forEach { it.locationFetchFailed(Error()) }
                    }
                }
            }
            // The intervals matter little here, because the callback stops updates after the first
            // fix.
            val req = LocationRequest()
            req.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            req.fastestInterval = 1000
            req.interval = 5000
            val builder = LocationSettingsRequest.Builder().addLocationRequest(req)
            val locationSettingsClient = LocationServices.getSettingsClient(DropletBaseApp.getAppContext())
            // Updates are only requested after the device's location settings are confirmed to
            // satisfy req.
            val locationSettings = locationSettingsClient.checkLocationSettings(builder.build())
            locationSettings.addOnSuccessListener {
                //Settings are good, let's request the location
                client.requestLocationUpdates(req, callback, null)
            }
            locationSettings.addOnFailureListener {
                // A ResolvableApiException can be shown to the user so they can fix the settings,
                // so it goes to needLocationRequest; any other failure becomes locationFetchFailed
                // carrying its message.
                if (it is ResolvableApiException) {
                    listeners.forEach { listener -> listener.needLocationRequest(it) }
                } else {
                    listeners.toList().forEach { listener -> listener.locationFetchFailed(Error(it.message)) }
                }
            }
        }
    }

    /**
     * Writes the user's uid into one GeoFire index for each gender they are interested in, named
     * geo/<own>_<wanted>. For example, a female user interested in both genders is written to
     * geo/f_m and geo/f_f. Nothing is cleared or written if the user, currentLocation or either
     * gender value is missing.
     */
    internal fun updateUserGeoNodes() {
        val user = AuthService.currentUser
        val location = currentLocation
        val gender = Gender.from(user?.gender)
        val genderInterestedIn = Gender.from(user?.interestedIn)

        if (user == null || location == null ||
                gender == null || genderInterestedIn == null) {
            return
        }

        // Clears all four indexes first, so an entry left from an earlier gender or preference
        // does not linger.
        resetUserGeoNodes()

        // Any gender other than male maps to f.
        val myGender = if (gender == Gender.male) "m" else "f"

        if (genderInterestedIn.contains(Gender.male)) {
            // Update the <own gender>_m node (looking for males)
            val geofire = GeoFire(FirebaseDatabase.getInstance().getReference("geo/" + myGender + "_m"))
            geofire.setLocation(user.uid, location.location(), object : GeoFire.CompletionListener {
                override fun onComplete(key: String?, error: DatabaseError?) {

                }
            })
        }

        if (genderInterestedIn.contains(Gender.female)) {
            // Update the <own gender>_f node (looking for females)
            val geofire = GeoFire(FirebaseDatabase.getInstance().getReference("geo/" + myGender + "_f"))
            geofire.setLocation(user.uid, location.location(), object : GeoFire.CompletionListener {
                override fun onComplete(key: String?, error: DatabaseError?) {

                }
            })
        }
    }

    /**
     * Removes the user's uid from geo/m_m, geo/m_f, geo/f_m and geo/f_f, built as every pairing of
     * m and f; does nothing when no user is signed in.
     */
    internal fun resetUserGeoNodes() {
        val user = AuthService.currentUser
        if (user != null) {
            listOf("m", "f").flatMap { str -> listOf("m", "f").map { str + "_" + it } }.map { "geo/$it/${user.uid}" }.forEach {
                FirebaseDatabase.getInstance().getReference(it).removeValue()
            }
        }
    }

    /**
     * An activeLocation of -1 selects the live fix; any other value indexes
     * UserSettings.locations, and an out-of-range index also falls back to currentLocation. For
     * example, activeLocation 2 with two saved locations returns currentLocation.
     */
    fun searchLocation(): LabelledLocation? {
        val loc = UserSettings.activeLocation

        if (loc == -1) {
            return currentLocation
        } else {
            return UserSettings.locations.getOrNull(loc) ?: currentLocation
        }
    }

    private fun getCurrentLocationName(location: Location) {
        val geocoder = Geocoder(DropletBaseApp.getAppContext(), Locale.getDefault())

        // Geocoding blocks, so it runs off the main thread; listeners update views, so they are told
        // back on the main thread.
        doAsync {
            // Stays empty when geocoding throws, so the label is then built from no addresses.
            var addresses: List<Address> = listOf()

            try {
                addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            } catch (ex: IOException) {
                // Catch network or other I/O problems.
            } catch (ex: IllegalArgumentException) {
            }

            val str = getClosestAddress(addresses)
            // currentLocation is written on the main thread, so listeners that read it there see
            // the new value.
            uiThread {
                currentLocation = LabelledLocation(str, location.latitude, location.longitude)
                locationDidChange()
            }
        }
    }

    /**
     * Builds "<place>, <country>" from the first non-empty locality, else admin area, else
     * sub-locality, paired with the first non-empty country name. For example, locality Lyon with
     * country France gives "Lyon, France"; with no place fields only the country is returned.
     */
    private fun getClosestAddress(addresses: List<Address>): String {
        var country = ""

        for (address in addresses) {
            if (address.countryName?.isNotEmpty() == true) {
                country = address.countryName
                break
            }
        }

        addresses.forEach {
            if (it.locality?.isNotEmpty() == true) {
                return it.locality + ", " + country
            }
        }

        addresses.forEach {
            if (it.adminArea?.isNotEmpty() == true) {
                return it.adminArea + ", " + country
            }
        }

        addresses.forEach {
            if (it.subLocality?.isNotEmpty() == true) {
                return it.subLocality + ", " + country
            }
        }

        return country
    }

    /**
     * Runs on the main thread after each geocoded fix: it refreshes the geo indexes, copies the
     * fix onto the user, and then notifies a copy of the listener list.
     */
    private fun locationDidChange() {
        updateUserGeoNodes()

        val loc = currentLocation?.location()
        val user = AuthService.currentUser
        user?.location = loc

        listeners.toList().forEach { it.locationDidChange() }
    }
}
