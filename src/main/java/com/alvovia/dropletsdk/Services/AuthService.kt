/*
 * Keeps the signed-in user in step with Firebase Auth and sets it up or tears it down when the
 * auth state changes. Once addAuthListener registers, a signed-in state builds currentUser,
 * restores it from a JSON cache in shared preferences and broadcasts login. It then refreshes the
 * ID token before attaching the push token, the banned watcher, settings, chat and the user
 * listener. A signed-out state clears the cache entry and every per-user service. The Facebook and
 * phone login methods only sign in, and logout only signs out; the listener does the rest.
 */
package com.alvovia.dropletsdk.Services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.User
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object AuthService {
    var listener : AuthServiceListener? = null
    var currentUser : User? = null
    private var authStateListener : FirebaseAuth.AuthStateListener? = null
    private var bannedQuery : Query? = null
    private var bannedListener : ValueEventListener? = null
    var phoneVerificationHandler : PhoneVerificationHandler? = null

    /**
     * Reading ConnectionService.connected makes that object initialize as soon as AuthService is
     * first used.
     */
    init {
        ConnectionService.connected
    }

    fun addAuthListener() {
        // A second call does nothing until removeAuthListener clears the field, so the setup below
        // never runs twice for one auth change.
        if(authStateListener != null) return

        authStateListener = FirebaseAuth.AuthStateListener {
            val firUser = it.currentUser
            if (firUser != null) {
                // Creates the configured user type through its first declared constructor, passing
                // only the uid, so that constructor must take exactly one uid argument.
                currentUser = Configuration.userType.constructors.first().call(firUser.uid)

                val sharedPrefs = DropletBaseApp.appContext.getSharedPreferences("DropletSharedPreferences", Context.MODE_PRIVATE)
                // Cached users are stored under their uid. A readable entry lets didLogin fire at
                // once from cached data. An entry that fails to parse is deleted and handled like
                // a missing one, with loggedInLoadingUser.
                if(sharedPrefs.contains(firUser.uid)) {
                    try {
                        val cachedResult = sharedPrefs.getString(firUser.uid, "")
                        val cachedUserMap = Gson().fromJson<HashMap<String, Any>>(cachedResult, object: TypeToken<HashMap<String, Any>>(){}.type)
                        this.currentUser?.updateWithObject(cachedUserMap)
                        listener?.didLogin()
                    } catch (ex : Exception) {
                        val editor = sharedPrefs.edit()
                        editor.remove(firUser.uid)
                        editor.apply()
                        listener?.loggedInLoadingUser()
                    }
                } else {
                    listener?.loggedInLoadingUser()
                }
                LocalBroadcastManager.getInstance(DropletBaseApp.appContext).sendBroadcast(Intent(DropletConstants.userDidLoginBroadcast))
                // Everything below waits for checkToken, so a deleted or disabled account is
                // logged out before any listeners are attached.
                checkToken {
                    uploadFCMToken()
                    this.addBannedListener()
                    UserSettings.loadRemoteSettings()
                    ChatService.didLogin()
                    // The first callback records the sign-in time and reports the user as loaded.
                    // The second broadcasts each update and rewrites the cache that the check
                    // above reads at the next sign-in.
                    this.currentUser?.addUserListener({
                        this.currentUser?.updateLastSignin()
                        this.listener?.loadedCurrentUser()
                    }, {
                        LocalBroadcastManager.getInstance(DropletBaseApp.appContext).sendBroadcast(Intent(DropletConstants.currentUserUpdatedBroadcast))
                        this.currentUser?.storeCachedUser()
                    })
                }
            } else {
                // The cache key is removed while currentUser still holds the uid; clearing the
                // user first would lose the key.
                val editor = DropletBaseApp.appContext.getSharedPreferences("DropletSharedPreferences", Context.MODE_PRIVATE).edit()
                editor.remove(currentUser?.uid)
                editor.apply()
                currentUser?.removeListeners()
                currentUser = null
                postLogoutCleanup()
                LocalBroadcastManager.getInstance(DropletBaseApp.appContext).sendBroadcast(Intent(DropletConstants.userDidLogoutBroadcast))
                listener?.didLogoutWithError(null)
            }
        }
        // Firebase also calls a newly added AuthStateListener with the current state, so a user
        // already signed in is set up right after registration.
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener as FirebaseAuth.AuthStateListener)
        Log.d("DropletDebug", "Auth State Listener Added")
    }

    fun removeAuthListener() {
        authStateListener?.let {
            FirebaseAuth.getInstance().removeAuthStateListener(it)
        }
        authStateListener = null
    }

