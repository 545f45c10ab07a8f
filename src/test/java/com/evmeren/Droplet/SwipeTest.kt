/*
 * Covers the swipe deck: who appears on it, in what order, and what each swipe stores. Before each
 * test, the device is located, UserService.usersToDiscard is emptied and the distance limit is set
 * to 25 km, so no state carries over from another test. Then a man interested in women signs in.
 * near adds women interested in men a chosen distance north of him. Each test stores people and
 * their flags, opens the deck with launch and awaitDeck, and acts through the buttons or a finger
 * drag. It then checks the stored likes, swipes and pending likes, the card names in adapter
 * order, and any limit or upgrade dialog.
 */
package com.evmeren.Droplet

import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserSettings
import com.evmeren.Droplet.Fragments.HomeFragment
import com.evmeren.Droplet.Fragments.Matching.MatchingFragment
import com.yalantis.library.Koloda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The swipe deck of nearby people. */
class SwipeTest : AppTest() {
    private val male = Gender.male.rawValue
    private val female = Gender.female.rawValue
    private lateinit var me: String

    @Before
    fun signedInAndLocated() {
        locate()
        // usersToDiscard is read through UserService itself and outlives a single test, so it is
        // emptied here.
        UserService.usersToDiscard.clear()
        UserSettings.maxDistance = 25
        me = signIn()
        set("users/$me", profile("Me", 30, male, female))
    }

    /** A woman interested in men, [km] north of the device. */
    private fun near(uid: String, name: String, age: Int, km: Double = 0.1) = person(uid, name, age, female, male, 51.5 + km / 111.2, -0.12)

    /**
     * Set by openDeck, which every test calls before any helper below that reads it.
     */
    private lateinit var matching: MatchingFragment

    private fun deck(): Koloda = matching.view!!.findViewById(R.id.cardHolder)

    private fun openDeck() {
        launch()
        matching = awaitDeck()
    }

    /**
     * Adapter order is the order the cards are dealt, so the first name is the top card's (Ann in
     * the first test).
     */
    private fun cardNames(): List<String> = (0 until deck().adapter.count).map { (deck().adapter.getItem(it) as com.alvovia.dropletsdk.Model.User).name!! }

    private fun tap(id: Int) { matching.view!!.findViewById<View>(id).performClick(); idle() }

    /** Drags the top card with a finger from its middle by [dx] pixels sideways, as events through the window. */
    private fun drag(dx: Float) {
        // Coordinates are taken in window space because the events go to the decor view, which
        // routes them down to the deck.
        val at = IntArray(2).also { deck().getLocationInWindow(it) }
        val x = at[0] + deck().width / 2f
        val y = at[1] + deck().height / 2f
        val start = SystemClock.uptimeMillis()
        val window = activity.window.decorView
        window.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves of a tenth of dx each, 10 ms apart, then release at start + 110 ms: a gradual
        // drag rather than a jump.
        for (step in 1..10) window.dispatchTouchEvent(MotionEvent.obtain(start, start + 10L * step, MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, x + dx, y, 0))
        idle()
    }

    private fun matchingDialog(tag: String) = matching.fragmentManager!!.findFragmentByTag(tag) as? DialogFragment

    @Test
    fun deckShowsSuitablePeopleAndLikeIsStored() {
        near("ann", "Ann", 25)
        near("bea", "Bea", 28)
        near("old", "Old", 65)
        set("users/$me/lon", -0.13) // the device has moved west since, on the same latitude
        openDeck()
        // Opening the deck writes the device's current longitude back, replacing the stored -0.13.
        assertEquals(-0.12, get("users/$me/lon"))
        assertNotNull(get("geo/m_f/$me"))
        // Old, aged 65, is left off the deck.
        assertEquals(listOf("Ann", "Bea"), cardNames())
        // The top card is the deck's last child view.
        val top = deck().getChildAt(deck().childCount - 1)
        assertEquals("Ann 25", top.findViewById<TextView>(R.id.cardNameLabel).text.toString())

        tap(R.id.likeButton)
        assertNotNull(get("user_likes/$me/ann"))
        assertNotNull(get("pending_likes/ann/$me"))
        assertNotNull(get("user_swipes/$me/ann"))

        // A finger drag of the next card to the right likes her, and the home stays on this page.
        val pager = (screen() as HomeFragment).view!!.findViewById<CustomViewPager>(R.id.mainViewPager)
        val page = pager.currentItem
        // The card is dragged 60% of the deck's width to the right. The pager staying on its page
        // shows the deck took the gesture.
        drag(deck().width * 0.6f)
        assertEquals(page, pager.currentItem)
        assertNotNull(get("user_likes/$me/bea"))
        assertNotNull(get("pending_likes/bea/$me"))
        assertNotNull(get("user_swipes/$me/bea"))
    }

