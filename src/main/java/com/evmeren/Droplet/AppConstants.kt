package com.evmeren.Droplet

/**
 * The app's constants. Its premium flags are the one PremiumFlags object.
 */
object AppConstants {
    @JvmField val premiumFlags = com.evmeren.Droplet.PremiumFlags
    @JvmField val PremiumFlags = com.evmeren.Droplet.PremiumFlags
}

/**
 * Premium features and the limits handed to the SDK's Configuration: 1500 likes a day for a
 * basic user and no limit (-1) for a subscriber, 1 super like a day basic and 5 premium, and
 * explorer locations for subscribers only.
 */
object PremiumFlags {
    private const val DAY_IN_MILLIS: Long = 1000 * 60 * 60 * 24

    val expressMode = true
    val activeConfigLikes = 1500
    val activeErrorLikes = -1
    val activeLikesLimitMax = DAY_IN_MILLIS
    val activeConfigSuperLikes = 1
    val activeErrorSuperLikes = 5
    val activeSuperLikesLimitMax = DAY_IN_MILLIS

    fun isEnabled() = true

    fun paywallEnabled() = true

    /** Swipes between two interstitial ads. */
    fun interstitialFrequency() = 3

    fun minimumAge() = 18
}
