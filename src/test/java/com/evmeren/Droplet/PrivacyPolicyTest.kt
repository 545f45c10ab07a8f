/*
 * Signs in a user who has no privacyAccepted value and launches onto the privacy screen. Each of
 * its choices goes through a confirming alert, which answer settles by the text of its button.
 * Agreeing stores the acceptance time in seconds and moves on to whichever setup or home screen
 * the stored profile calls for. Disagreeing, whether by its button or by back, signs the user out
 * and returns to login.
 */
package com.evmeren.Droplet

import android.view.View
import android.webkit.WebView
import com.alvovia.dropletsdk.Services.AuthService
import com.evmeren.Droplet.Fragments.Auth.LoginFragment
import com.evmeren.Droplet.Fragments.Auth.NameEntryFragment
import com.evmeren.Droplet.Fragments.Auth.PictureEntryFragment
import com.evmeren.Droplet.Fragments.Auth.PrivacyFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A signed-in user who has not accepted the privacy policy accepts or refuses it. */
class PrivacyPolicyTest : AppTest() {

    @Before
    fun located() = locate()

    private fun openPrivacy(): String {
        // signIn returns the user's uid, which is reused to read their stored fields.
        val uid = signIn("privacy-user")
        launch()
        assertTrue("${screen()}", screen() is PrivacyFragment)
        return uid
    }

    /** Answers the alert the privacy screen shows, by the text of its button. */
    private fun answer(tag: String, button: String) {
        val dialog = dialog(tag)!!
        clickText(button, dialog.dialog.window.decorView)
        idleFor(400) // the alert closes after its 300 ms exit animation
    }

    @Test
    fun agreeingStoresTheDateAndOpensNameEntry() {
        val uid = openPrivacy()
        val webView = screen()!!.view!!.findViewById<WebView>(R.id.webView)
        assertEquals(activity.getString(R.string.PRIVACY_URL), shadowOf(webView).lastLoadedUrl)
        // The page's load, which no network serves here, is told to the screen's client.
        val progress = screen()!!.view!!.findViewById<View>(R.id.privacyProgressBar)
        // Calling the client's callbacks by hand shows the progress bar on start and hides it on
        // finish.
        shadowOf(webView).webViewClient.onPageStarted(webView, webView.url, null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        assertEquals(View.GONE, progress.visibility)

        // Seconds, as stored: the value must fall between this and the time after the alert is
        // answered.
        val before = System.currentTimeMillis() / 1000
        clickText("Agree")
        answer("AgreeAlertDialogFragment", "Agree")
        val stored = get("users/$uid/privacyAccepted") as Long
        assertTrue("$stored", stored in before..System.currentTimeMillis() / 1000)
        assertTrue("${screen()}", screen() is NameEntryFragment)
    }

    @Test
    fun agreeingWithACompleteProfileGoesOnToThePhotoOrHome() {
        set("users/${signIn("with-photo")}", profile("Bea", 30, 2, 1) - "privacyAccepted")
        set("users/${signIn("privacy-user")}", profile("Ann", 30, 2, 1, images = emptyList()) - "privacyAccepted")
        // openPrivacy signs in privacy-user, whose stored profile has an empty images list, so
        // agreeing leads to photo entry rather than home.
        openPrivacy()
        clickText("Agree")
        answer("AgreeAlertDialogFragment", "Agree")
        assertTrue("${screen()}", screen() is PictureEntryFragment)

        // Signing out and back in as with-photo, whose profile has images, shows the privacy
        // screen again because its privacyAccepted was removed.
        AuthService.logout(null)
        signIn("with-photo")
        assertTrue("${screen()}", screen() is PrivacyFragment)
        clickText("Agree")
        answer("AgreeAlertDialogFragment", "Agree")
        assertTrue("${screen()}", screen() is HomeFragment)
    }

    @Test
    fun disagreeingOrBackLogsOut() {
        val uid = openPrivacy()
        clickText("Disagree")
        answer("DisagreeAlertDialogFragment", "Cancel")
        assertTrue("${screen()}", screen() is PrivacyFragment)

        // Back raises the same disagree alert as the Disagree button.
        activity.onBackPressed()
        idle()
        assertTrue("${screen()}", screen() is PrivacyFragment)
        answer("DisagreeAlertDialogFragment", "Disagree")
        assertNull(AuthService.currentUser)
        // Refusing stores no acceptance.
        assertNull(get("users/$uid/privacyAccepted"))
        assertTrue("${screen()}", screen() is LoginFragment)
    }
}
