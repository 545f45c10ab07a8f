package com.alvovia.dropletsdk

/**
 * Droplet broadcast messages
 */
object DropletConstants {
    // Broadcast messages
    /**
     * Current user data has been updated
     */
    val currentUserUpdatedBroadcast : String = "com.evmeren.DropletSDK.broadcast.currentUserUpdated"
    /**
     * Current user subscription status has been updated
     */
    val subscriptionStatusUpdatedBroadcast : String = "com.evmeren.DropletSDK.broadcast.subscriptionStatusUpdated"
    /**
     * Current user has logged in
     */
    val userDidLoginBroadcast : String = "com.evmeren.DropletSDK.broadcast.userDidLogin"
    /**
     * Current user has logged out
     */
    val userDidLogoutBroadcast : String = "com.evmeren.DropletSDK.broadcast.userDidLogout"
    /**
     * Current user profile image has been updated
     */
    val userProfileImageUpdatedBroadcast : String = "com.evmeren.DropletSDK.broadcast.userProfileImageUpdated"
    /**
     * Current user settings data has been updated
     */
    val userSettingsUpdatedBroadcast : String = "com.evmeren.DropletSDK.broadcast.userSettingsUpdated"
}