//region Login and Logout
    fun loginWithFB(accessToken: String, onComplete: (error: Error?) -> Unit) {
        val credential = FacebookAuthProvider.getCredential(accessToken)
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnSuccessListener {
            loadFBProfile {
                onComplete(null)
            }
        }.addOnFailureListener {
            onComplete(Error(it.localizedMessage, it))
        }
    }

    fun loginWithPhone(phoneNumber: String) {
        // Results reach phoneVerificationHandler in three shapes: (credential, null, null) on
        // instant verification, (null, verificationID, null) when a code is sent, and (null, null,
        // error) on failure. The inline Executor runs callbacks on whichever thread Firebase
        // delivers them.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60L, TimeUnit.SECONDS, Executor { it.run() }, object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential?) {
                this@AuthService.phoneVerificationHandler?.receivedPhoneVerificationResult(credential, null, null)
                if (credential != null) {
                    // On instant verification this method signs in itself; the auth state listener
                    // handles success, so only failure is reported here.
                    FirebaseAuth.getInstance().signInWithCredential(credential).addOnFailureListener {
                        this@AuthService.phoneVerificationHandler?.receivedPhoneVerificationResult(null, null, Error(it.localizedMessage, it))
                    }
                }
            }

            override fun onCodeSent(verificationID: String?, forceResendingToken: PhoneAuthProvider.ForceResendingToken?) {
                this@AuthService.phoneVerificationHandler?.receivedPhoneVerificationResult(null, verificationID, null)
            }

            override fun onVerificationFailed(exception: FirebaseException?) {
                this@AuthService.phoneVerificationHandler?.receivedPhoneVerificationResult(null, null, Error(exception?.localizedMessage, exception))
            }
        })
    }

    /**
     * complete is called right away with null. It does not wait for the token removal, and
     * Firebase and Facebook sign-out errors are never passed to it.
     */
    fun logout(complete: ((error: Error?) -> Unit)?) {
        val uid = currentUser?.uid
        val token = FirebaseInstanceId.getInstance().token
        // Only this device's token goes: the user's other devices keep getting notifications.
        if(uid != null && token != null) {
            FirebaseDatabase.getInstance().getReference("user_tokens/$uid/$token").removeValue()
        }
        FirebaseAuth.getInstance().signOut()
        LoginManager.getInstance().logOut()
        complete?.let { it(null) }
    }

    fun deleteAccount(onComplete: ((error: Error?) -> Unit)?) {
        val currentUserUID = currentUser?.uid
        // With no current user there is nothing to delete, so the callback reports success.
        if( currentUserUID == null) {
            onComplete?.let { it(null) }
            return
        }
        val userRef = FirebaseDatabase.getInstance().getReference("users/$currentUserUID")
        userRef.removeValue { error, _ ->
            if(error != null) {
                onComplete?.let { it(Error(error.message)) }
            } else {
                // Sign-out happens only after the user's database record is removed; if removal
                // fails, the user stays signed in and gets the error.
                this.logout(onComplete)
            }
        }
    }

    fun uploadFCMToken() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        val uid = currentUser?.uid
        if(refreshedToken != null && uid != null) {
            // Tokens are child keys set to true, and updateChildren merges them. For uid u1 and
            // token t this writes user_tokens/u1/t = true and keeps other devices' tokens.
            FirebaseDatabase.getInstance().getReference("user_tokens/$uid").updateChildren(
                    mapOf(
                            refreshedToken to true
                    ))
        }
    }

    private fun checkToken(callback: () -> Unit) {
        // getIdToken(true) forces a server refresh, so the server reports a disabled or deleted
        // account. With no Firebase user, nothing runs and the callback never fires.
        FirebaseAuth.getInstance().currentUser?.getIdToken(true)?.addOnSuccessListener {
            callback()
        }?.addOnFailureListener {
            try {
                // The failure is rethrown so the catch clauses can pick a branch by exception
                // type.
                throw it
            } catch (invalidUserException : FirebaseAuthInvalidUserException) {
                // Only these two codes log out, and the callback is skipped. Any other
                // invalid-user code does neither.
                when (invalidUserException.errorCode) {
                    "ERROR_USER_NOT_FOUND" -> this.logout(null)
                    "ERROR_USER_DISABLED" -> this.logout(null)
                }
            } catch (exception: Exception) {
                // Other failures, such as network errors, still continue setup so the user can
                // work from the existing session.
                callback()
            }
        }
    }

    private fun addBannedListener() {
        currentUser?.let {
            bannedQuery = FirebaseDatabase.getInstance().getReference("banned/${it.uid}")
            bannedListener = bannedQuery?.addValueEventListener( object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {}
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Only a stored value of exactly true logs out. A missing node or any other
                    // value leaves the session alone, and a cancelled listen is ignored.
                    if (dataSnapshot.getValue(false) == true) {
                        logout(null)
                    }
                }
            })
        }
    }

    private fun postLogoutCleanup() {
        // Detaches the banned watcher first, so a later ban write for the old uid cannot trigger
        // another logout.
        bannedListener?.let { bannedQuery?.removeEventListener(it) }
        ChatService.removeListeners()
        UserService.resetService()
        UserSettings.resetUserSettings()
    }
