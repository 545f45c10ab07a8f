package com.evmeren.Droplet

import android.support.v4.app.Fragment
import android.widget.TextView
import com.evmeren.Droplet.Fragments.DiscoverFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import com.evmeren.Droplet.Fragments.Profile.EditProfileFragment
import com.evmeren.Droplet.Fragments.Profile.ProfileFragment
import com.evmeren.Droplet.Fragments.Settings.SettingsFragment
import com.evmeren.Droplet.Fragments.limit.UpgradeDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer

/** The menu page of the signed-in home. */
class MenuPageTest : AppTest() {

    private fun menu() = (screen() as HomeFragment).childFragmentManager.fragments.first { it is DiscoverFragment }

    /** Taps a menu button and returns the screen it opened, then goes back to the home. */
    private fun open(buttonId: Int): Fragment? {
        menu().view!!.findViewById<android.view.View>(buttonId).performClick()
        idleFor(100)
        return screen().also {
            // Back home the deck's endless pulse starts again: frames then run only as idleFor moves the clock.
            ShadowChoreographer.setPaused(true)
            activity.onBackPressed()
            idleFor(100)
        }
    }

    @Test
    fun menuShowsUserAndOpensItsScreens() {
        val uid = launchHome()
        val label = { menu().view!!.findViewById<TextView>(R.id.menuNameAgeLabel).text.toString() }
        assertEquals("Anna 25", label())
        set("users/$uid/name", "Bella")
        assertEquals("Bella 25", label())

        val profile = open(R.id.profileImageView)
        assertTrue("$profile", profile is ProfileFragment && profile.user?.uid == uid)
        assertTrue(open(R.id.editProfileButton) is EditProfileFragment)
        assertTrue(open(R.id.settingsButton) is SettingsFragment)
        assertTrue(screen() is HomeFragment)
        // Each menu view's slideshow timer ends with the view: only the shown menu's is left.
        waitUntil { Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") && it.isAlive } == 1 }

        menu().view!!.findViewById<android.view.View>(R.id.upgradeButton).performClick()
        idle()
        assertTrue(menu().fragmentManager!!.findFragmentByTag("UpgradeDialog") is UpgradeDialogFragment)
    }
}
