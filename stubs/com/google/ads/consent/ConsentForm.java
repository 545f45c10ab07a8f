// Stand-in for the Consent SDK's ConsentForm: no form can be fetched on this host, so load and show
// do nothing and the listener is never called.
package com.google.ads.consent;

import android.content.Context;
import java.net.URL;

public final class ConsentForm {
    private ConsentForm() {}

    public void load() {}
    public void show() {}

    public static final class Builder {
        public Builder(Context context, URL privacyPolicyUrl) {}

        public Builder withListener(ConsentFormListener listener) { return this; }
        public Builder withPersonalizedAdsOption() { return this; }
        public Builder withNonPersonalizedAdsOption() { return this; }
        public ConsentForm build() { return new ConsentForm(); }
    }
}