//endregion

//region FB Profile Loading
    private fun loadFBProfile(callback: () -> Unit) {
        // callback runs whether or not the Graph response carried a profile, so login completion
        // never waits on missing profile data.
        val request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken()) { `object`, response ->
            if (`object` != null) {
                parseFBName(`object`)
                parseFBBirthday(`object`)
                // Gender comes from Facebook only when it is not already set, so an existing value
                // is not overwritten.
                if(currentUser?.gender == null) {
                    parseFBGender(`object`)
                }
            }
            callback()
        }

        val parameters = Bundle()
        // Picture, work and education are requested, but only first_name, birthday and gender are
        // read.
        parameters.putString("fields", "first_name,birthday,gender,work,education,picture.width(500).height(500)")
        request.parameters = parameters
        request.executeAsync()
    }

    private fun parseFBName(json: JSONObject) {
        if (!json.isNull("first_name")) {
            currentUser?.name = json.getString("first_name")
        }
    }

    private fun parseFBBirthday(json: JSONObject) {
        if (!json.isNull("birthday")) {
            // Facebook birthdays are expected as month/day/year. For example, "07/04/1990" parses
            // to July 4, 1990. Locale.US keeps parsing independent of the device locale.
            val formatter = SimpleDateFormat("MM/dd/yyyy", Locale.US)
            val date = formatter.parse(json.getString("birthday"))
            currentUser?.birthdate = date
        }
    }

    private fun parseFBGender(json: JSONObject) {
        if (!json.isNull("gender")) {
            val value = json.getString("gender")
            // Only "male" and "female" are mapped; any other value leaves gender unset.
            // interestedIn defaults to the opposite gender only when it is still null.
            if (value == "male") {
                currentUser?.gender = Gender.male.rawValue
                if (currentUser?.interestedIn == null) {
                    currentUser?.interestedIn = Gender.female.rawValue
                }
            } else if (value == "female") {
                currentUser?.gender = Gender.female.rawValue

                if (currentUser?.interestedIn == null) {
                    currentUser?.interestedIn = Gender.male.rawValue
                }
            }
        }
    }
//endregion
}
