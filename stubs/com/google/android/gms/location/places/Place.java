// Stand-in for Play services Places' Place: a picked place, read from a result Intent's extras
// "name", "address" (strings), "lat" and "lng" (doubles).
package com.google.android.gms.location.places;

import android.content.Intent;
import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final Intent data;

    public Place(Intent data) { this.data = data; }

    public CharSequence getName() { return data.getStringExtra("name"); }
    public CharSequence getAddress() { return data.getStringExtra("address"); }
    public LatLng getLatLng() { return new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)); }
}
