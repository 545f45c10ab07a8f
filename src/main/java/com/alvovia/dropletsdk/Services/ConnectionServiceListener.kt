package com.alvovia.dropletsdk.Services

/**
 * Told when the database connection goes online or offline.
 */
interface ConnectionServiceListener {
    fun connectionStatusChanged()
}
