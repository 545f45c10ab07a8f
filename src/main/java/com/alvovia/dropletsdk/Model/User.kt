/*
 * Models one user stored under the database node users/{uid}, with a local copy of its profile,
 * filters and like-limit state. Each setter writes its value to that node only when the value
 * changes, the object is the signed-in user, and isUpdating is false. updateWithObject sets
 * isUpdating while it applies a map read from the database, so loaded values are not written back.
 * loadUser and loadUserFilterParamsOnly read once, while addUserListener keeps a live listener in
 * valueListeners until removeListeners detaches it. The like counters and their lift dates use
 * limits and wait times read from Configuration.
 */
package com.alvovia.dropletsdk.Model

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * The uid forms every database path here and is also the SharedPreferences key in storeCachedUser.
 * The class is open so subclasses can override customUpdateWithObject, userObjectAsMap,
 * isSuitableFor and the two like-permission getters.
 */
open class User (val uid: String) {
    var name: String? = null
        set(value) {
            // The same pattern repeats in every setter below: the backing field is always
            // assigned, but the database write needs a changed value, the current user and no
            // update in progress. So objects for other users change only locally.
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/name").setValue(value)
                }
            }
            field = value
        }

    var birthdate: Date? = null
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    // Stored in seconds
                    val timestamp = value?.let { it.time / 1000 }
                    FirebaseDatabase.getInstance().getReference("users/${uid}/filters/birthdate")
                            .setValue(timestamp)
                }
            }
            field = value
        }

    // Always computed from the birthdate; a stored value is ignored
    var age: Int? = null
        get() {
            val birthday = birthdate ?: return null
            // Both calendars use the default time zone and locale, so the age can differ by a day
            // around a birthday in other zones.
            val calendarBirthday = Calendar.getInstance()
            calendarBirthday.time = birthday
            val calendarToday = Calendar.getInstance()
            var age = calendarToday.get(Calendar.YEAR) - calendarBirthday.get(Calendar.YEAR)
            // Subtracts one when this year's birthday (its month and day) is still ahead. For example,
            // with a year difference of 30, a birthday on 20 July and today 1 June, the result is 29.
            if (calendarToday.get(Calendar.MONTH) * 100 + calendarToday.get(Calendar.DAY_OF_MONTH) <
                    calendarBirthday.get(Calendar.MONTH) * 100 + calendarBirthday.get(Calendar.DAY_OF_MONTH)) {
                age--
            }
            return age
        }

    var gender: Long? = null
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/filters/gender").setValue(value)
                    // Gender and interest changes also refresh the user's geo nodes, which read the
                    // new value.
                    field = value
                    LocationService.updateUserGeoNodes()
                }
            }
            field = value
        }

    var interestedIn: Long? = null
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/filters/interestedIn").setValue(value)
                    field = value
                    LocationService.updateUserGeoNodes()
                }
            }
            field = value
        }

    /**
     * The defaults 18 and 60 are also the fallbacks updateWithObject uses when the filters lack a
     * Long minAge or maxAge.
     */
    var minAge: Long = 18
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/filters/minAge").setValue(value)
                }
            }
            field = value
        }

    var maxAge: Long = 60
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/filters/maxAge").setValue(value)
                }
            }
            field = value
        }

    var work: String? = null
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/work").setValue(value)
                }
            }
            field = value
        }
    var school: String? = null
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/school").setValue(value)
                }
            }
            field = value
        }
    var images: List<String> = emptyList()
        set(value) {
            // This check runs before the isUpdating test, so changes loaded from the database also
            // broadcast. For example, going from an empty list to ["a"] compares null with "a" and
            // sends the broadcast.
            if(field.firstOrNull() != value.firstOrNull() && isCurrentUser()) {
                LocalBroadcastManager.getInstance(DropletBaseApp.appContext).sendBroadcast(Intent(DropletConstants.userProfileImageUpdatedBroadcast))
            }
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/images").setValue(value)
                }
            }
            field = value
        }
    var about: String? = null
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/about").setValue(value)
                }
            }
            field = value
        }
    var location: GeoLocation? = null
        set(value) {
            // Coordinates are compared one by one, so a new GeoLocation with the same latitude and
            // longitude writes nothing. Setting null writes null to both lat and lon.
            if (field?.latitude != value?.latitude ||
                    field?.longitude != value?.longitude) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/lat").setValue(value?.latitude)
                    FirebaseDatabase.getInstance().getReference("users/${uid}/lon").setValue(value?.longitude)
                }
            }
            field = value
        }

    /**
     * This is private, so only incrementLikeCount and updateWithObject change it.
     */
    private var likeCount: Long = 0
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/like_count").setValue(value)
                }
            }
            field = value
        }
    /**
     * Date(0) means no limit is active, so isAllowedToLike is true until a lift time in the future
     * is set. It is stored as milliseconds, unlike birthdate, which is stored in seconds.
     */
    var likeLimitLifted: Date = Date(0)
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/like_limit_lifted").setValue(value.time)
                }
            }
            field = value
        }

    private var superLikeCount: Long = 0
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/superlike_count").setValue(value)
                }
            }
            field = value
        }
    var superLikeLimitLifted: Date = Date(0)
        set(value) {
            if (field != value) {
                if (isCurrentUser() && !isUpdating) {
                    FirebaseDatabase.getInstance().getReference("users/${uid}/superlike_limit_lifted").setValue(value.time)
                }
            }
            field = value
        }

    var isSuperlike: Boolean = false
    /**
     * Only loadUser sets this, even when the node has no data.
     */
    var initialLoadComplete: Boolean = false
    // While true, setters do not write back to the database
    var isUpdating: Boolean = false
    /**
     * Each listener that addUserListener registers is kept here against its reference so
     * removeListeners can detach it.
     */
    var valueListeners: HashMap<Query, ValueEventListener> = HashMap()
    /**
     * addUserListener calls this after each applied change.
     */
    var listener: UserListener? = null

    /**
     * This reads only the filters node, once. The snapshot is wrapped under a "filters" key
     * because updateWithObject looks for the filters there. onComplete also runs on cancellation,
     * so callers are not told about failure.
     */
    internal fun loadUserFilterParamsOnly(onComplete: (() -> Unit)?) {
        val userRef = FirebaseDatabase.getInstance().getReference("users/${uid}/filters")
        userRef.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                onComplete?.invoke()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                val summary = snapshot.getValue(false)
                if (summary is Map<*, *>) {
                    updateWithObject(hashMapOf("filters" to summary))
                }
                onComplete?.invoke()
            }
        })
    }

    /**
     * This is a single read of the whole user node. onComplete runs whether the read succeeds, is
     * cancelled or finds no map.
     */
    fun loadUser(onComplete: (() -> Unit)?) {
        val userRef = FirebaseDatabase.getInstance().getReference("users/${uid}")
        userRef.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                onComplete?.invoke()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                initialLoadComplete = true
                val summary = snapshot.getValue(false)
                if (summary is Map<*, *>) {
                    updateWithObject(summary)
                }
                onComplete?.invoke()
            }
        })
    }

    /**
     * initialLoadDone is local to each call, so every listener added here fires its own
     * onInitialLoad exactly once, on its first event, even if that event has no data.
     */
    fun addUserListener(onInitialLoad: (() -> Unit)?, onUpdate: (() -> Unit)?) {
        var initialLoadDone = false
        val userDbRef = FirebaseDatabase.getInstance().getReference("users/${uid}")
        val listener = userDbRef.addValueEventListener(object: ValueEventListener {
            override fun onCancelled(error: DatabaseError) {

            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // Logout user if their userData is deleted after they previously had
                // data loaded.
                if (!snapshot.exists() && initialLoadDone && isCurrentUser()) {
                    AuthService.logout(null)
                    return
                }
                val summary = snapshot.getValue(false)
                if (summary is Map<*, *>) {
                    updateWithObject(summary)
                }
                if (!initialLoadDone) {
                    onInitialLoad?.invoke()
                    initialLoadDone = true
                }
                onUpdate?.invoke()
                // The qualifier is needed because the local val named listener shadows the
                // property.
                this@User.listener?.userUpdated()
            }
        })
        valueListeners[userDbRef] = listener
    }

    /**
     * While isUpdating is true, every setter call below skips its database write, and
     * customUpdateWithObject runs inside the same window.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun updateWithObject(summary: Map<*, *>) {
        isUpdating = true
        val filters = summary["filters"]

        if (filters is Map<*, *>) {
            if (filters["birthdate"] is Long) {
                // The stored value is in seconds. For example, 1,000 becomes Date(1,000,000). When
                // birthdate is missing or not a Long, the previous value is kept.
                birthdate = Date(1000 * (filters["birthdate"] as Long))
            }
            // These casts give null for missing or non-Long values, so absent keys clear gender
            // and interestedIn.
            gender = filters["gender"] as? Long
            interestedIn = filters["interestedIn"] as? Long
            minAge = filters["minAge"] as? Long ?: 18
            maxAge = filters["maxAge"] as? Long ?: 60
        }
        name = summary["name"] as? String
        work = summary["work"] as? String
        school = summary["school"] as? String
        // The cast is unchecked. A missing or non-list value becomes an empty list.
        images = summary["images"] as? List<String> ?: listOf()
        about = summary["about"] as? String
        // location changes only when both coordinates come back as Double; otherwise it keeps its
        // previous value.
        if (summary["lat"] is Double && summary["lon"] is Double) {
            val latitude = summary["lat"] as Double
            val longitude = summary["lon"] as Double
            location = GeoLocation(latitude, longitude)
        }
        // Values that are missing or not Long reset both counters to 0. The lift dates, though,
        // keep their previous values.
        likeCount = summary["like_count"] as? Long ?: 0
        if (summary["like_limit_lifted"] is Long) {
            likeLimitLifted = Date(summary["like_limit_lifted"] as Long)
        }
        superLikeCount = summary["superlike_count"] as? Long ?: 0
        if (summary["superlike_limit_lifted"] is Long) {
            superLikeLimitLifted = Date(summary["superlike_limit_lifted"] as Long)
        }
        customUpdateWithObject(summary)
        isUpdating = false
    }

    // For overriding in subclass
    open fun customUpdateWithObject(summary: Map<*, *>) {

    }

    /**
     * Only part of the state is serialized: the filters map is always added even when empty, and
     * images is always added. minAge, maxAge, location and the like fields are left out, and
     * birthdate stays a Date rather than seconds. Each property is copied into a local val so its
     * null check smart-casts.
     */
    open fun userObjectAsMap(): HashMap<String, Any> {
        val wrapper = HashMap<String, Any>()

        val name = name
        if (name != null) {
            wrapper["name"] = name
        }
        val filters = HashMap<String, Any>()
        val birthdate = birthdate
        if (birthdate != null) {
            filters["birthdate"] = birthdate
        }
        val gender = gender
        if (gender != null) {
            filters["gender"] = gender
        }
        val interestedIn = interestedIn
        if (interestedIn != null) {
            filters["interestedIn"] = interestedIn
        }
        wrapper["filters"] = filters

        val work = work
        if (work != null) {
            wrapper["work"] = work
        }
        val school = school
        if (school != null) {
            wrapper["school"] = school
        }
        wrapper["images"] = images
        val about = about
        if (about != null) {
            wrapper["about"] = about
        }

        return wrapper
    }

    internal fun storeCachedUser() {
        // Gson turns the map into JSON, which is saved in the shared preferences under the uid.
        val serializedUser = Gson().toJson(userObjectAsMap())
        val shared = DropletBaseApp.appContext.getSharedPreferences("DropletSharedPreferences", Context.MODE_PRIVATE)
        shared?.edit()?.putString(uid, serializedUser)?.apply()
    }

    internal fun updateLastSignin() {
        // ServerValue.TIMESTAMP is filled in by the database server, not by the device clock.
        FirebaseDatabase.getInstance().getReference("users/${uid}/last_sign_in").setValue(ServerValue.TIMESTAMP)
    }

    open val isAllowedToLike: Boolean
        get() {
            // This is allowed once the lift time has passed. A time equal to now is not yet before
            // it, so the result is false.
            return likeLimitLifted.before(Date())
        }

    open val isAllowedToSuperLike: Boolean
        get() {
            return superLikeLimitLifted.before(Date())
        }

    fun userSetupComplete(): Boolean {
        // Setup counts as complete only with a non-empty name and non-null birthdate, gender and
        // interestedIn.
        val name = name ?: return false
        return (name.isNotEmpty()
                && birthdate != null
                && gender != null
                && interestedIn != null)
    }

    fun isCurrentUser(): Boolean {
        return uid == AuthService.currentUser?.uid
    }

    /**
     * With a limit of 3, calls take likeCount from 0 to 1 to 2. The third call sees 2 >= 2, so it
     * resets the count to 0 and sets the lift time to now plus the wait time. A negative limit
     * turns counting off.
     */
    fun incrementLikeCount() {
        if (!isCurrentUser()) return
        if (Configuration.likeLimit() < 0) return
        if (likeCount >= Configuration.likeLimit() - 1) {
            likeCount = 0
            likeLimitLifted = Date(Date().time + Configuration.likeLimitWaitTime)
        } else {
            likeCount++
        }
    }

    /**
     * This uses the same counting and reset rule as incrementLikeCount, with the super-like limit
     * and wait time.
     */
    fun incrementSuperLikeCount() {
        if (!isCurrentUser()) return
        if (Configuration.superLikeLimit() < 0) return
        if (superLikeCount >= Configuration.superLikeLimit() - 1) {
            superLikeCount = 0
            superLikeLimitLifted = Date(Date().time + Configuration.superLikeLimitWaitTime)
        } else {
            superLikeCount++
        }
    }

    /**
     * The result is false if either user has no age or if Gender.from returns null for any of the
     * four gender values. Only this user's age is checked against the other user's minAge and
     * maxAge, and the gender interest must match in both directions.
     */
    open fun isSuitableFor(user: User): Boolean {
        val hisAge = age ?: return false
        val herAge = user.age ?: return false
        val myGender = Gender.from(gender) ?: return false
        val myInterestedIn = Gender.from(interestedIn) ?: return false
        val herGender = Gender.from(user.gender) ?: return false
        val herInterestedIn = Gender.from(user.interestedIn) ?: return false

        return (hisAge >= user.minAge && hisAge <= user.maxAge &&
                herInterestedIn.contains(myGender) &&
                myInterestedIn.contains(herGender))
    }

    /**
     * This detaches every registered listener, then empties the map, so a later addUserListener
     * starts fresh.
     */
    fun removeListeners() {
        for (entry in valueListeners.entries) {
            entry.key.removeEventListener(entry.value)
        }
        valueListeners.clear()
    }
}
