package com.evmeren.Droplet

import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.alvovia.dropletsdk.Services.UserSettings
import com.evmeren.Droplet.Fragments.Auth.LoginFragment
import com.evmeren.Droplet.Fragments.Settings.SettingsFragment
import com.yalantis.library.Koloda
import io.apptik.widget.MultiSlider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The settings screen. */
class SettingsTest : AppTest() {

    private fun <T : View> shown(id: Int): T = screen()!!.view!!.findViewById(id)

    private fun cards() = awaitDeck().view!!.findViewById<Koloda>(R.id.cardHolder).adapter.count

    private fun openSettings() = assertTrue(openFromHome(R.id.homeSettingsButton) is SettingsFragment)

    /** The receivers registered with the app's local broadcasts: screens that are gone must have none. */
    private fun receivers() = (LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
            .get(LocalBroadcastManager.getInstance(activity)) as Map<*, *>).size

    @Test
    fun filtersShowMeLogOutAndDeleteAccount() {
        val me = launchHome { person("tom", "Tom", 22, 1, 2, 51.501, -0.12) }
        assertEquals(1, cards())
        val receiversAtHome = receivers()
        openSettings()

        // Age range: the lower thumb dragged to 25 and released.
        val slider = shown<MultiSlider>(R.id.ageSlider)
        val x = slider.paddingLeft + (25 - 18) / 42f * (slider.width - slider.paddingLeft - slider.paddingRight)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, 10f, 0)) }
        idle()
        assertEquals("25 - 60+", shown<TextView>(R.id.ageLabel).text.toString())
        assertEquals(listOf(25L, 60L), listOf(get("users/$me/filters/minAge"), get("users/$me/filters/maxAge")))

        // Interest: men and women, ticked, stored, and shown in the settings.
        shown<View>(R.id.interestedInCardView).performClick()
        idle()
        shown<View>(R.id.menAndWomenButton).performClick()
        idle()
        assertEquals(View.VISIBLE, shown<View>(R.id.menAndWomenButtonTick).visibility)
        assertEquals(3L, get("users/$me/filters/interestedIn"))
        up()
        assertEquals("Men and women", shown<TextView>(R.id.interestedInLabel).text.toString())

        // Show Me off removes the geo nodes (one per gender the user is interested in).
        assertNotNull(get("geo/f_m/$me"))
        assertNotNull(get("geo/f_f/$me"))
        shown<SwitchCompat>(R.id.showMeSwitch).apply { isPressed = true; performClick(); isPressed = false }
        idle()
        assertNull(get("geo/f_m/$me"))
        assertNull(get("geo/f_f/$me"))
        assertEquals(mapOf("showMe" to false), get("user_settings/$me"))

        // Closing the settings resets the deck, searched again with the new age range (Tom is 22).
        up()
        assertEquals(0, cards())

        // Log Out: this device's token goes, another device's stays, and the hidden profile is not kept for the next user.
        openSettings()
        assertNotNull(get("user_tokens/$me"))
        set("user_tokens/$me/other-device", true)
        shown<View>(R.id.logoutButton).performClick()
        idle()
        assertTrue(screen() is LoginFragment)
        assertEquals(mapOf("other-device" to true), get("user_tokens/$me"))
        assertTrue(UserSettings.showMe)

        // Delete Account, signed in again.
        signIn()
        awaitDeck()
        assertEquals(receiversAtHome, receivers())
        openSettings()
        shown<View>(R.id.deleteButton).performClick()
        idle()
        shown<View>(R.id.deleteAccountButton).performClick()
        idle()
        assertNull(get("users/$me"))
        assertTrue(screen() is LoginFragment)
    }
}
