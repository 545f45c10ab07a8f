// Stand-in for the Consent SDK's ConsentStatus: the user's choice about personalized ads (only
// UNKNOWN is ever answered on this host).
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN }
