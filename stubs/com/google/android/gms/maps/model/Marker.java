// Stand-in for the Maps SDK's Marker: a marker on a GoogleMap; showInfoWindow asks the map to show
// its info window.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final MarkerOptions options;
    private final Consumer<Marker> infoWindowOpener;

    // Made by GoogleMap.addMarker.
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowOpener) {
        this.options = options;
        this.infoWindowOpener = infoWindowOpener;
    }

    public String getTitle() { return options.title; }
    public String getSnippet() { return options.snippet; }
    public LatLng getPosition() { return options.position; }
    public void showInfoWindow() { infoWindowOpener.accept(this); }
}
