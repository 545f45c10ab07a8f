/*
 * Pairs a display name with coordinates and converts them to a GeoLocation.
 */
package com.alvovia.dropletsdk.Model

import com.firebase.geofire.GeoLocation

class LabelledLocation(val name: String, val latitude: Double, val longitude: Double) {
    fun location(): GeoLocation = GeoLocation(latitude, longitude)
}
