package com.evmeren.Droplet

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ConnectionService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.UserService
import com.evmeren.Droplet.Activities.LaunchActivity
import com.evmeren.Droplet.Fragments.Chat.ChatFragment
import com.evmeren.Droplet.Fragments.Chat.ChatsFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import com.evmeren.Droplet.Fragments.Matching.MatchingFragment
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import com.yalantis.library.Koloda
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/**
 * Shared set-up of the tests: each test starts signed out on an empty database, and gets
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
        // The sign-out reaches no SDK service once the last test's activity has dropped the auth listener: the
        // chats that test loaded would stay listed (and their ids known) in the next.
        ChatService.removeListeners()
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

    /** The dialog with [tag] that the shown screen opened, or null. */
    fun dialog(tag: String) = screen()!!.fragmentManager!!.findFragmentByTag(tag) as DialogFragment?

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

    /** Idles the main looper until [done] holds, giving background threads (doAsync) up to 3 s. */
    fun waitUntil(done: () -> Boolean) {
        for (i in 0 until 300) { idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("Timed out waiting")
    }

    /**
     * Grants location, gives the device a GPS fix and the geocoder a place called [place]. The deck's
     * loading state (UserService, LocationService) outlives a test, so it starts over here.
     */
    fun locate(lat: Double = 51.5, lon: Double = -0.12, place: String = "London") {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis() })
        shadowOf(Geocoder(app)).setFromLocation(listOf(Address(Locale.UK).apply { locality = place; countryName = "UK" }))
        UserService.resetService()
        LocationService.currentLocation = null
    }

    /** Signs in a stored user (seed stores more before the start), locates the device and opens the home; returns the uid. */
    fun launchHome(seed: (String) -> Unit = {}): String {
        val uid = signIn()
        set("users/$uid", profile("Anna", 25, 2, 1))
        seed(uid)
        locate()
        launch()
        return uid
    }

    /** Stores a complete person and the geo node the deck searches them in. */
    fun person(uid: String, name: String, age: Int, gender: Long, interestedIn: Long, lat: Double, lon: Double) {
        set("users/$uid", profile(name, age, gender, interestedIn, lat = lat, lon = lon))
        val node = "geo/${if (gender == 1L) "m" else "f"}_${if (interestedIn == 1L) "m" else "f"}"
        GeoFire(FirebaseDatabase.getInstance().getReference(node)).setLocation(uid, GeoLocation(lat, lon), GeoFire.CompletionListener { _, _ -> })
        idle()
    }

    /** The home's matching page, once its deck shows cards or has run out of people (which stops its pulsing). */
    fun awaitDeck(): MatchingFragment {
        var page: MatchingFragment? = null
        waitUntil {
            page = (screen() as? HomeFragment)?.childFragmentManager?.fragments?.firstOrNull { it is MatchingFragment } as MatchingFragment?
            val view = page?.view
            view != null && (view.findViewById<Koloda>(R.id.cardHolder).adapter.count > 0 || view.findViewById<View>(R.id.outOfUsersView).visibility == View.VISIBLE)
        }
        return page!!
    }

    /** Taps a button of the home's matching page and lays out the screen it opens, which it returns. */
    fun openFromHome(button: Int): Fragment? {
        awaitDeck().view!!.findViewById<View>(button).performClick()
        idleFor(100)
        return screen()
    }

    /** Taps the back arrow of the shown screen's toolbar. */
    fun up() {
        val toolbar = screen()!!.view!!.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
    }

    /** Stores a chat of [me] with [other] as the SDK reads it: chats/<id> and user_chats/<me>/<id>. */
    fun chat(id: String, me: String, other: String, updatedAt: Long, lastMessage: String? = null, unread: Long = 0) {
        set("chats/$id", mapOf("occupants" to mapOf(me to unread, other to 0L), "updated_at" to updatedAt, "last_message_text" to lastMessage))
        set("user_chats/$me/$id", true)
    }

    /** The home's chats page, turned to. */
    fun chatsPage(): ChatsFragment {
        val home = screen() as HomeFragment
        home.view!!.findViewById<CustomViewPager>(R.id.mainViewPager).currentItem = 2
        idle()
        return home.childFragmentManager.fragments.first { it is ChatsFragment } as ChatsFragment
    }

    /** Opens the chat with [name] by tapping its row among the chats page's new matches or conversations. */
    fun openChat(name: String): ChatFragment {
        val page = chatsPage().view!!
        listOf(R.id.clicksRecyclerView, R.id.chatsRecyclerView).map { page.findViewById<RecyclerView>(it) }
                .flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }.first { name in shownText(it) }.performClick()
        idle()
        return screen() as ChatFragment
    }
}
