// Stand-in for Play services' LocationResult: one delivery of fixes, the newest last.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) { this.location = location; }

    public Location getLastLocation() { return location; }
}
