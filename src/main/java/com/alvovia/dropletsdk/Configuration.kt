package com.alvovia.dropletsdk

import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.StoreService
import kotlin.reflect.KClass

/**
 * Configuration manager for the Droplet SDK
 */
object Configuration {
    /**
     * Droplet SDK Licence Key
     */
    internal var licenceKey: String? = null

    /**
     * User object type used by the SDK.
     */
    var userType: KClass<out User> = User::class

    /**
     * Internal property for handling basic like limit
     */
    private var likeLimitBasic = 1500
    /**
     * Internal property for handling premium like limit
     */
    private var likeLimitPremium = -1
    /**
     * Time that the like limit will reset. Set to one day.
     */
    internal var likeLimitWaitTime: Long = 1000 * 60 * 60 * 24
    /**
     * Internal property for handling super like limit
     */
    private var superLikeLimitBasic = 1
    /**
     * Internal property for handling premium super like limit
     */
    private var superLikeLimitPremium = 5
    /**
     * Time that the superLike limit will reset. Set to one day
     */
    internal var superLikeLimitWaitTime: Long = 1000 * 60 * 60 * 24

    /**
     * Should the swipe feature be Premium only?
     */
    internal var explorerPremiumOnly = true

    /**
     * Sets the licence key and starts the licence validation process.
     */
    fun configureLicenceKey(key : String) {
        licenceKey = key
        LicenceActivator.validateLicence()
    }

    /**
     * Defines the like limits per user type
     * @param basicLimit: sets the limit in likes per basic user. Set to a default of 1500
     * @param premiumLimit: same as basic, but for premium users
     * @param waitTime: wait time in milliseconds from like count before reset.
     */
    fun configureLikeLimit(basicLimit: Int, premiumLimit: Int, waitTime: Long) {
        likeLimitBasic = basicLimit
        likeLimitPremium = premiumLimit
        likeLimitWaitTime = waitTime
    }

    /**
     * Defines the super like limits per user counts
     * @param basicLimit: sets the limit in super likes per basic user
     * @param premiumLimit: same as basic, but for premium users
     * @param waitTime: wait time on limit
     */
    fun configureSuperLikeLimit(basicLimit: Int, premiumLimit: Int, waitTime: Long) {
        superLikeLimitBasic = basicLimit
        superLikeLimitPremium = premiumLimit
        superLikeLimitWaitTime = waitTime
    }

    /**
     * Internal method for determining the correct limit.
     */
    internal fun likeLimit(): Int {
        return if (StoreService.isSubscribed()) likeLimitPremium else likeLimitBasic
    }

    /**
     * Internal method for determining the correct SuperLike limit
     */
    internal fun superLikeLimit(): Int {
        return if (StoreService.isSubscribed()) superLikeLimitPremium else superLikeLimitBasic
    }

    /**
     * Set whether Explorer is a premium option (true) or free (false)
     */
    fun configureExplorer(premiumOnly: Boolean) {
        explorerPremiumOnly = premiumOnly
    }
}
