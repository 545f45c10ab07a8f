package com.alvovia.dropletsdk

import android.app.Application
import android.content.Context

/**
 * Base Droplet app class. Subclass it instead of the typical "Application" class
 */
open class DropletBaseApp: Application() {

    /**
     * Provides access to the app context in singletons and other objects
     */
    companion object AppContextProvider{
        private var instance: DropletBaseApp? = null

        /**
         * Returns the app context
         */
        @get:JvmName("appContextProperty")
        val appContext: Context get() = getAppContext()

        fun getAppContext() : Context {
            return instance!!.applicationContext
        }
    }

    /**
     * Stores this instance for app context access.
     */
    init {
        instance = this
    }

    /**
     * Accesses the app context once the app is created.
     */
    override fun onCreate() {
        super.onCreate()
        getAppContext()
    }
}
