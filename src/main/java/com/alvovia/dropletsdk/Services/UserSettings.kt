/*
 * Holds the user's app settings as one process-wide singleton. Local values persist to the
 * "UserSettings" SharedPreferences, while showMe and the two notification flags mirror a per-user
 * node in Firebase Realtime Database. initializeDefaultValues runs from init and on reset; it
 * clears hasInited so setters only assign, then sets it again. After that, each local setter
 * rewrites the whole preference set. The remote setters write to Firebase only once
 * loadRemoteSettings has finished and a user is signed in. loadRemoteSettings applies the server
 * values and sends userSettingsUpdatedBroadcast; resetUserSettings wipes preferences and the
 * loaded flag, then reloads defaults.
 */
package com.alvovia.dropletsdk.Services

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object UserSettings {
    /**
     * Stays false while initializeDefaultValues assigns fields. saveToPreferences and the remote
     * setters check it, so loading never writes half-loaded state back and never triggers geo-node
     * or Firebase calls.
     */
    var hasInited = false
    /**
     * Set only after a remote read completes and cleared by resetUserSettings; until then the
     * remote setters change just the local field.
     */
    var remoteSettingsLoaded: Boolean = false

    var maxDistance: Int = 25
        set(value) {
            field = value
            // Each assignment saves every key, not only this one. For example, setting maxDistance
            // to 50 rewrites all nine primitive entries plus the locations JSON, committed
            // asynchronously by apply.
            saveToPreferences()
        }
    var locations: List<LabelledLocation> = emptyList()
        set(value) {
            field = value
            saveToPreferences()
        }
    var activeLocation: Int = -1
        set(value) {
            field = value
            saveToPreferences()
        }
    var inAppSounds: Boolean = true
        set(value) {
            field = value
            saveToPreferences()
        }

    /**
     * This initializer is replaced in init, where a missing key yields false; the same holds for
     * the other five have* flags.
     */
    var haveTappedPass: Boolean = true
        set(value) {
            field = value
            saveToPreferences()
        }

    var haveSwipedPass: Boolean = true
        set(value) {
            field = value
            saveToPreferences()
        }

    var haveTappedLike: Boolean = true
        set(value) {
            field = value
            saveToPreferences()
        }

    var haveSwipedLike: Boolean = true
        set(value) {
            field = value
            saveToPreferences()
        }

    var haveTappedSuperLike: Boolean = true
        set(value) {
            field = value
            saveToPreferences()
        }

    var haveSwipedSuperLike: Boolean = true
        set(value) {
            field = value
            saveToPreferences()
        }

    // remote settings
    var showMe: Boolean = true
        set(value) {
            // Acts only on a real change after init: geo nodes are reset when hidden and refreshed
            // when shown. While hasInited is false only the field is set.
            if (!hasInited) { field = value; return }
            // Example: with remote settings loaded and showMe true, assigning false resets the geo
            // nodes, then writes false to user_settings/<uid>/showMe, and only then stores the
            // field. During the LocationService call the field still reads true.
            if (field != value) {
                if (!value) {
                    LocationService.resetUserGeoNodes()
                } else {
                    LocationService.updateUserGeoNodes()
                }

                val currentUser = AuthService.currentUser

                // remote settings are only loaded when a user is logged in
                if (remoteSettingsLoaded && currentUser != null) {
                    val ref = FirebaseDatabase.getInstance().getReference("user_settings/${currentUser.uid}/showMe")
                    ref.setValue(value)
                }
                field = value
            }
        }
    var matchNotifications: Boolean = true
        set(value) {
            // Before init completes only the field is set, with no remote write.
            if (!hasInited) { field = value; return }
            val currentUser = AuthService.currentUser

            // remote settings are only loaded when a user is logged in
            if (field != value && remoteSettingsLoaded && currentUser != null) {
                val ref = FirebaseDatabase.getInstance().getReference("user_settings/${currentUser.uid}/matchNotifications")
                ref.setValue(value)
            }

            field = value
        }

    var messageNotifications: Boolean = true
        set(value) {
            // Same rules as matchNotifications, under its own key.
            if (!hasInited) { field = value; return }
            val currentUser = AuthService.currentUser

            // remote settings are only loaded when a user is logged in
            if (field != value && remoteSettingsLoaded && currentUser != null) {
                val ref = FirebaseDatabase.getInstance().getReference("user_settings/${currentUser.uid}/messageNotifications")
                ref.setValue(value)
            }

            field = value
        }

    init {
        initializeDefaultValues()
    }

    fun initializeDefaultValues() {
        hasInited = false
        // saveToPreferences and resetUserSettings use the same name and mode, so all three address
        // one preference store.
        val preferences = DropletBaseApp.getAppContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

        maxDistance = preferences.getInt("maxDistance", 25)
        activeLocation = preferences.getInt("activeLocation", -1)

        inAppSounds = preferences.getBoolean("inAppSounds", true)
        haveTappedPass = preferences.getBoolean("haveTappedPass", false)
        haveSwipedPass = preferences.getBoolean("haveSwipedPass", false)
        haveTappedLike = preferences.getBoolean("haveTappedLike", false)
        haveSwipedLike = preferences.getBoolean("haveSwipedLike", false)
        haveTappedSuperLike = preferences.getBoolean("haveTappedSuperLike", false)
        haveSwipedSuperLike = preferences.getBoolean("haveSwipedSuperLike", false)

        try {
            val locationsStr = preferences.getString("locations", "")
            // If parsing throws, the catch below falls back to an empty list.
            this.locations = Gson().fromJson(locationsStr, object : TypeToken<List<LabelledLocation>>() {}.type)
        } catch (e: Exception) {
            locations = emptyList()
        }

        // With hasInited false these setters only assign, so no geo-node or Firebase calls run;
        // the stored values come later from loadRemoteSettings.
        showMe = true
        matchNotifications = true
        messageNotifications = true

        // Set last, so no save ran during loading; nothing is written back until the next setter
        // call.
        hasInited = true
    }

    private fun saveToPreferences() {
        if (!hasInited) return
        val preferences = DropletBaseApp.getAppContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()

        preferences.putInt("maxDistance", maxDistance)
        preferences.putInt("activeLocation", activeLocation)

        preferences.putBoolean("inAppSounds", inAppSounds)
        preferences.putBoolean("haveTappedPass", haveTappedPass)
        preferences.putBoolean("haveSwipedPass", haveSwipedPass)
        preferences.putBoolean("haveTappedLike", haveTappedLike)
        preferences.putBoolean("haveSwipedLike", haveSwipedLike)
        preferences.putBoolean("haveTappedSuperLike", haveTappedSuperLike)
        preferences.putBoolean("haveSwipedSuperLike", haveSwipedSuperLike)

        preferences.putString("locations", Gson().toJson(locations))

        preferences.apply()
    }

    // values missing from the remote map keep their current state
    private fun updateSettingsWith(remoteSettings: Map<*, *>) {
        // Non-Boolean or absent entries keep their value through as?. Because hasInited is true
        // here, a changed showMe triggers geo-node updates.
        showMe = remoteSettings["showMe"] as? Boolean ?: showMe
        matchNotifications = remoteSettings["matchNotifications"] as? Boolean ?: matchNotifications
        messageNotifications = remoteSettings["messageNotifications"] as? Boolean ?: messageNotifications
    }

    fun loadRemoteSettings() {
        // With no signed-in user nothing is read and remoteSettingsLoaded keeps its value.
        val currentUser = AuthService.currentUser ?: return

        val ref = FirebaseDatabase.getInstance().getReference("user_settings/${currentUser.uid}")

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // getValue(false) yields plain Java objects, a Map for a node with children, so an
                // absent or scalar node skips the update but still broadcasts.
                val remoteSettings = snapshot.getValue(false)

                if (remoteSettings is Map<*, *>) {
                    updateSettingsWith(remoteSettings)
                }

                // let listeners know that the user settings were updated
                LocalBroadcastManager.getInstance(DropletBaseApp.getAppContext()).sendBroadcast(
                    Intent(DropletConstants.userSettingsUpdatedBroadcast))

                // Set after updateSettingsWith, so the first load's assignments are not written
                // back to Firebase.
                remoteSettingsLoaded = true
            }
            // A cancelled read leaves settings and remoteSettingsLoaded unchanged and sends no
            // broadcast.
            override fun onCancelled(error: DatabaseError) {

            }
        })
    }

    fun resetUserSettings() {
        val preferences = DropletBaseApp.getAppContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
        preferences.clear()
        preferences.apply()

        // Cleared before reinitialising, so remote setters stay local until loadRemoteSettings
        // runs again. The reloaded defaults are not saved until some setter fires.
        remoteSettingsLoaded = false

        initializeDefaultValues()
    }
}
