/*
 * Callbacks from LocationService; each one has an empty default, so implementers override only
 * what they handle.
 */
package com.alvovia.dropletsdk.Services

import com.google.android.gms.common.api.ResolvableApiException

interface LocationServiceListener {
    fun locationFetchFailed(error: Error) {}
    fun needLocationRequest(exception: ResolvableApiException) {}
    fun needLocationPermission() {}
    fun locationAuthorizationChanged() {}
    fun locationDidChange() {}
}
