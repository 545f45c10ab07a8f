/*
 * Finds candidate users for the signed-in user to swipe through, and records likes, super likes
 * and passes in a Firebase Realtime Database. Candidates come from GeoFire queries around the
 * search location and from child listeners on the user's pending_likes and super_likes nodes. Each
 * new candidate must pass checkUserSuitability before it joins the private pending list. loadUsers
 * drives continueLoadingUsers, which counts geo query responses, widens the radius step by step up
 * to UserSettings.maxDistance and moves pending users into usersForDisplay. Swipes add ids to
 * usersToDiscard, which the next loadUsers applies, and resetService tears down queries, counters
 * and lists.
 */
package com.alvovia.dropletsdk.Services

import android.util.Log
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.User
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

object UserService : LocationServiceListener {

    // region Public API

    var listener: UserServiceListener? = null
    /**
     * Users already handed to the UI; grows only by whole batches from the pending list and
     * shrinks only through processUsersToDiscard or resetService.
     */
    var usersForDisplay: MutableList<User> = mutableListOf()
    /**
     * Ids of swiped users, removed from usersForDisplay at the next loadUsers; didRewind takes an
     * id back out before that happens.
     */
    var usersToDiscard: MutableList<String> = mutableListOf()
    /**
     * Only passUser sets this; likes, super likes and didRewind clear it, so only a pass that was
     * the latest swipe can be rewound.
     */
    var isRewindAvailable: Boolean = false
    /**
     * Pending users are released early only when strictly more than this many wait: with 5, six
     * pending users are shown before every geo response has arrived.
     */
    var defaultPendingUsersNumber: Int = 5

    val defaultSearchRadius: Double
        get() {
            return defaultRadius
        }

    fun havePendingUsers(): Boolean {
        return pendingUsers.isNotEmpty()
    }

    fun resetUsers() {
        resetService()
    }

    /**
     * While a load runs, a repeat call does nothing unless the radius is at its maximum and every
     * response is counted; then it reports outOfUsers again, because that branch of
     * continueLoadingUsers leaves isLoadingUsers true.
     */
    fun loadUsers() {
        if (isLoadingUsers) {
            if (reachedMaxDistance() && allResponsesReceived) {
                listener?.outOfUsers()
                return
            } else {
                return
            }
        }

        processUsersToDiscard()
        continueLoadingUsers()
    }

    /**
     * Reached from loadUsers, onGeoQueryResponse, the likes listeners and locationDidChange. Each
     * likes listener is attached once, and when no geo query exists yet the call only starts them
     * and returns; the later steps run again as responses are counted.
     */
    private fun continueLoadingUsers() {
        Log.d("DropletDebug", "In Continue Loading Users")
        isLoadingUsers = true

        if (pendingLikesQuery == null) {
            addPendingLikesListener()
        }

        if (superLikesQuery == null) {
            addSuperLikesListener()
        }

        if (geoQueries.isEmpty()) {
            addUsersListener()
            return
        }

        // Releasing here skips waiting for outstanding responses; clearing isLoadingUsers first
        // makes onGeoQueryResponse ignore those late responses.
        if (havePendingUsers() && pendingUsers.count() > defaultPendingUsersNumber) {
            isLoadingUsers = false
            movePendingUsersToDisplay()
            return
        }

        if (!allResponsesReceived) {
            return
        }

        // At the maximum radius the load ends either with a batch or with outOfUsers; in the
        // latter case isLoadingUsers stays true.
        if (reachedMaxDistance()) {
            if (havePendingUsers()) {
                isLoadingUsers = false
                Log.d("DropletDebug", "Moving pending users to display")
                movePendingUsersToDisplay()
            } else {
                Log.d("DropletDebug", "Out of users")
                listener?.outOfUsers()
            }
        } else {
            Log.d("DropletDebug", "increasing search radius")
            // Cleared before widening so the next round is gated by the counters again;
            // increaseSearchRadius adds the responses it expects.
            allResponsesReceived = false
            increaseSearchRadius()
        }
    }

    /**
     * Adds without checking usersForDisplay; the callers that feed pendingUsers do their own
     * duplicate checks.
     */
    private fun movePendingUsersToDisplay() {
        usersForDisplay.addAll(pendingUsers)
        pendingUsers.clear()
        listener?.finishedLoadingUsers()
    }

