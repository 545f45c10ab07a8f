package com.alvovia.dropletsdk.Services

/**
 * Told how loading the users to swipe through goes.
 */
interface UserServiceListener {
    fun finishedLoadingUsers()
    fun outOfUsers()
    fun usersDidReset()
}
