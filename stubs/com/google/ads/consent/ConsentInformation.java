// Stand-in for the Consent SDK's ConsentInformation: without network, an update answers at once (on
// the main looper) that the user is not in the EEA and has given no consent, so no form is needed.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private ConsentInformation() {}

    public static ConsentInformation getInstance(Context context) { return new ConsentInformation(); }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
    }

    public boolean isRequestLocationInEeaOrUnknown() { return false; }
}
