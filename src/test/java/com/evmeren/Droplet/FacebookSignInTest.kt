/*
 * Robolectric tests play Facebook's part in sign-in. They catch the login activity the app starts,
 * then answer with a token or a cancel, or push an error into the fragment's callback. call
 * invokes a private method that takes no arguments, by reflection, to read the request's
 * permissions and application id. A token leads to the privacy screen and a Firebase user with a
 * stored last_sign_in. A cancel shows no alert, and an error shows its message and leaves no user
 * signed in.
 */
package com.evmeren.Droplet

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.widget.TextView
import com.evmeren.Droplet.Fragments.Auth.LoginFragment
import com.evmeren.Droplet.Fragments.Auth.PrivacyFragment
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookException
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sign in with Facebook; the test answers in Facebook's place (its servers are unreachable). */
class FacebookSignInTest : AppTest() {

    private fun Any.call(method: String) = javaClass.getDeclaredMethod(method).apply { isAccessible = true }.invoke(this)

    @Test
    fun facebookLoginTokenSignsInAndReachesPrivacyScreen() {
        launch()
        activity.findViewById<TextView>(R.id.facebookLoginButton).performClick(); idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        // The login request rides in the start intent under these keys; it is read back so the
        // answer matches it.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        assertEquals(setOf("public_profile", "email", "user_birthday", "user_gender"),
                request.call("getPermissions"))

        // Facebook's answer: the login activity returns a token for the request it was given.
        val token = AccessToken("fb-token-1", request.call("getApplicationId") as String, "fb-user-1",
                listOf("public_profile", "email"), null, null, null, null, null)
        val resultClass = Class.forName("com.facebook.login.LoginClient\$Result")
        // createTokenResult is a private static factory, so it is invoked with a null receiver.
        val result = resultClass.getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
                .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().putExtra("com.facebook.LoginFragment:Result", result))

        idle()
        assertTrue(screen() is PrivacyFragment)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(get("users/$uid/last_sign_in") is Long)
    }

    @Test
    fun facebookCancelShowsNothingAndErrorShowsItsMessage() {
        launch()
        activity.findViewById<TextView>(R.id.facebookLoginButton).performClick(); idle()
        val login = screen() as LoginFragment
        // The login activity returns RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(login.fragmentManager!!.findFragmentByTag("AlertDialogFragment"))

        // The error goes straight into the fragment's callback, not through an activity result.
        login.facebookCallback.onError(FacebookException("Facebook is unreachable")); idle()
        val alert = login.fragmentManager!!.findFragmentByTag("AlertDialogFragment") as DialogFragment
        assertEquals("Facebook is unreachable", alert.view!!.findViewById<TextView>(R.id.alertMessageLabel).text.toString())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
