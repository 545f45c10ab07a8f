/*
 * Hosts one navigation host fragment and swaps its whole graph between the auth flow and the
 * matching flow as AuthService reports login, logout and user-loading events. Registration is
 * split across the lifecycle: the auth listener is set in onCreate and removed only when the
 * activity is finishing, while the database connection and the chat and location listeners live
 * only between onStart and onStop. The loadingUser flag is raised by loggedInLoadingUser and
 * lowered by login, logout, or routeByUserState once the user profile is complete. Incoming chat
 * and match events become banner alerts, and location-settings prompts round-trip through
 * onActivityResult.
 */
package com.evmeren.Droplet.Activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.util.Log
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.AuthServiceListener
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.LocationServiceListener
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.api.ResolvableApiException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.FirebaseDatabase
import com.tapadoo.alerter.Alerter
import com.evmeren.Droplet.FragmentCallbacks
import com.evmeren.Droplet.Model.CustomUser
import com.evmeren.Droplet.R

class LaunchActivity: AppCompatActivity(), AuthServiceListener, ChatServiceListener,
    LocationServiceListener {

    // static init to enable vector drawables
    companion object {
        /**
         * Runs once when the class is first loaded, before any instance's onCreate, so the setting
         * is in place for every inflated layout.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * True from loggedInLoadingUser until routing settles; routeByUserState reads it to decide
     * whether a complete user should be moved into the matching graph.
     */
    private var loadingUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        AuthService.addAuthListener()
        // Because removal happens only in onDestroy when finishing, a destroy for recreation
        // leaves the registration in place while the new instance registers again and takes over
        // as listener.
        AuthService.listener = this

        // Initialize AdMob
        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID))

        // Initialize analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onStart() {
        super.onStart()
        // Paired with goOffline in onStop, so the database connection is held only while the
        // activity is visible.
        FirebaseDatabase.getInstance().goOnline()
        // Chat and location listeners are removed in onStop, so alerts and location prompts reach
        // this activity only while it is started.
        LocationService.addListener(this)
        ChatService.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from other activities.
        StoreService.queryPurchases()
    }

    override fun onStop() {
        FirebaseDatabase.getInstance().goOffline()
        ChatService.removeListener(this)
        LocationService.removeListener(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Skipped on a configuration-change destroy, where isFinishing is false.
        if (isFinishing) {
            AuthService.removeAuthListener()
        }
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.launch_nav_host_fragment)
        return navController.navigateUp()
    }

    override fun onBackPressed() {
        // The first fragment is taken to be the nav host, and its first child is the current
        // destination; if either is missing, navHost ends up null and the default back handling
        // runs.
        var navHost: Fragment? = this.supportFragmentManager.fragments.firstOrNull()
        navHost = navHost?.childFragmentManager?.fragments?.firstOrNull()
        // If that destination returns true from onBackPressed, it has consumed the press and the
        // default back navigation is skipped.
        if (navHost is FragmentCallbacks.BackPressListener) {
            if (navHost.onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    ///
    /// Handle phone authorization flow
    ///

    fun saveVerification(verificationID: String, phoneNumber: String?) {
        // Activity-scoped preferences; the saved values are read back only through this activity's
        // getPreferences.
        val sharedPref = getPreferences(Context.MODE_PRIVATE) ?: return
        with (sharedPref.edit()) {
            // A null phone number leaves any previously stored number in place and only replaces
            // the verification ID.
            if (phoneNumber != null) {
                putString("phoneNumber", phoneNumber)
            }
            putString("verificationID", verificationID)
            // apply writes to disk asynchronously, so the method returns before the data is
            // persisted.
            apply()
        }
    }

    fun clearVerification() {
        val sharedPref = getPreferences(Context.MODE_PRIVATE) ?: return
        with (sharedPref.edit() ?: return) {
            remove("verificationID")
            remove("phoneNumber")
            apply()
        }
    }

    ///
    /// Handle User State and Navigation
    ///

    fun isLoadingUser(): Boolean {
        return this.loadingUser
    }

    override fun didLogin() {
        this.loadingUser = false
        // Clear all navigation and push Matching flow
        val navController = findNavController(R.id.launch_nav_host_fragment)
        // Popping inclusively down to the start destination empties the back stack, so nothing
        // from the old graph stays reachable by Back after setGraph.
        navController.popBackStack(navController.graph.startDestination, true)
        navController.setGraph(R.navigation.matching_graph)
    }

    override fun loggedInLoadingUser() {
        Log.d("DropletDebug", "Launch Activity, loggedInLoadingUser")
        this.loadingUser = true
        // Clear all navigation and push Auth flow
        val navController = findNavController(R.id.launch_nav_host_fragment)
        // User is entering auth flow
        if (navController.currentDestination?.id == R.id.codeEntryFragment ||
            navController.currentDestination?.id == R.id.phoneEntryFragment) return
        navController.popBackStack(navController.graph.startDestination, true)
        navController.setGraph(R.navigation.auth_graph)
    }

    override fun didLogoutWithError(error: Error?) {
        this.loadingUser = false
        // Clear all navigation and push auth flow
        val navController = findNavController(R.id.launch_nav_host_fragment)
        navController.popBackStack(navController.graph.startDestination, true)
        navController.setGraph(R.navigation.auth_graph)
    }

    override fun loadedCurrentUser() {
        Log.d("DropletDebug", "Launch Activity, loadedCurrentUser")
        routeByUserState()
        UserService.loadUsers()
    }

    fun routeByUserState() {
        // Anything that is not a CustomUser, including null, triggers a logout instead of routing.
        val currentUser = AuthService.currentUser as? CustomUser ?: return AuthService.logout(null)
        val navController = findNavController(R.id.launch_nav_host_fragment)
        var startNewFlow = false

        // Checks run in order (privacy, then setup, then images), so the first unmet step wins;
        // for example, privacy accepted but setup incomplete leads to name entry even when no
        // images exist.
        if (!currentUser.privacyAccepted()) {
            Log.d("DropletDebug", "Privacy not yet accepted!")
            // When already on phone or code entry, the auth graph is loaded and only the global
            // action is needed; from anywhere else the graph is reset first so the global action
            // exists.
            if (navController.currentDestination?.id != R.id.codeEntryFragment &&
                navController.currentDestination?.id != R.id.phoneEntryFragment) { startNewFlow = true }
            if (startNewFlow) {
                navController.popBackStack(navController.graph.startDestination, true)
                navController.setGraph(R.navigation.auth_graph)
            }
            navController.navigate(R.id.action_global_privacyFragment)
        } else if (!currentUser.userSetupComplete()) {
            Log.d("DropletDebug", "User setup not complete!")
            if (navController.currentDestination?.id != R.id.codeEntryFragment &&
                navController.currentDestination?.id != R.id.phoneEntryFragment) { startNewFlow = true }
            if (startNewFlow) {
                navController.popBackStack(navController.graph.startDestination, true)
                navController.setGraph(R.navigation.auth_graph)
            }
            navController.navigate(R.id.action_global_nameEntryFragment)
        } else if (currentUser.images.size == 0) {
            Log.d("DropletDebug", "User image needed")
            if (navController.currentDestination?.id != R.id.codeEntryFragment &&
                navController.currentDestination?.id != R.id.phoneEntryFragment) { startNewFlow = true }
            if (startNewFlow) {
                navController.popBackStack(navController.graph.startDestination, true)
                navController.setGraph(R.navigation.auth_graph)
            }
            navController.navigate(R.id.action_global_pictureEntryFragment)
        } else if (this.loadingUser) {
            this.loadingUser = false
            navController.popBackStack(navController.graph.startDestination, true)
            navController.setGraph(R.navigation.matching_graph)
        }
    }

    ///
    /// Handle alerts
    ///

    override fun chatDidReceiveMessage(chat: Chat, message: Message, isNew: Boolean) {
        // Alerts only for new messages outside the chat that is currently open.
        if (!isNew || chat.chatId == ChatService.currentChatId) return
        // Don't alert if the message was from us
        if (message.senderId == AuthService.currentUser?.uid) return
        showNewMessageAlert()
    }

    override fun didReceiveNewMatch(user: User) {
        showNewMatchAlert()
    }

    fun showNewMessageAlert() {
        // Shown over this activity, so it appears on whichever destination is current.
        Alerter.create(this)
            .setText("New Message Received")
            .setBackgroundColorInt(resources.getColor(R.color.darkPurple))
            .setDuration(2000)
            .enableSwipeToDismiss()
            .enableVibration(true)
            .hideIcon()
            .show()
    }

    fun showNewMatchAlert() {
        Alerter.create(this)
            .setText("You Have a New Match")
            .setBackgroundColorInt(resources.getColor(R.color.darkPurple))
            .setDuration(2000)
            .enableSwipeToDismiss()
            .enableVibration(true)
            .hideIcon()
            .show()
    }

    override fun needLocationRequest(exception: ResolvableApiException) {
        try {
            // The system dialog's outcome comes back through onActivityResult with this same
            // request code; if launching fails, the exception is swallowed and no listener is
            // told.
            exception.startResolutionForResult(this, LocationService.REQUEST_CHECK_LOCATION_SETTINGS)
        } catch (exception: IntentSender.SendIntentException) { }
    }

    override fun locationFetchFailed(error: Error) {
        Log.d("DropletDebug", "Error determining location: ${error.localizedMessage}")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result codes other than OK and CANCELED are ignored for this request.
        if (requestCode == LocationService.REQUEST_CHECK_LOCATION_SETTINGS) {
            // Check location update result
            if (resultCode == Activity.RESULT_OK) {
                LocationService.requestLocation()
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // Iterates over a copy so listeners that remove themselves inside
                // locationFetchFailed do not alter the list being walked.
                LocationService.listeners.toList().forEach {
                    it.locationFetchFailed(Error())
                }
            }
        } else {
            // Pass to super if request not from location service
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
