package com.alvovia.dropletsdk.Services

/**
 * Told when product details arrive and how a purchase's validation goes.
 */
interface StoreServiceListener {
    fun productDetailsUpdated()
    fun validatingPurchase()
    fun purchaseValidated()
    fun errorValidatingPurchase()
}
