package com.alvovia.dropletsdk.Services

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Base64
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.DropletConstants
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Date

/**
 * Singleton that ties the billing client to purchase validation through the Firebase realtime
 * database. Billing results arrive in onPurchasesUpdated and onSkuDetailsResponse because this
 * object is registered as both listeners. Each purchase is validated, and a valid one is recorded
 * in purchases and in subscriptionExpiration.
 */
object StoreService : PurchasesUpdatedListener, SkuDetailsResponseListener {
    /**
     * Set to true only when billing setup reports OK and set back to false on disconnect, both
     * inside executeStoreServiceRequest. While it is false, every request starts a new connection
     * first.
     */
    var mBillingServiceConnected: Boolean = false
    /**
     * Built in init with this object as the purchases listener, so every purchase result from the
     * client is delivered to onPurchasesUpdated.
     */
    lateinit var mBillingClient : BillingClient
    var listener : StoreServiceListener? = null
    /**
     * Stays null until the first onSkuDetailsResponse. Each response replaces it wholesale, and it
     * can become null again.
     */
    var productDetailsList: List<SkuDetails>?  = null
    /**
     * The setter writes the value to default shared preferences under "tmp_subs_date" before
     * storing it, so the expiration survives a restart. Date(0) is never after the current time,
     * so it reads as not subscribed.
     */
    var subscriptionExpiration: Date = Date(0)
        set(value) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(DropletBaseApp.appContext)
            val editor = prefs.edit()
            editor.putLong("tmp_subs_date", value.time)
            editor.apply()
            field = value
        }

    /**
     * These must be set through setProductIDs before queryProductSKUDetails or any is*Subscribed
     * check runs. Reading a lateinit property before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var monthlySku : String
    lateinit var biannuallySku : String
    lateinit var annuallySku : String

    /**
     * Only onPurchaseValidated adds to this list, so it holds purchases that passed validation.
     * The is*Subscribed checks scan it.
     */
    private val purchases = mutableListOf<Purchase>()

    init {
        ConnectionService.connected
        mBillingClient = BillingClient.newBuilder(DropletBaseApp.appContext).setListener(this).build()
        val prefs = PreferenceManager.getDefaultSharedPreferences(DropletBaseApp.appContext)
        // Goes through the setter, so the restored value is written back unchanged. A missing key
        // gives 0, which means not subscribed.
        subscriptionExpiration = Date(prefs.getLong("tmp_subs_date", 0))
    }

    fun setProductIDs(monthly : String, biannually : String, annually : String) {
        monthlySku = monthly
        biannuallySku = biannually
        annuallySku = annually
    }

    /**
     * The query is sent only after a connection is available. Because this object is passed as the
     * listener, the results arrive asynchronously in onSkuDetailsResponse.
     */
    fun queryProductSKUDetails() {
        executeStoreServiceRequest {
            val skuList = ArrayList<String>()
            skuList.add(monthlySku)
            skuList.add(biannuallySku)
            skuList.add(annuallySku)
            
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
            mBillingClient.querySkuDetailsAsync(params.build(), this)
        }
    }

    /**
     * Queries the client's cached subscription purchases. An OK result is routed through
     * onPurchasesUpdated, so existing purchases are validated exactly like new ones.
     */
    fun queryPurchases() {
        executeStoreServiceRequest {
            val result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (result.responseCode == BillingClient.BillingResponse.OK) {
                onPurchasesUpdated(BillingClient.BillingResponse.OK, result.purchasesList)
            }
            else {
                Log.e("DropletDebug", "Got an error response trying to query subscription purchases")
            }
        }
    }

    fun initiatePurchaseFlow(activity: Activity?, sku: String, currentSku : String?) {
        executeStoreServiceRequest {
            val builder = BillingFlowParams.newBuilder()
            builder.setSku(sku).setType(BillingClient.SkuType.SUBS)
            // Passing the current SKU as the old SKU makes the flow replace an existing
            // subscription instead of adding a second one. The outcome arrives in
            // onPurchasesUpdated.
            if (currentSku != null) {
                builder.setOldSku(currentSku)
            }
            mBillingClient.launchBillingFlow(activity, builder.build())
        }
    }

    /**
     * Records the purchase, then notifies local broadcast receivers and the listener. Receivers
     * see the list already updated.
     */
    fun onPurchaseValidated(purchase: Purchase) {
        purchases.add(purchase)
        LocalBroadcastManager.getInstance(DropletBaseApp.appContext).sendBroadcast(Intent(
                DropletConstants.subscriptionStatusUpdatedBroadcast))
        listener?.purchaseValidated()
    }

    /**
     * Does nothing without a signed-in user. It first reads a stored response once at
     * purchase_validation/response/<encoded order id> and reuses it if it holds an unexpired
     * receipt. Otherwise it clears the node and requests a fresh validation.
     */
    fun validatePurchase(purchase : Purchase) {
        Log.d("DropletDebug", "Validating purchase")
        AuthService.currentUser ?: return
        Log.d("DropletDebug", "Have user, Validating purchase")
        // Unwrapped, unpadded URL-safe Base64 keeps '/' and '+' out of the key, so the order id
        // forms a single database path segment.
        val purchaseResponseID = Base64.encodeToString(purchase.orderId.toByteArray(), Base64.NO_WRAP + Base64.NO_PADDING +Base64.URL_SAFE)
        Log.d("DropletDebug", "Encoded Order ID: " + purchaseResponseID)
        val validationResponseRef = FirebaseDatabase.getInstance().getReference("purchase_validation/response/" + purchaseResponseID)
        validationResponseRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    Log.d("DropletDebug", "Validation response already exists")
                    // getValue(false) yields plain maps. If a cast fails it gives null, and
                    // control falls through to the revalidation below.
                    val validationResponse = dataSnapshot.getValue(false) as? Map<String, Any>
                    if (validationResponse != null) {
                        Log.d("DropletDebug", "Have response object as map")
                        val validationReceipt = validationResponse["receipt"] as? Map<String, Any>
                        if (validationReceipt != null) {
                            Log.d("DropletDebug", "Have receipt object as map")
                            // An error receipt is deleted here. Control then continues past the
                            // nested checks to the revalidation path, so an error leads to a fresh
                            // request.
                            if (validationReceipt.containsKey("error")) {
                                Log.d("DropletDebug", "Response is an error!")
                                dataSnapshot.ref.removeValue()
                            }
                            else {
                                // Holds epoch milliseconds as a string. toLong throws
                                // NumberFormatException on non-numeric text.
                                val expirationString = validationReceipt["expiryTimeMillis"] as? String
                                if (expirationString != null) {
                                    val expirationSeconds = expirationString.toLong()
                                    Log.d("DropletDebug", "Have expiry time as long!")
                                    // Persisted through the setter even when it lies in the past.
                                    // In that case the fallthrough below resets it to Date(0).
                                    subscriptionExpiration = Date(expirationSeconds)
                                    if (subscriptionExpiration.after(Date())) {
                                        Log.d("DropletDebug", "Expiry is after current time")
                                        onPurchaseValidated(purchase)
                                        return
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached when the response is missing, not a map, an error, lacks an expiry, or
                // is expired.
                Log.d("DropletDebug", "Validation response does not exist or expired, revalidating")
                subscriptionExpiration = Date(0)
                // Revalidation starts only after the delete completes, so the listener attached in
                // purchaseNeedsRevalidating does not pick up the old response. onComplete runs
                // whether or not databaseError is set.
                validationResponseRef.removeValue(object : DatabaseReference.CompletionListener {
                    override fun onComplete(databaseError: DatabaseError?, databaseReference: DatabaseReference) {
                        purchaseNeedsRevalidating(validationResponseRef, purchase)
                    }
                })
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("DropletDebug", "Cancelled purchase validation response listener")
            }
        })
    }

    /**
     * Writes a validation request, then listens continuously on responseRef until a response
     * appears there. The response is then handled the same way as in validatePurchase.
     */
    fun purchaseNeedsRevalidating(responseRef: DatabaseReference, purchase : Purchase) {
        Log.d("DropletDebug", "Revalidating purchase")
        val user = AuthService.currentUser ?: return
        val purchaseResponseID = Base64.encodeToString(purchase.orderId.toByteArray(), Base64.NO_WRAP + Base64.NO_PADDING +Base64.URL_SAFE)
        val revalReq = mapOf(
                "packageName" to DropletBaseApp.appContext.packageName,
                "sku" to purchase.sku,
                "token" to purchase.purchaseToken,
                "encodedOrderID" to purchaseResponseID,
                "userID" to user.uid
        )

        Log.d("DropletDebug", "Have user, revalidating. Encoded Order ID: " + purchaseResponseID)
        // push() creates a unique child key, so requests for different purchases never overwrite
        // each other.
        FirebaseDatabase.getInstance().getReference("purchase_validation/request").push().setValue(revalReq)
        // The listener first fires with the current value. A non-existent snapshot is ignored, and
        // the listener keeps waiting for a later change.
        responseRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    Log.d("DropletDebug", "Got validation response")
                    val validationResponse = dataSnapshot.getValue(false) as? Map<String, Any>
                    if (validationResponse != null) {
                        Log.d("DropletDebug", "Have validation object as map")
                        val validationReceipt = validationResponse["receipt"] as? Map<String, Any>
                        if (validationReceipt != null) {
                            Log.d("DropletDebug", "Have validation receipt as map")
                            if (validationReceipt.containsKey("error")) {
                                Log.d("DropletDebug", "Validation produced an error!")
                                // Deleting the node fires this listener again with a non-existent
                                // snapshot, which is ignored. The code below then reports the
                                // error.
                                dataSnapshot.ref.removeValue()
                            }
                            else {
                                val expirationString = validationReceipt["expiryTimeMillis"] as? String
                                if (expirationString != null) {
                                    val expirationSeconds = expirationString.toLong()
                                    Log.d("DropletDebug", "Have validation expiry time in millis")
                                    subscriptionExpiration = Date(expirationSeconds)
                                    if (subscriptionExpiration.after(Date())) {
                                        onPurchaseValidated(purchase)
                                        return
                                    }
                                }
                            }
                        }
                    }
                    // Reached for a malformed, error or expired response. It notifies the
                    // listener, marks the user unsubscribed and detaches itself so later changes
                    // are not handled.
                    listener?.errorValidatingPurchase()
                    subscriptionExpiration = Date(0)
                    dataSnapshot.ref.removeEventListener(this)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                responseRef.removeEventListener(this)
            }
        })
    }

    /**
     * True only while the stored expiration lies in the future. For example, the default Date(0)
     * gives false.
     */
    fun isSubscribed(): Boolean {
        Log.d("DropletDebug", "Subs Expiration Time: " + subscriptionExpiration.time)
        return subscriptionExpiration.after(Date())
    }

    /**
     * Checks whether any validated purchase carries this SKU. It ignores subscriptionExpiration.
     */
    fun isMonthlySubscribed() : Boolean {
        for (purchase in purchases) {
            if (purchase.sku == monthlySku) {
                return true
            }
        }
        return false
    }

    fun isBiannuallySubscribed() : Boolean {
        for (purchase in purchases) {
            if (purchase.sku == biannuallySku) {
                return true
            }
        }
        return false
    }

    fun isAnnuallySubscribed() : Boolean {
        for (purchase in purchases) {
            if (purchase.sku == annuallySku) {
                return true
            }
        }
        return false
    }

    /**
     * Runs the request at once when connected. Otherwise it starts a connection and runs the
     * request only if setup returns OK. A failed setup drops the request without any callback.
     */
    fun executeStoreServiceRequest(request : () -> Unit) {
        if (mBillingServiceConnected) {
            request()
        }
        else {
            mBillingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponse: Int) {
                    if (billingResponse == BillingClient.BillingResponse.OK) {
                        // The billing client is ready. You can query purchases here.
                        mBillingServiceConnected = true
                        request()
                    }
                }
                override fun onBillingServiceDisconnected() {
                    // Resetting the flag makes the next request reconnect before it runs.
                    mBillingServiceConnected = false
                }
            })
        }
    }

    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) {
        // The responseCode is not checked, and the list is stored as delivered.
        productDetailsList = skuDetailsList
        listener?.productDetailsUpdated()
    }

    /**
     * Called by the billing client for new purchases and by queryPurchases for cached ones. A
     * non-OK code or a null list is ignored. For each purchase, the listener is told validation is
     * starting before validatePurchase runs.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        Log.d("DropeltDebug", "Purchases updated!")
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (purchase in purchases) {
                Log.d("DropletDebug", "Handling purchase")
                listener?.validatingPurchase()
                validatePurchase(purchase)
            }
        }
    }
}
