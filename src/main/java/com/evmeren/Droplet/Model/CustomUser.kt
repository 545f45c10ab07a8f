/*
 * Adds to User a privacy-acceptance date mirrored in Firebase at users/<uid>/privacyAccepted as
 * whole seconds: customUpdateWithObject reads it in, and assigning the property writes changes
 * back.
 */
package com.evmeren.Droplet.Model

import com.alvovia.dropletsdk.Model.User
import com.google.firebase.database.FirebaseDatabase

import java.util.Date

class CustomUser (uid: String): User(uid) {

    var privacyAcceptedDate : Date? = null
        set (value) {
            if (field != value && isCurrentUser() && !isUpdating) {
                // Milliseconds are truncated to seconds, e.g. 1500999 becomes 1500, and null
                // clears the stored value.
                val time = if (value != null) value.time / 1000 else null

                FirebaseDatabase.getInstance()
                                .getReference("users/$uid/privacyAccepted")
                                .setValue(time)
            }

            field = value
        }

    override fun customUpdateWithObject(summary: Map<*, *>) {
        if (summary["privacyAccepted"] is Long)
            // A missing or non-Long value leaves the current date unchanged.
            privacyAcceptedDate = Date(summary["privacyAccepted"] as Long * 1000)
    }

    fun privacyAccepted(): Boolean {
        return privacyAcceptedDate != null
    }

}
