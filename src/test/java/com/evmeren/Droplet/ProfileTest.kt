package com.evmeren.Droplet

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evmeren.Droplet.Fragments.DiscoverFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import com.evmeren.Droplet.Fragments.Profile.EditProfileFragment
import com.evmeren.Droplet.Fragments.Profile.ProfileFragment
import com.google.firebase.storage.FirebaseStorage
import com.yalantis.library.Koloda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.junit.Test
import java.io.File

/** Viewing a profile, and editing one's own. */
class ProfileTest : AppTest() {

    private fun <T : View> shown(id: Int): T = screen()!!.view!!.findViewById(id)

    /** Taps a photo slot of the edit screen and the given option of the sheet it opens. */
    private fun photoOption(slot: Int, option: Int) {
        shown<View>(listOf(R.id.imageEditButton1, R.id.imageEditButton2, R.id.imageEditButton3)[slot]).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        idle()
    }

    @Test
    fun editOwnProfileThenPhotosAndAnotherPersonsDistance() {
        locate()
        val me = signIn()
        val photos = listOf("p/a.jpg", "p/b.jpg", "p/c.jpg")
        photos.forEach { FirebaseStorage.getInstance().getReference(it).putBytes(byteArrayOf(1), null) }
        set("users/$me", profile("Me", 30, 1, 2, photos))
        person("ann", "Ann", 27, 2, 1, 51.5 + 2.5 / 111.2, -0.12)
        launch()
        val matching = awaitDeck()

        // Another person's profile from their card: distance (miles in the US locale) and the swipe buttons.
        val deck = matching.view!!.findViewById<Koloda>(R.id.cardHolder)
        val now = SystemClock.uptimeMillis()
        deck.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        deck.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idleFor(1000)
        val dialog = matching.fragmentManager!!.findFragmentByTag("ProfileFragment") as ProfileFragment
        val card = dialog.view!!
        assertEquals("Ann 27", card.findViewById<TextView>(R.id.nameLabel).text.toString())
        assertEquals("1.6 mi away", card.findViewById<TextView>(R.id.distanceLabel).text.toString())
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.profileLikeButton).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.editProfileButton).visibility)
        dialog.dialog.onBackPressed()
        idleFor(1000)
        assertTrue(!dialog.isAdded)

        // One's own profile from the menu, then its edit screen.
        (screen() as HomeFragment).childFragmentManager.fragments.first { it is DiscoverFragment }.view!!.findViewById<View>(R.id.profileImageView).performClick()
        idleFor(500) // lets the profile lay out (its layout listener must run while it is shown)
        assertTrue(screen() is ProfileFragment)
        assertEquals(View.GONE, shown<View>(R.id.profileLikeButton).visibility)
        shown<View>(R.id.editProfileButton).performClick()
        idle()
        assertTrue(screen() is EditProfileFragment)
        shown<EditText>(R.id.aboutMeTextField).setText("x".repeat(501))
        assertEquals("0", shown<TextView>(R.id.characterCountLabel).text.toString())
        shown<EditText>(R.id.aboutMeTextField).setText("Hiking")
        assertEquals("494", shown<TextView>(R.id.characterCountLabel).text.toString())
        shown<EditText>(R.id.workTextField).setText("Baker")
        shown<EditText>(R.id.schoolTextField).setText("UCL")
        up()
        idleFor(500)
        assertEquals(listOf("Hiking", "Baker", "UCL"), listOf(get("users/$me/about"), get("users/$me/work"), get("users/$me/school")))
        assertTrue(screen() is ProfileFragment)
        assertTrue(shownText().containsAll(listOf("Me 30", "Hiking", "Baker", "UCL")))

        // Photos: the third made main, then the (new) first deleted along with its file, then another.
        shown<View>(R.id.editProfileButton).performClick()
        idle()
        photoOption(2, R.id.imageRemovalMakeMainButton)
        assertEquals(listOf("p/c.jpg", "p/a.jpg", "p/b.jpg"), get("users/$me/images"))
        photoOption(0, R.id.imageRemovalDeleteButton)
        assertEquals(listOf("p/a.jpg", "p/b.jpg"), get("users/$me/images"))
        assertTrue(!File(activity.filesDir, "firebase-storage/p/c.jpg").exists())
        photoOption(0, R.id.imageRemovalDeleteButton)
        // The last photo can only be replaced.
        shown<View>(R.id.imageEditButton1).performClick()
        idle()
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.imageRemovalDeleteButton).visibility)
        assertEquals(listOf("p/b.jpg"), get("users/$me/images"))

        // The profile's close button leaves it for the home.
        ShadowDialog.getLatestDialog().dismiss()
        up()
        idleFor(500)
        shown<View>(R.id.closeButton).performClick()
        idleFor(1000)
        assertTrue("${screen()}", screen() is HomeFragment)
    }
}
