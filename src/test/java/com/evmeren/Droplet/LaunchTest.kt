/*
 * Starts the app with no one signed in and checks that the login screen is shown and offers both a
 * Facebook and a phone sign-in, each matched without regard to case.
 */
package com.evmeren.Droplet

import com.evmeren.Droplet.Fragments.Auth.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's start, signed out. */
class LaunchTest : AppTest() {

    @Test
    fun signedOutStartShowsLoginScreen() {
        launch()
        assertTrue(screen() is LoginFragment)
        val text = shownText()
        assertTrue(text.toString(), text.any { it.contains("Facebook", ignoreCase = true) })
        assertTrue(text.toString(), text.any { it.contains("phone", ignoreCase = true) })
    }
}
