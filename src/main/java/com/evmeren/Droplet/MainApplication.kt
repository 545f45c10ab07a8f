/*
 * Application class that keeps a static reference to itself. At startup it configures the Facebook
 * SDK and, for the Droplet SDK, the licence, explorer mode, like and super-like limits, user model
 * and subscription product IDs.
 */
package com.evmeren.Droplet

import android.content.Context
import android.support.multidex.MultiDex
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Services.StoreService
import com.evmeren.Droplet.Model.CustomUser
import com.facebook.FacebookSdk

class MainApplication : DropletBaseApp() {
    companion object {
        private var instance: MainApplication? = null

        /**
         * Throws if called before the Application object is constructed, since instance is set in
         * init.
         */
        fun getAppContext(): Context = instance!!.applicationContext
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // The build merges no library manifest, so facebook-core's init provider is absent.
        FacebookSdk.sdkInitialize(this)
        Configuration.configureLicenceKey(getString(R.string.DROPLET_LICENSE_KEY))
        Configuration.configureExplorer(AppConstants.premiumFlags.expressMode)
        Configuration.configureLikeLimit(AppConstants.premiumFlags.activeConfigLikes,
                AppConstants.premiumFlags.activeErrorLikes,
                AppConstants.premiumFlags.activeLikesLimitMax)
        Configuration.configureSuperLikeLimit(AppConstants.premiumFlags.activeConfigSuperLikes,
                AppConstants.premiumFlags.activeErrorSuperLikes,
                AppConstants.premiumFlags.activeSuperLikesLimitMax)
        Configuration.userType = CustomUser::class

        StoreService.setProductIDs(getString(R.string.IAP_PRODUCT_ID_MONTHLY),
                getString(R.string.IAP_PRODUCT_ID_BIANNUALLY),
                getString(R.string.IAP_PRODUCT_ID_ANNUALLY))
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // before any SDK setup.
        MultiDex.install(this)
    }
}