    /**
     * All three locations are required; if any is missing the service listens for a location and
     * locationDidChange calls back here, while isLoadingUsers stays true.
     */
    private fun addUsersListener() {
        val location = LocationService.searchLocation()

        if (location == null || LocationService.currentLocation == null || AuthService.currentUser?.location == null) {
            LocationService.addListener(this)
            Log.d("DropletDebug", "In addUsersListener, but need location so requesting")
            LocationService.requestLocation()
            return
        }


        Log.d("DropletDebug", "In addUsersListener and now have location!")

        val rawGender = Gender.from(AuthService.currentUser?.gender)

        val rawInterestedIn = Gender.from(AuthService.currentUser?.interestedIn)

        // Loading stops without any listener callback when either gender cannot be read.
        if (rawGender == null || rawInterestedIn == null) {
            Log.d("DropletDebug", "rawGender or rawInterestedIn null!")
            isLoadingUsers = false
            return
        }

        // Node names are "<sought gender>_<own suffix>": a female user interested in males queries
        // geo/m_f. Any gender other than male maps to "f". One geo query is set up for each gender
        // that rawInterestedIn contains, so two can run at once.
        val interestedInSuffix =
                if (rawGender == Gender.male) "m" else "f"

        if (rawInterestedIn.contains(Gender.male)) {
            val mInterestedInDBRef = FirebaseDatabase.getInstance().getReference("geo/m_$interestedInSuffix")

            setupGeoQuery(mInterestedInDBRef, location.location())
        }

        if (rawInterestedIn.contains(Gender.female)) {
            val fInterestedInDBRef = FirebaseDatabase.getInstance().getReference("geo/f_$interestedInSuffix")

            setupGeoQuery(fInterestedInDBRef, location.location())
        }
    }

