/*
 * A Robolectric test follows the explorer locations screen from unpaid to subscribed. A saved
 * place opens the paywall, a validation answer written to the database unlocks it, a place is
 * added through search and the map, and the deck then searches around it. row finds a laid-out row
 * of the locations list by position. ticked reads that row's check mark, which is a different view
 * for position 0, the current location, than for saved places.
 */
package com.evmeren.Droplet

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.UserSettings
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.evmeren.Droplet.Fragments.Settings.AddLocationFragment
import com.evmeren.Droplet.Fragments.Settings.SelectLocationFragment
import com.yalantis.library.Koloda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Explorer locations. */
class ExplorerLocationTest : AppTest() {

    private fun row(position: Int): View {
        val rows = screen()!!.view!!.findViewById<RecyclerView>(R.id.locationsRecyclerView)
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun ticked(position: Int) = row(position).findViewById<View>(if (position == 0) R.id.currentLocationCheckMark else R.id.explorerCheckMark).visibility == View.VISIBLE

    private fun openList() = assertTrue(openFromHome(R.id.explorerButton) is SelectLocationFragment)

    @Test
    fun paywallThenSubscriberAddsAPlaceUsedByTheNextSearch() {
        // The store owns a subscription that the validation server has yet to answer for.
        BillingClient.addPurchaseForTests(Purchase("""{"orderId":"GPA.1","productId":"monthly","purchaseToken":"tok"}""", ""))
        launchHome {
            // Leo stands at the same point as the Paris place added later, so he is the one the
            // final deck finds.
            person("leo", "Leo", 28, 1, 2, 48.857, 2.352)
            UserSettings.locations = listOf(LabelledLocation("Rome", 41.9, 12.5))
        }
        openList()
        assertTrue(ticked(0))

        // Unpaid: a saved location opens the upgrade dialog; the current location stays selectable.
        row(1).performClick()
        idle()
        val dialogs = screen()!!.fragmentManager!!
        (dialogs.findFragmentByTag("UpgradeDialogFragment") as DialogFragment).dismiss()
        idle()
        // activeLocation stays -1 while row 0, the current location, is ticked.
        assertEquals(-1, UserSettings.activeLocation)
        row(0).performClick()
        idle()
        assertNull(dialogs.findFragmentByTag("UpgradeDialogFragment"))
        assertTrue(ticked(0) && !ticked(1))
        up()

        // The validation server answers: the subscription runs another month.
        val order = Base64.encodeToString("GPA.1".toByteArray(), Base64.NO_WRAP + Base64.NO_PADDING + Base64.URL_SAFE)
        assertNotNull(get("purchase_validation/request"))
        set("purchase_validation/response/$order", mapOf("receipt" to mapOf("expiryTimeMillis" to "${System.currentTimeMillis() + 30 * 86_400_000L}")))

        // A subscriber adds a place: searched, shown on the map, saved by tapping its info window.
        openList()
        // Row 2 follows the current location and Rome and opens the add screen.
        row(2).performClick()
        idle()
        assertTrue(screen() is AddLocationFragment)
        screen()!!.view!!.findViewById<View>(R.id.searchBar).performClick()
        val search = shadowOf(activity).nextStartedActivityForResult
        // The search answers with the extras name, address, lat and lng for Paris.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
                Intent().putExtra("name", "Paris").putExtra("address", "France").putExtra("lat", 48.857).putExtra("lng", 2.352))
        idle()
        val map = screen()!!.view!!.findViewById<ViewGroup>(R.id.mapView)
        // The info window is taken to be the map view's last child.
        val infoWindow = map.getChildAt(map.childCount - 1)
        assertEquals("Paris", infoWindow.findViewById<TextView>(R.id.locationNameLabel).text.toString())
        infoWindow.performClick()
        idleFor(100)
        assertTrue(screen() is SelectLocationFragment)
        // Paris is appended after Rome, at row 2, and becomes the selected place.
        assertEquals(listOf("Rome", "Paris"), UserSettings.locations.map { it.name })
        assertTrue(ticked(2) && !ticked(0))

        // Leaving the list: the deck searches around Paris, and the explorer button is highlighted.
        up()
        val deck = awaitDeck().view!!.findViewById<Koloda>(R.id.cardHolder).adapter
        // The deck holds only Leo, the person seeded at Paris.
        assertEquals(listOf("Leo"), (0 until deck.count).map { (deck.getItem(it) as User).name })
        assertTrue(awaitDeck().view!!.findViewById<View>(R.id.explorerButton).isSelected)
    }
}
