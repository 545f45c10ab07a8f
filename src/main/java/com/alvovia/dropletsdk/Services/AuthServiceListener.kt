/*
 * Four no-return callbacks for login, user-loading and logout events; @Keep stops code shrinking
 * from removing it.
 */
package com.alvovia.dropletsdk.Services

import android.support.annotation.Keep

@Keep
interface AuthServiceListener {
    fun loggedInLoadingUser()
    fun loadedCurrentUser()
    fun didLogin()
    fun didLogoutWithError(error: Error?)
}