    /**
     * Without a signed-in user the query stays null, so the next continueLoadingUsers tries again.
     * Every existing child is reported through onChildAdded as well as later additions; users
     * already pending or displayed are skipped, and a suitable one triggers continueLoadingUsers
     * so the early-release threshold is rechecked.
     */
    private fun addPendingLikesListener() {
        val currentUser = AuthService.currentUser ?: return

        pendingLikesQuery = FirebaseDatabase.getInstance().getReference("pending_likes/${currentUser.uid}")

        pendingLikesListener = pendingLikesQuery?.addChildEventListener(object: ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val userID = snapshot.key ?: return
                // Builds the configured User type through its first constructor with only the id,
                // so that constructor must take a single String.
                val user = Configuration.userType.constructors.first().call(userID)

                if (pendingUsers.find { it.uid == user.uid } == null && usersForDisplay.find { it.uid == user.uid } == null) {
                    checkUserSuitability(user) { suitable ->
                        if (suitable) {
                            appendToPendingUsers(user)
                            if (isLoadingUsers) continueLoadingUsers()
                        }
                    }
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Unlike pending likes there is no duplicate check here; prependToPendingUsers moves the user
     * to the front and isSuperlike marks them.
     */
    private fun addSuperLikesListener() {
        val currentUser = AuthService.currentUser ?: return

        superLikesQuery = FirebaseDatabase.getInstance().getReference("super_likes/${currentUser.uid}")

        superLikesListener = superLikesQuery?.addChildEventListener(object: ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val userID = snapshot.key ?: return
                val user = Configuration.userType.constructors.first().call(userID)

                checkUserSuitability(user) { suitable ->
                    if (suitable) {
                        user.isSuperlike = true
                        prependToPendingUsers(user)
                        if (isLoadingUsers) continueLoadingUsers()
                    }
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Every geo query shares currentSearchRadius. Worked count: setup expects 1 for the ready
     * event, two keys add 2, and the two suitability callbacks plus ready give 3 received, which
     * completes the round.
     */
    private fun setupGeoQuery(query: DatabaseReference, location: GeoLocation) {
        val geoFire = GeoFire(query)

        val geoQuery = geoFire.queryAtLocation(location, currentSearchRadius)

        geoQueries.add(geoQuery)

        // One response is expected for the query's ready event
        expectedUserResponses += 1

        geoQuery.addGeoQueryEventListener(object: GeoQueryEventListener {
            override fun onKeyEntered(key: String?, location: GeoLocation?) {
                if (key == null) {
                    return
                }

                // Counted synchronously, before the asynchronous suitability check, so an
                // outstanding check keeps received below expected.
                expectedUserResponses += 1

                val user = Configuration.userType.constructors.first().call(key)

                // Users already pending or displayed are not rechecked but still count as
                // answered.
                val needToQueryUser = (pendingUsers.find { it.uid == user.uid } == null) && (usersForDisplay.find { it.uid == user.uid } == null)

                if (needToQueryUser) {
                    checkUserSuitability(user) { suitable ->
                        if (suitable) {
                            appendToPendingUsers(user)
                        }

                        onGeoQueryResponse()
                    }
                }
                else {
                    onGeoQueryResponse()
                }
            }

            override fun onKeyExited(key: String?) {}

            override fun onKeyMoved(key: String?, location: GeoLocation?) {}

            override fun onGeoQueryReady() {
                onGeoQueryResponse()
            }

            // A failed query counts as answered, so loading goes on instead of waiting for it.
            override fun onGeoQueryError(error: DatabaseError?) { onGeoQueryResponse() }
        })
    }

    /**
     * Synchronized so that callbacks arriving together update the counters in turn. Responses that
     * arrive while no load runs are dropped, not counted. When received reaches expected, say 3 of
     * 3, both counters restart at 0 and continueLoadingUsers decides the next step.
     */
    @Synchronized
    private fun onGeoQueryResponse() {
        if (!isLoadingUsers) {
            return
        }

        receivedUserResponses += 1

        if (receivedUserResponses < expectedUserResponses) {
            return
        }

        allResponsesReceived = true
        receivedUserResponses = 0
        expectedUserResponses = 0

        continueLoadingUsers()
    }

    /**
     * Compares the Double radius with maxDistance as it is.
     */
    private fun reachedMaxDistance() : Boolean {
        return currentSearchRadius >= UserSettings.maxDistance
    }

    /**
     * One more ready response is expected from each query after its radius changes. With a maximum
     * of 12: 0.5, 5.5, 10.5, then min(15.5, 12) = 12, after which reachedMaxDistance is true.
     */
    private fun increaseSearchRadius() {
        expectedUserResponses += geoQueries.count()

        currentSearchRadius = Math.min(currentSearchRadius + 5, UserSettings.maxDistance.toDouble())

        Log.d("DropletDebug", "Increasing search radius, new radius: ${currentSearchRadius}")

        for (query in geoQueries) {
            query.radius = currentSearchRadius
        }
    }

    fun processUsersToDiscard() {
        usersForDisplay.removeAll { usersToDiscard.contains(it.uid) }
        usersToDiscard.clear()
    }

    fun canRewind() : Boolean {
        return isRewindAvailable
    }

    /**
     * Deleting the swipe record lets this user pass the suitability check again; removing the id
     * from usersToDiscard keeps them in usersForDisplay if the discard has not been applied. With
     * no signed-in user nothing changes.
     */
    fun didRewind(user: User) {
        val currentUserID = AuthService.currentUser?.uid ?: return

        isRewindAvailable = false

        usersToDiscard.remove(user.uid)

        val updateRef = FirebaseDatabase.getInstance().getReference("user_swipes/$currentUserID/${user.uid}")

        updateRef.removeValue()
    }

    /**
     * Rewind is cleared even when no user is signed in. The three paths go in one updateChildren
     * call, and the id is queued for discard only after the write succeeds.
     */
    fun likeUser(user: User, completion: ((Error?) -> Unit)?) {
        isRewindAvailable = false

        val currentUser = AuthService.currentUser

        if (currentUser == null) {
            completion?.invoke(Error())
            return
        }

        currentUser.incrementLikeCount()

        // The entry under the other user's pending_likes is what their own pending-likes listener
        // picks up.
        val update = listOf(
                "user_likes/${currentUser.uid}/${user.uid}" to ServerValue.TIMESTAMP,
                "pending_likes/${user.uid}/${currentUser.uid}" to ServerValue.TIMESTAMP,
                "user_swipes/${currentUser.uid}/${user.uid}" to ServerValue.TIMESTAMP
        ).toMap()

        FirebaseDatabase.getInstance().reference.updateChildren(update, DatabaseReference.CompletionListener { error, dbRef ->
            if (error != null) {
                completion?.invoke(Error(error.message))
            }
            else {
                usersToDiscard.add(user.uid)
                completion?.invoke(null)
            }

        })
    }

    /**
     * Same flow as likeUser, but the other user sees this through super_likes and the super-like
     * counter is incremented.
     */
    fun superLikeUser(user: User, completion: ((Error?) -> Unit)?) {
        isRewindAvailable = false

        val currentUser = AuthService.currentUser

        if (currentUser == null) {
            completion?.invoke(Error())
            return
        }

        currentUser.incrementSuperLikeCount()

        val update = listOf(
                "user_likes/${currentUser.uid}/${user.uid}" to ServerValue.TIMESTAMP,
                "super_likes/${user.uid}/${currentUser.uid}" to ServerValue.TIMESTAMP,
                "user_swipes/${currentUser.uid}/${user.uid}" to ServerValue.TIMESTAMP
        ).toMap()

        FirebaseDatabase.getInstance().reference.updateChildren(update, DatabaseReference.CompletionListener { error, dbRef ->
            if (error != null) {
                completion?.invoke(Error(error.message))
            }
            else {
                usersToDiscard.add(user.uid)
                completion?.invoke(null)
            }

        })
    }

    /**
     * Unlike the likes, the id is queued and rewind enabled before the write, whatever its result.
     * Null values delete any like or super like the other user left for the current user.
     */
    fun passUser(user: User, completion: ((Error?) -> Unit)?) {
        val currentUser = AuthService.currentUser

        if (currentUser == null) {
            completion?.invoke(Error())
            return
        }

        usersToDiscard.add(user.uid)
        isRewindAvailable = true

        val update = listOf(
                "pending_likes/${currentUser.uid}/${user.uid}" to null,
                "super_likes/${currentUser.uid}/${user.uid}" to null,
                "user_swipes/${currentUser.uid}/${user.uid}" to ServerValue.TIMESTAMP
        ).toMap()

        FirebaseDatabase.getInstance().reference.updateChildren(update, DatabaseReference.CompletionListener { error, dbRef ->
            if (error != null) {
                completion?.invoke(Error(error.message))
            }
            else {
                completion?.invoke(null)
            }
        })
    }

    /**
     * usersForDisplay is searched before pendingUsers, so a user present in both is returned from
     * the display list.
     */
    fun getUserForID(userID: String): User? {
        val possibleDisplayUser = usersForDisplay.find { it.uid == userID }

        if (possibleDisplayUser != null) {
            return possibleDisplayUser
        }

        return pendingUsers.find { it.uid == userID }
    }

    fun getUserForDisplayAt(index: Int): User? {
        return usersForDisplay.getOrNull(index)
    }

    /**
     * usersToDiscard and isRewindAvailable are left as they are. Removing the geo query listeners
     * and detaching the likes listeners stops callbacks into the counters and lists cleared below.
     */
    fun resetService() {
        for (query in geoQueries) {
            query.removeAllListeners()
        }

        geoQueries.clear()

        expectedUserResponses = 0
        receivedUserResponses = 0
        allResponsesReceived = false

        if (pendingLikesListener != null) {
            pendingLikesQuery?.removeEventListener(pendingLikesListener!!)
            pendingLikesListener = null
            pendingLikesQuery = null
        }

        if (superLikesListener != null) {
            superLikesQuery?.removeEventListener(superLikesListener!!)
            superLikesListener = null
            superLikesQuery = null
        }

        pendingUsers.clear()
        usersForDisplay.clear()
        currentSearchRadius = defaultSearchRadius
        isLoadingUsers = false

        listener?.usersDidReset()
    }

    // endregion

    // region Private API

    private var expectedUserResponses: Int = 0
    private var receivedUserResponses: Int = 0
    private var allResponsesReceived: Boolean = false
    /**
     * True from continueLoadingUsers until a batch is released, a gender is missing, the location
     * fetch fails or the service resets.
     */
    private var isLoadingUsers: Boolean = false

    private var pendingLikesQuery: Query? = null
    private var pendingLikesListener: ChildEventListener? = null

    private var superLikesQuery: Query? = null
    private var superLikesListener: ChildEventListener? = null

    /**
     * Suitable users not yet displayed; super likes are kept at the front.
     */
    private var pendingUsers: MutableList<User> = mutableListOf()
    private var geoQueries: MutableList<GeoQuery> = mutableListOf()

    /**
     * GeoFire radii are in kilometres.
     */
    private val defaultRadius = 0.5
    private var currentSearchRadius = defaultRadius

    // Initialises the connection service along with this one
    init {
        ConnectionService.connected
    }


    // endregion


    // region LocationServiceListener

    override fun locationDidChange() {
        Log.d("DropletDebug", "Location changed inside UserService, so adding user listener!")
        // The listener is one-shot; geo queries are added only if none exist, so repeated location
        // events cannot duplicate them.
        LocationService.removeListener(this)

        if (geoQueries.count() == 0) {
            addUsersListener()
        }
    }

    override fun locationFetchFailed(error: Error) {
        Log.d("DropletDebug", "Location fetch failed, inside UserService!")
        LocationService.removeListener(this)
        // Loading ends here without any listener callback.
        isLoadingUsers = false
    }

    // endregion

    // region Configured User Methods

    private fun checkUserSuitability(user: User, function: (suitable: Boolean) -> Unit) {
        // The signed-in user is never offered to themselves.
        if (user.uid == AuthService.currentUser?.uid) {
            function(false)
            return
        }

        // Deletes any pending like or super like from the already-swiped user, so those listeners
        // do not offer them again.
        fun removeFromPending(theUser: User) {
            val currentUserID = AuthService.currentUser?.uid

            if (currentUserID != null) {
                val ref = FirebaseDatabase.getInstance().reference

                val update = listOf(
                        "pending_likes/${currentUserID}/${user.uid}" to null,
                        "super_likes/${currentUserID}/${user.uid}" to null
                ).toMap()

                ref.updateChildren(update)
            }

            // An already-swiped user is unsuitable: a geo query's callback counts its response, while
            // the likes listeners' callbacks count none.
            function(false)
        }

        // Despite its name this runs the filter check first and the profile check second; any
        // error or a non-true result counts as unsuitable.
        fun checkProfileComplete(theUser: User) {
            userWithinFilters(theUser) { error, suitable, _ ->
                if (error == null && suitable == true) {
                    function(true)
                }
                else {
                    function(false)
                }
            }
        }

        val currentUserID = AuthService.currentUser?.uid

        // With no signed-in user the swipe lookup is skipped, and userWithinFilters then reports
        // the user unsuitable anyway.
        if (currentUserID == null) {
            checkProfileComplete(user)
            return
        }

        val userSwipeRef = FirebaseDatabase.getInstance().getReference("user_swipes/$currentUserID/${user.uid}")

        userSwipeRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    removeFromPending(user)
                }
                else {
                    checkProfileComplete(user)
                }
            }

            // A failed swipe lookup is treated as not swiped.
            override fun onCancelled(error: DatabaseError) {
                checkProfileComplete(user)
            }

        })
    }

    private fun appendToPendingUsers(user: User) {
        val duplicate = pendingUsers.find { it.uid == user.uid }

        if (duplicate == null) {
            pendingUsers.add(user)
        }
    }

    /**
     * If the displayed copy is already a super like, nothing changes; otherwise any pending copy
     * is removed so the user appears once, at index 0.
     */
    private fun prependToPendingUsers(user: User) {
        val foundInDisplay = usersForDisplay.find { it.uid == user.uid }

        if (foundInDisplay == null || !foundInDisplay.isSuperlike) {
            val existing = pendingUsers.indexOfFirst { it.uid == user.uid }

            if (existing >= 0) {
                pendingUsers.removeAt(existing)
            }

            pendingUsers.add(0, user)
        }
    }

    /**
     * Filter parameters are loaded and checked before the full profile is loaded, so the profile
     * load is reached only for users who pass the filters. The error argument is null on every
     * path here.
     */
    private fun userWithinFilters(user: User, function: (error: Error?, suitable: Boolean?, user: User) -> Unit) {
        val signedInUser = AuthService.currentUser ?: return function(null, false, user)

        user.loadUserFilterParamsOnly {
            if (!user.isSuitableFor(signedInUser)) {
                function(null, false, user)
                return@loadUserFilterParamsOnly
            }

            userProfileComplete(user, function)
        }
    }

    /**
     * Suitable only when setup is complete and the user has at least one image.
     */
    private fun userProfileComplete(user: User, function: (error: Error?, suitable: Boolean?, user: User) -> Unit) {
        user.loadUser {
            if (!user.userSetupComplete() || user.images.count() == 0) {
                function(null, false, user)
                return@loadUser
            }

            function(null,true, user)
        }
    }

    // endregion
}
