/*
 * Tracks whether the Firebase Realtime Database client is connected by watching the
 * .info/connected path, and tells registered listeners each time the flag is assigned. The watcher
 * is attached once, from init, when the object is first touched. After that every snapshot sets
 * connected, which fires connectionStatusChanged on each listener. When a snapshot reports a
 * connection while LicenceActivator.isActivated() is false, the database client is put offline.
 */
package com.alvovia.dropletsdk.Services

import com.alvovia.dropletsdk.LicenceActivator
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

object ConnectionService {
    private var listeners: MutableList<ConnectionServiceListener> = mutableListOf()

    /**
     * Starts as true until the first snapshot arrives; the setter notifies listeners on every
     * assignment, even when the value does not change.
     */
    var connected: Boolean = true
        set(value) {
            field = value
            listeners.forEach { it.connectionStatusChanged() }
        }

    private var connectionListener: ValueEventListener? = null

    init {
        setupConnectionListener()
    }

    fun addListener(listener: ConnectionServiceListener) {
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: ConnectionServiceListener) {
        var index = listeners.indexOf(listener)
        if (index != -1) {
            listeners.removeAt(index)
        }
    }

    internal fun setupConnectionListener() {
        // Guards against attaching a second watcher, which would make each snapshot notify
        // listeners twice.
        if (connectionListener != null) {
            // Already set up
            return
        }
        val connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected")

        connectionListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A null snapshot value counts as disconnected.
                connected = snapshot.getValue(Boolean::class.java) ?: false
                if (connected && !LicenceActivator.isActivated()) {
                    FirebaseDatabase.getInstance().goOffline()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }

        connectedRef.addValueEventListener(connectionListener!!)
    }
}
