package com.evmeren.Droplet.Utils

import java.util.Locale

object DistanceFormatter {

    enum class DistanceUnits {
        IMPERIAL,
        METRIC,
    }

    fun getDefaultUnits(): DistanceUnits {
        return getUnitsForLocale(Locale.getDefault())
    }

    fun getUnitsForLocale(locale: Locale): DistanceUnits {
        // Matched on the ISO country code only. An empty or unknown country gives METRIC.
        return when (locale.country) {
            // USA, Myanmar, Liberia
            "US", "MM", "LR" -> DistanceUnits.IMPERIAL
            else -> DistanceUnits.METRIC
        }
    }

    /*
     * Any distance less than 1KM is shown as being less than 1KM away
     * instead of its exact value.
     */
    fun formatDistance(distance: Float): String {
        // Anything under 1000 m shows as "Less than 1.0 km away" or "Less than 0.6 mi away".
        return if (distance < 1000) {
            String.format("Less than %s away", formatDistancePrecise(1000f))
        } else {
            String.format("%s away", formatDistancePrecise(distance))
        }
    }

    /*
     * Round to the nearest whole unit.
     * 
     * Distance in Meters. 
     */
    fun formatDistanceRounded(distance: Float): String {
        // Units are read from the default locale on every call. String.format also uses that
        // locale, so the decimal separator can differ.
        return String.format("%.0f %s", toDisplayUnits(distance),
            if (getDefaultUnits() == DistanceUnits.IMPERIAL) {
                "mi"
            } else {
                "km"
            }
        )
    }

    /*
     * Round to the nearest tenth of a unit.
     * 
     * Distance in Meters.
     */
    fun formatDistancePrecise(distance: Float): String {
        return String.format("%.1f %s", toDisplayUnits(distance),
            if (getDefaultUnits() == DistanceUnits.IMPERIAL) {
                "mi"
            } else {
                "km"
            }
        )
    }

    /*
     * Takes in a distance in meters and outputs 
     * the distance in the User's default distance units.
     * 
     * Input is in Meters.
     */
    fun toDisplayUnits(f: Float): Float {
        val distanceKm = f / 1000f

        return when (getDefaultUnits()) {
            DistanceUnits.IMPERIAL -> {
                // 5000 m is 5 km, which is 3.1 mi.
                distanceKm * 0.621371f
            }
            DistanceUnits.METRIC -> {
                distanceKm
            }
        }
    }
    
}
