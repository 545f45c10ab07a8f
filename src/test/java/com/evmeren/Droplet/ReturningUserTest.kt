/*
 * Checks where a user who is already signed in lands on launch, and what gets written or cleared
 * along the way. returningUser stores a complete profile, a second user and one shared chat. The
 * tests then change the profile cache kept in shared preferences, remove a profile's name or
 * photos, delete the account or its record, or write a ban. They check the screen shown and the
 * stored tokens, sign-in time and settings, and what logout clears. Before each test, locate runs
 * first.
 */
package com.evmeren.Droplet

import android.content.Context
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserSettings
import com.evmeren.Droplet.Fragments.Auth.LoginFragment
import com.evmeren.Droplet.Fragments.Auth.NameEntryFragment
import com.evmeren.Droplet.Fragments.Auth.PictureEntryFragment
import com.evmeren.Droplet.Fragments.Auth.PrivacyFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** A user who is already signed in opens the app. */
class ReturningUserTest : AppTest() {

    @Before
    fun located() = locate()

    /**
     * The file where a profile is kept as JSON under the user's uid: the first test writes an
     * entry, and the ban test checks it is removed.
     */
    private val cache get() = RuntimeEnvironment.getApplication().getSharedPreferences("DropletSharedPreferences", Context.MODE_PRIVATE)

    /** Signs in a user with a complete profile and one match. */
    private fun returningUser(token: String): String {
        val uid = signIn(token)
        set("users/$uid", profile("Ann", 30, 2, 1))
        set("users/other", profile("Bob", 31, 1, 2))
        set("user_chats/$uid/chat1", true)
        set("chats/chat1", mapOf("updated_at" to 1L, "occupants" to mapOf(uid to 0L, "other" to 0L)))
        return uid
    }

    @Test
    fun cachedCompleteUserStartsOnHome() {
        val uid = returningUser("returning")
        set("user_settings/$uid", mapOf("matchNotifications" to false))
        // A cached profile with a name and an image is enough for launch to go straight to home.
        cache.edit().putString(uid, """{"name":"Ann","filters":{},"images":["user_profile_images/Ann.jpg"]}""").commit()
        launch()
        assertTrue("${screen()}", screen() is HomeFragment)
        // Exactly one token entry is stored for this device, and its value is true.
        assertTrue("${get("user_tokens/$uid")}", (get("user_tokens/$uid") as Map<*, *>).values.single() == true)
        // The matchNotifications value stored before launch is loaded into UserSettings.
        assertFalse(UserSettings.matchNotifications)
        assertTrue(get("users/$uid/last_sign_in") is Long)
        assertEquals(1, ChatService.getMatches(null).size)
    }

    @Test
    fun uncachedUserIsRoutedToTheFirstUnmetStep() {
        val photoless = signIn("photoless")
        set("users/$photoless", profile("Ann", 30, 2, 1, images = emptyList()))
        // Signed in last, so this is the user launch sees; with no cache entry, routing reads the
        // stored profile and stops at the missing name.
        val nameless = signIn("nameless")
        set("users/$nameless", profile("Bea", 30, 2, 1) - "name")
        launch()
        assertTrue("${screen()}", screen() is NameEntryFragment)

        // Logging out and signing in as the photoless user runs routing again: the name is there,
        // so the picture step is the next one shown.
        AuthService.logout(null)
        idle()
        signIn("photoless")
        assertTrue("${screen()}", screen() is PictureEntryFragment)
    }

    @Test
    fun goneAccountDeletedRecordOrBanLogsOut() {
        val banned = returningUser("banned")
        val deleted = signIn("deleted")
        set("users/$deleted", mapOf("name" to "Dee"))
        launch()
        // A record holding only a name stops at the privacy step.
        assertTrue("${screen()}", screen() is PrivacyFragment)
        set("users/$deleted", null)
        // Removing the user's record while signed in logs the user out at once and brings back the
        // login screen.
        assertNull(AuthService.currentUser)
        assertTrue("${screen()}", screen() is LoginFragment)

        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("gone"))
        // Deleting the auth account itself also signs the user out once idle runs.
        FirebaseAuth.deleteAccountForTests(FirebaseAuth.getInstance().currentUser!!.uid)
        idle()
        assertNull(AuthService.currentUser)

        signIn("banned")
        assertTrue("${screen()}", screen() is HomeFragment)
        // The banned user reached home first, so a cache entry exists that the ban should clear.
        assertTrue(cache.contains(banned))
        // On a device the deck's pulse, which the logout's reset restarts, stops with its view; Robolectric runs it on.
        UserService.listener = null
        set("banned/$banned", true)
        // Writing the ban logs the user out and clears the cached profile, this user's tokens and
        // the chat with other.
        assertNull(AuthService.currentUser)
        assertTrue("${screen()}", screen() is LoginFragment)
        assertFalse(cache.contains(banned))
        assertNull(get("user_tokens/$banned"))
        assertNull(ChatService.getChatFor("other"))
    }
}
