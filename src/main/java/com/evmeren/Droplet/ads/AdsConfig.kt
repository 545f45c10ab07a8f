package com.evmeren.Droplet.ads

import com.alvovia.dropletsdk.Services.StoreService
import com.evmeren.Droplet.MainApplication
import com.evmeren.Droplet.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * Builds ad requests and keeps an interstitial ad loading. A subscriber sees no ads.
 */
object AdsConfig {

    private var interstitial: InterstitialAd? = null

    /**
     * A request for a banner or interstitial, or null when ads are off.
     */
    fun buildAdRequest(): AdRequest? {
        return if (StoreService.isSubscribed()) null else AdRequest.Builder().build()
    }

    /**
     * The loaded interstitial, handed out once, or null while none is loaded; another one starts
     * loading in its place.
     */
    fun interstitialAd(): InterstitialAd? {
        val request = buildAdRequest() ?: return null
        val ad = interstitial ?: InterstitialAd(MainApplication.getAppContext()).also {
            it.adUnitId = MainApplication.getAppContext().getString(R.string.ADMOB_INTERSTITIAL_ID)
            interstitial = it
        }
        if (ad.isLoaded) {
            interstitial = null
            return ad
        }
        ad.loadAd(request)
        return null
    }
}
