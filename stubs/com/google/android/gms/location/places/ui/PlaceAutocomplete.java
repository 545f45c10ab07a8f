// Stand-in for Play services Places' PlaceAutocomplete: the search Intent opens
// PlaceAutocompleteActivity; a picked place comes back in the result Intent's extras (see Place).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;

public final class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    private PlaceAutocomplete() {}

    public static Place getPlace(Context context, Intent data) { return new Place(data); }

    public static Status getStatus(Context context, Intent data) {
        // Always gives ERROR here, while the library reads the search's status from the result
        // Intent.
        return new Status(CommonStatusCodes.ERROR, "No place search on this host");
    }

    public static final class IntentBuilder {
        public IntentBuilder(int mode) {}

        /**
         * The filter is dropped, as the Intent carries no search options.
         */
        public IntentBuilder setFilter(AutocompleteFilter filter) { return this; }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
