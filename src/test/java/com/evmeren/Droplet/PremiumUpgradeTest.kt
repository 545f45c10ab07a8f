/*
 * Registers three subscription products with the test billing client, opens the upgrade dialog
 * from the home's menu and checks the prices it lists. It then adds an owned purchase and drives
 * its validation through the database. StoreService.queryPurchases stores a request under
 * purchase_validation/request, and the test writes receipts under purchase_validation/response,
 * keyed by the encoded order id. An expired or error receipt leaves the user unsubscribed, while a
 * receipt expiring a day ahead subscribes them, closes the dialog and stops ad requests.
 */
package com.evmeren.Droplet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Services.StoreService
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.evmeren.Droplet.Fragments.DiscoverFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import com.evmeren.Droplet.Fragments.limit.UpgradeDialogFragment
import com.evmeren.Droplet.ads.AdsConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

/** The premium upgrade dialog and the subscription's validation through the database. */
class PremiumUpgradeTest : AppTest() {

    /**
     * The price string is derived from the micros: 9_990_000 / 10_000 gives 999 by integer
     * division, and / 100.0 gives 9.99, shown as "$9.99".
     */
    private fun product(id: String, period: String, micros: Long) = SkuDetails("""{"productId": "$id", "price": "$${micros / 10_000 / 100.0}",
        "price_amount_micros": $micros, "price_currency_code": "USD", "subscriptionPeriod": "$period"}""")

    @Test
    fun dialogShowsPricesAndPurchaseIsValidatedThroughDatabase() {
        BillingClient.registerProductForTests(product("droplet_premium_monthly", "P1M", 9_990_000))
        BillingClient.registerProductForTests(product("droplet_premium_biannually", "P6M", 29_940_000))
        // The dialog's per-month prices divide the total by the period: 29.94 / 6 is 4.99 and
        // 47.88 / 12 is 3.99.
        BillingClient.registerProductForTests(product("droplet_premium_annually", "P1Y", 47_880_000))
        val uid = launchHome()
        val menu = (screen() as HomeFragment).childFragmentManager.fragments.first { it is DiscoverFragment }
        menu.view!!.findViewById<android.view.View>(R.id.upgradeButton).performClick()
        idle()
        val dialog = menu.fragmentManager!!.findFragmentByTag("UpgradeDialog") as UpgradeDialogFragment
        val window = dialog.dialog.window.decorView
        assertTrue(shownText(window).toString(), shownText(window).containsAll(listOf("1 month: $9.99", "6 months: $4.99 / month", "12 months: $3.99 / month")))
        clickText("1 month: $9.99", window) // the store's flow ends unpaid here
        assertFalse(StoreService.isSubscribed())

        // An owned purchase whose stored receipt has expired is sent to the server again; its error receipt is shown.
        val orderId = "GPA.1234-5678?>~"
        // URL-safe Base64 without padding, the same string the request's encodedOrderID must hold.
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(orderId.toByteArray())
        val response = "purchase_validation/response/$encoded"
        set(response, mapOf("receipt" to mapOf("expiryTimeMillis" to "${System.currentTimeMillis() - 1000}")))
        BillingClient.addPurchaseForTests(Purchase("""{"orderId": "$orderId", "productId": "droplet_premium_monthly", "purchaseToken": "token-1"}""", "sig"))
        StoreService.queryPurchases() // as the activity does on resume
        idle()
        assertFalse(StoreService.isSubscribed())
        // Exactly one validation request is stored, under a key the test does not know, so it is
        // read from the map's values.
        val request = (get("purchase_validation/request") as Map<*, *>).values.single()
        assertEquals(mapOf("packageName" to "com.evmeren.Droplet", "sku" to "droplet_premium_monthly", "token" to "token-1",
            "encodedOrderID" to encoded, "userID" to uid), request)
        set(response, mapOf("receipt" to mapOf("error" to "invalid")))
        assertTrue(shownText(window).toString(), shownText(window).contains("Error Verifying Purchase"))
        assertFalse(StoreService.isSubscribed())

        // A stored receipt that runs into the future makes the user a subscriber and closes the dialog. The news goes out as
        // a subscription update, not a settings one.
        val heard = mutableListOf<String>()
        // Each receiver appends its name to heard whenever its broadcast arrives.
        fun listen(action: String, name: String) = LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { heard += name } }, IntentFilter(action))
        listen(DropletConstants.subscriptionStatusUpdatedBroadcast, "subscription")
        listen(DropletConstants.userSettingsUpdatedBroadcast, "settings")
        // One day, 86_400_000 ms, past now.
        val expiry = System.currentTimeMillis() + 86_400_000
        set(response, mapOf("receipt" to mapOf("expiryTimeMillis" to "$expiry")))
        StoreService.queryPurchases()
        idle()
        // Only the subscription broadcast arrived, and only once; a settings broadcast would have
        // added "settings".
        assertEquals(listOf("subscription"), heard)
        assertTrue(StoreService.isSubscribed())
        // A subscriber gets no ad request.
        assertNull(AdsConfig.buildAdRequest())
        assertFalse(dialog.isAdded)
    }
}
