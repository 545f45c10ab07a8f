// Stand-in for the Consent SDK's ConsentInfoUpdateListener: told how a consent status update ended.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);
    void onFailedToUpdateConsentInfo(String reason);
}
