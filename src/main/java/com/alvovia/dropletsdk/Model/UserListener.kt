package com.alvovia.dropletsdk.Model

/**
 * Told when a loaded user's data changes (set through User.listener).
 */
interface UserListener {
    fun userUpdated()
}