    @Test
    fun onlyUnswipedPeopleInterestedInEachOtherWithAPhotoAreShownSuperLikesFirstAndPassDropsTheirLikes() {
        near("ann", "Ann", 25)
        near("zoe", "Zoe", 25)
        set("users/zoe/filters/interestedIn", female)   // her interest changed since her geo node was written
        near("rob", "Rob", 25)
        set("users/rob/filters/gender", male)           // so did his gender
        near("nil", "Nil", 25)
        set("users/nil/images", null)
        near("sid", "Sid", 25)
        set("user_swipes/$me/sid", 1L)
        set("pending_likes/$me/sid", 1L)
        near("sue", "Sue", 25)
        set("super_likes/$me/sue", 1L)
        openDeck()
        // Of six people, only Sue and Ann remain: Zoe and Rob no longer match, Nil has no images
        // and Sid was already swiped. Sue comes first, with the super like icon shown.
        assertEquals(listOf("Sue", "Ann"), cardNames())
        assertEquals(View.VISIBLE, deck().getChildAt(deck().childCount - 1).findViewById<View>(R.id.superLikeIcon).visibility)
        // Loading the deck also dropped the pending like from Sid, who was already swiped.
        assertNull(get("pending_likes/$me/sid"))

        // Passing drops the passed person's likes of the user.
        set("pending_likes/$me/sue", 1L)
        // Passing Sue records the swipe and removes both her super like and her pending like of
        // the user.
        tap(R.id.passButton)
        assertNotNull(get("user_swipes/$me/sue"))
        assertNull(get("super_likes/$me/sue"))
        assertNull(get("pending_likes/$me/sue"))
    }

    @Test
    fun searchWidensToMaximumDistanceThenRunsOutOfUsers() {
        UserSettings.maxDistance = 12
        // At about 111.2 km per degree of latitude, Far sits 9 km north, inside the 12 km maximum,
        // and Out sits 20 km north, beyond it.
        near("far", "Far", 25, km = 9.0)
        near("out", "Out", 25, km = 20.0)
        openDeck()
        assertEquals(listOf("Far"), cardNames())
        tap(R.id.passButton)
        assertNotNull(get("user_swipes/$me/far"))
        // Once the only card is passed, the out-of-users view is shown.
        assertEquals(View.VISIBLE, matching.view!!.findViewById<View>(R.id.outOfUsersView).visibility)
    }

    @Test
    fun likeAndSuperLikeLimitsRefuseTheSwipeWithACountdown() {
        set("users/$me/like_limit_lifted", System.currentTimeMillis() + 150 * 60_000L)
        near("ann", "Ann", 25)
        near("bea", "Bea", 28)
        openDeck()
        // like_limit_lifted lies 150 minutes ahead, so the like is refused and nothing is written
        // under user_likes.
        tap(R.id.likeButton)
        assertNull(get("user_likes/$me"))
        val likeLimit = matchingDialog("LikeLimitDialogFragment")!!
        // 150 minutes is 02:30:00, so after a few seconds the countdown reads 02:29 or 02:30; the
        // pattern accepts 02:2x and 02:3x.
        assertTrue(likeLimit.view!!.findViewById<TextView>(R.id.countdownLabel).text.matches(Regex("02:[23]\\d:\\d\\d")))
        likeLimit.dismiss()
        idle()

        // One super like a day for a basic user: the first goes through, the second is refused.
        tap(R.id.ultraLikeButton)
        assertNotNull(get("super_likes/ann/$me"))
        // The second super like, on Bea, is refused and leaves no entry under her.
        tap(R.id.ultraLikeButton)
        assertNull(get("super_likes/bea"))
        val superLimit = matchingDialog("SuperLikeLimitDialogFragment")!!
        // The refusal shows a countdown just under a day, 23:5x:xx.
        assertTrue(superLimit.view!!.findViewById<TextView>(R.id.countdownLabel).text.matches(Regex("23:5\\d:\\d\\d")))
        assertEquals(listOf("Bea"), cardNames().drop(1))
    }

    @Test
    fun rewindAsksAnUnpaidUserToUpgrade() {
        near("ann", "Ann", 25)
        near("bea", "Bea", 28)
        openDeck()
        tap(R.id.passButton)
        // For an unpaid user, rewind opens UpgradeDialog. Ann's swipe stays stored, so Bea stays
        // on top.
        tap(R.id.rewindButton)
        assertNotNull(matchingDialog("UpgradeDialog"))
        assertNotNull(get("user_swipes/$me/ann"))
        assertEquals("Bea 28", deck().getChildAt(deck().childCount - 1).findViewById<TextView>(R.id.cardNameLabel).text.toString())
    }
}
