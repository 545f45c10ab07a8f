package com.evmeren.Droplet

import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvovia.dropletsdk.Services.ConnectionService
import com.evmeren.Droplet.Activities.LaunchActivity
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Calendar

/**
 * Shared set-up of the job tests: each test starts signed out on an empty database, and gets
 * helpers to seed and read the database, open the app and look at its screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
abstract class AppTest {

    private var controller: ActivityController<LaunchActivity>? = null
    val activity: LaunchActivity get() = controller!!.get()

    @Before
    fun startClean() {
        FirebaseAuth.getInstance().signOut()
        FirebaseDatabase.resetForTests()
        // The reset drops every database listener: ConnectionService registers its own again.
        ConnectionService::class.java.getDeclaredField("connectionListener").apply { isAccessible = true }.set(ConnectionService, null)
        ConnectionService.setupConnectionListener()
        idle()
    }

    @After
    fun closeApp() {
        controller?.apply { get().finish(); pause().stop().destroy() }
        setLicenceActivated(false)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Opens the app as its launcher does. */
    fun launch(): LaunchActivity {
        controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idle()
        return activity
    }

    /** Puts the test behind the licence check, which always refuses here (see README). */
    fun setLicenceActivated(activated: Boolean) {
        val licence = Class.forName("com.alvovia.dropletsdk.LicenceActivator")
        licence.getDeclaredField("activated").apply { isAccessible = true }.setBoolean(licence.getField("INSTANCE").get(null), activated)
    }

    fun set(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    fun get(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue(false) }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /** Signs in to the auth stand-in with a Facebook token and returns the account's uid. */
    fun signIn(token: String = "test-user"): String {
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token))
        idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** A complete profile as the app stores it under users/<uid>. Gender 1 is male, 2 female. */
    fun profile(name: String, age: Int, gender: Long, interestedIn: Long, images: List<String> = listOf("user_profile_images/$name.jpg"),
                lat: Double = 51.5, lon: Double = -0.12): MutableMap<String, Any?> {
        val birthdate = Calendar.getInstance().apply { add(Calendar.YEAR, -age); add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis / 1000
        return mutableMapOf("name" to name, "images" to images, "privacyAccepted" to 1_500_000_000L, "lat" to lat, "lon" to lon,
                "filters" to mapOf("birthdate" to birthdate, "gender" to gender, "interestedIn" to interestedIn, "minAge" to 18L, "maxAge" to 60L))
    }

    /** The destination shown in the app's navigation host. */
    fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.launch_nav_host_fragment)
            ?.childFragmentManager?.fragments?.firstOrNull()

    /** The text of every shown TextView (buttons included) below a view, the whole window by default. */
    fun shownText(view: View = activity.window.decorView): List<String> {
        if (!view.isShown) return emptyList()
        val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { shownText(view.getChildAt(it)) } else emptyList()
    }

    /** Clicks the shown view whose text is the given text. */
    fun clickText(text: String, root: View = activity.window.decorView) {
        fun find(view: View): View? = when {
            !view.isShown -> null
            view is TextView && view.text.toString().equals(text, ignoreCase = true) -> view
            view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        (find(root) ?: throw AssertionError("No shown view with text \"$text\" in ${shownText(root)}")).performClick()
        idle()
    }
}
