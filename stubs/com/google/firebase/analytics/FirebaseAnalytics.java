// Stand-in for Firebase Analytics' FirebaseAnalytics: records nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    /**
     * Ignored here; Firebase records the screen.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {}
}
