/*
 * A full-screen dialog that offers three subscription plans: a pager that advances itself every
 * four seconds, plus monthly, six-month and yearly buttons whose prices come from StoreService
 * product details. onStart registers the fragment as StoreService.listener and onStop clears it,
 * so store callbacks reach it only while it is started. If no product details are loaded yet,
 * updateButtons hides the buttons and asks for them, and the productDetailsUpdated callback runs
 * it again. Each purchase button passes any other plan the user already holds as the SKU to
 * replace. The validation callbacks drive a progress HUD, a snackbar or dismissal.
 */
package com.evmeren.Droplet.Fragments.limit

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import com.android.billingclient.api.BillingClient
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.StoreServiceListener
import com.kaopiz.kprogresshud.KProgressHUD
import com.evmeren.Droplet.R
import com.evmeren.Droplet.UI.WrappingViewPager
import com.evmeren.Droplet.adapter.PremiumPagerAdapter
import com.evmeren.Droplet.Fragments.AnimatedDialogFragment
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.text.NumberFormat
import java.util.Currency
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class UpgradeDialogFragment: AnimatedDialogFragment(), StoreServiceListener {

    /**
     * Created in validatingPurchase and reset to null in purchaseValidated, so a later validation
     * can show a fresh HUD.
     */
    private var progressHud: KProgressHUD? = null

    // Advances the premium pager to the next page, wrapping around at the end
    private class SwipeTimerTask(private val view: View) : TimerTask() {
        /**
         * Runs on the Timer's background thread, so the pager change is posted to the UI thread;
         * the modulo wraps around, e.g. with 3 pages item 2 goes to (2 + 1) % 3 = 0.
         */
        override fun run() {
            doAsync {
                uiThread {
                    val currentItem = view.findViewById<WrappingViewPager>(R.id.premiumViewPager)?.currentItem
                    val pages = view.findViewById<WrappingViewPager>(R.id.premiumViewPager)?.adapter?.count
                    // Either value is null when the pager or its adapter is missing, and then the
                    // tick is skipped.
                    if(currentItem != null && pages != null) {
                        view.findViewById<WrappingViewPager>(R.id.premiumViewPager)?.setCurrentItem((currentItem + 1) % pages, true)
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreateView, and onDestroy cancels it, so onCreateView must have run before
     * onDestroy.
     */
    lateinit var swipeTimer: Timer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_upgrade_dialog, container, false)

        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val adapter = PremiumPagerAdapter(true, requireContext())
        view.findViewById<WrappingViewPager>(R.id.premiumViewPager).adapter = adapter

        swipeTimer = Timer()
        // The first swipe comes after 4000 ms and then one every 4000 ms at a fixed rate.
        swipeTimer.scheduleAtFixedRate(SwipeTimerTask(view), 4000, 4000)

        view.findViewById<Button>(R.id.closeButton).setOnClickListener{
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.monthlyButton).setOnClickListener {
            startMonthlyPurchase()
        }

        view.findViewById<Button>(R.id.biannuallyButton).setOnClickListener {
            startBiannuallyPurchase()
        }

        view.findViewById<Button>(R.id.annuallyButton).setOnClickListener{
            startAnnuallyPurchase()
        }

        // Prices are filled in now if product details are already loaded; otherwise this starts
        // the query.
        updateButtons(view)

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature has to be requested before content is added, which is why it is done
        // here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        StoreService.listener = this
    }

    override fun onStop() {
        StoreService.listener = null
        super.onStop()
    }

    override fun onDestroy() {
        // Stops the repeating swipes so no more tasks are posted for this view.
        swipeTimer.cancel()
        super.onDestroy()
    }

    /**
     * The view is nullable because productDetailsUpdated passes the fragment's current view, which
     * can be null, so every lookup is null-safe.
     */
    fun updateButtons(view: View?) {
        if(StoreService.productDetailsList == null) {
            view?.findViewById<Button>(R.id.monthlyButton)?.visibility = View.INVISIBLE
            view?.findViewById<Button>(R.id.biannuallyButton)?.visibility = View.INVISIBLE
            view?.findViewById<Button>(R.id.annuallyButton)?.visibility = View.INVISIBLE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            // Returns early; productDetailsUpdated calls this method again once the query delivers
            // results.
            StoreService.queryProductSKUDetails()
            return
        }

        view?.findViewById<Button>(R.id.monthlyButton)?.visibility = View.VISIBLE
        view?.findViewById<Button>(R.id.biannuallyButton)?.visibility = View.VISIBLE
        view?.findViewById<Button>(R.id.annuallyButton)?.visibility = View.VISIBLE
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        // Picks the first product with the ISO 8601 period of one month and uses its formatted
        // price string unchanged.
        val monthlyPrice = StoreService.productDetailsList?.firstOrNull { it.subscriptionPeriod == "P1M" }
        if(monthlyPrice != null) {
            view?.findViewById<Button>(R.id.monthlyButton)?.text = getString(R.string.UPGRADE_DIALOG_MONTHLY_BUTTON, monthlyPrice.price)
        }

        // Shown as the price per month
        val biannuallyPrice = StoreService.productDetailsList?.firstOrNull { it.subscriptionPeriod == "P6M" }
        if(biannuallyPrice != null) {
            // priceAmountMicros counts millionths of the currency unit, so dividing by 6e6 gives
            // the monthly share, e.g. 29,990,000 / 6e6 ≈ 4.998, which the formatter rounds to the
            // currency's digits.
            val biannuallyPriceNumber = biannuallyPrice.priceAmountMicros / 6e6f
            val currency = Currency.getInstance(biannuallyPrice.priceCurrencyCode)
            // Uses the default locale's number format but the product's own currency code, so the
            // symbol matches the store price.
            val format = NumberFormat.getCurrencyInstance()
            format.currency = currency
            view?.findViewById<Button>(R.id.biannuallyButton)?.text = getString(R.string.UPGRADE_DIALOG_BIANNUALLY_BUTTON, format.format(biannuallyPriceNumber))
        }

        // Shown as the price per month
        val annuallyPrice = StoreService.productDetailsList?.firstOrNull { it.subscriptionPeriod == "P1Y" }
        if(annuallyPrice != null) {
            // Same as the six-month case, divided over 12 months, e.g. 47,990,000 / 12e6 ≈ 3.999.
            val annuallyPriceNumber = annuallyPrice.priceAmountMicros / 12e6f
            val currency = Currency.getInstance(annuallyPrice.priceCurrencyCode)
            val format = NumberFormat.getCurrencyInstance()
            format.currency = currency
            view?.findViewById<Button>(R.id.annuallyButton)?.text = getString(R.string.UPGRADE_DIALOG_ANNUALLY_BUTTON, format.format(annuallyPriceNumber))
        }
    }

    override fun productDetailsUpdated() {
        Log.d("DropletDebug", "Product details were updated!")
        updateButtons(view)
    }

    override fun validatingPurchase() {
        if(progressHud == null) {
            // The HUD is created only when none exists, so repeated validation callbacks do not
            // stack spinners.
            progressHud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Verifying Purchase")
                    .show()
        }
    }

    override fun purchaseValidated() {
        if(progressHud?.isShowing == true) {
            progressHud?.dismiss()
        }
        progressHud = null
        // Closes the upgrade dialog once the purchase is confirmed.
        dismiss()
    }

    override fun errorValidatingPurchase() {
        val v = view
        if(v != null) {
            // The dialog stays open after an error, so the user can try again; nothing is shown if
            // the view is gone.
            Snackbar.make(v, "Error Verifying Purchase", Snackbar.LENGTH_LONG).show()
        }
    }

    fun isBillingSupported(): Boolean {
        // Every purchase method returns without any feedback unless the billing client reports OK
        // for subscription support.
        return StoreService.mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK
    }

    fun startMonthlyPurchase() {
        if(!isBillingSupported()) {
            return
        }

        // The SKU of another plan the user already holds is passed so that the flow replaces it;
        // it stays null for a first purchase, and if both other plans are held the six-month one
        // is chosen.
        var oldSKU: String? = null
        if(StoreService.isBiannuallySubscribed()) {
            oldSKU = StoreService.biannuallySku
        } else if(StoreService.isAnnuallySubscribed()) {
            oldSKU = StoreService.annuallySku
        }
        StoreService.initiatePurchaseFlow(activity, StoreService.monthlySku, oldSKU)
    }

    fun startBiannuallyPurchase() {
        if(!isBillingSupported()) {
            return
        }

        var oldSKU: String? = null
        // If both other plans are held, the monthly one is passed as the SKU to replace.
        if(StoreService.isMonthlySubscribed()) {
            oldSKU = StoreService.monthlySku
        } else if(StoreService.isAnnuallySubscribed()) {
            oldSKU = StoreService.annuallySku
        }

        StoreService.initiatePurchaseFlow(activity, StoreService.biannuallySku, oldSKU)
    }

    fun startAnnuallyPurchase() {
        if(!isBillingSupported()) {
            return
        }

        var oldSKU: String? = null
        // If both other plans are held, the monthly one is passed as the SKU to replace.
        if(StoreService.isMonthlySubscribed()) {
            oldSKU = StoreService.monthlySku
        } else if(StoreService.isBiannuallySubscribed()) {
            oldSKU = StoreService.biannuallySku
        }

        StoreService.initiatePurchaseFlow(activity, StoreService.annuallySku, oldSKU)
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Caches view lookups by id and returns null when there is no view; an id that is not found is
     * stored as null and therefore looked up again on the next call.
     */
    override fun findCachedView(viewId: Int) : View? {
        if(viewCache == null) {
            viewCache = HashMap()
        }

        var cached = viewCache?.get(viewId)
        if (cached == null) {
            val root = view ?: return null
            val found = root.findViewById<View>(viewId)
            cached = found
            viewCache?.put(viewId, found)
        }

        return cached
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the cache so views from the destroyed hierarchy are not returned once a new view
        // is created.
        clearViews()
    }

}
