// Stand-in for Play services' LocationSettingsRequest: the requests whose settings are checked (the
// stand-in's check only asks whether any location provider is on).
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {}

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) { return this; }
        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
