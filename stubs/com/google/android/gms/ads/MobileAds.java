// Stand-in for the Mobile Ads SDK's MobileAds: initializing does nothing, as no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, String applicationId) {}
}
