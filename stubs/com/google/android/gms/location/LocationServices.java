// Stand-in for Play services' LocationServices: the entry point to the settings client.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static SettingsClient getSettingsClient(Context context) { return new SettingsClient(context); }
}
