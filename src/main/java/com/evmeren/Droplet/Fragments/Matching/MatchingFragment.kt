/*
 * Runs the swipe-card matching screen: a Koloda deck is filled from UserService.usersForDisplay
 * through ProfileCardAdapter, and swipes and buttons become like, super like, pass and rewind
 * calls on UserService. Events come from three sources: local broadcasts for profile image and
 * settings changes, registered from onCreate to onDestroy; UserService and LocationService
 * callbacks, attached only between onStart and onStop; and Koloda deck callbacks. While users
 * load, a staggered pulsing animation runs, and it stops when a batch arrives or none are left.
 * Likes and passes count toward an interstitial ad, while a super like forces one.
 */
package com.evmeren.Droplet.Fragments.Matching

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.navigation.findNavController

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.LocationServiceListener
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserServiceListener
import com.alvovia.dropletsdk.Services.UserSettings
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.firebase.storage.FirebaseStorage
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.Fragments.Profile.ProfileFragment
import com.evmeren.Droplet.Fragments.limit.LikeLimitDialog
import com.evmeren.Droplet.Fragments.limit.SuperLikeLimitDialog
import com.evmeren.Droplet.Fragments.limit.UpgradeDialogFragment
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.PremiumFlags
import com.evmeren.Droplet.R
import com.evmeren.Droplet.ads.AdsConfig
import com.yalantis.library.Koloda
import com.yalantis.library.KolodaListener

import java.net.URL

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.jetbrains.anko.bundleOf

class MatchingFragment : AnimatedFragment(), LocationServiceListener, UserServiceListener, KolodaListener {
    /**
     * Assigned in onCreateView and refilled by finishedLoadingUsers and usersDidReset with the
     * current display list.
     */
    private lateinit var cardAdapter: ProfileCardAdapter
    /**
     * Kept as a field so the load callback can reach the form that is being built.
     */
    var consentForm: ConsentForm? = null
    /**
     * Broadcasts can arrive while no view exists. view is then null, and loadProfileImage and
     * updateProfileVisibility both accept null and do nothing with it.
     */
    private val profileImageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            this@MatchingFragment.loadProfileImage(view)
        }
    }
    private val settingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateProfileVisibility(view)
        }
    }

    /**
     * The number of likes and passes since the last interstitial was shown. maybeShowInterstitial
     * reads it and resets it.
     */
    private var interstitialCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is used so the same LocalBroadcastManager instance is found
        // again in onDestroy, where the receivers are unregistered.
        activity?.applicationContext?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(
                profileImageReceiver,
                IntentFilter(DropletConstants.userProfileImageUpdatedBroadcast)
            )
            LocalBroadcastManager.getInstance(it).registerReceiver(
                settingsReceiver,
                IntentFilter(DropletConstants.userSettingsUpdatedBroadcast)
            )
        }

        // Runs once per fragment instance, not on every view recreation.
        requestConsentInfo()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        context?.let {
            cardAdapter = ProfileCardAdapter(it, UserService.usersForDisplay)
            view.findViewById<Koloda>(R.id.cardHolder).adapter = cardAdapter
        }

        // Set outside the context block, so deck events reach this fragment even if the adapter
        // was not attached.
        view.findViewById<Koloda>(R.id.cardHolder).setKolodaListener(this)

        view.findViewById<Button>(R.id.homeSettingsButton).setOnClickListener {
            view.findNavController().navigate(R.id.action_global_settings_graph)
        }

        // Turns visibility back on, then resets UserService so the deck is rebuilt under the new
        // setting, then hides the "profile hidden" overlay at once.
        view.findViewById<Button>(R.id.showProfileButton).setOnClickListener {
            UserSettings.showMe = true
            UserService.resetService()
            updateProfileVisibility(view)
        }

        view.findViewById<ImageButton>(R.id.rewindButton).setOnClickListener {
            // Rewind is a paid feature only when premium flags are on. Otherwise, or for
            // subscribers, the deck rewinds directly and onCardRewound reports it.
            if (PremiumFlags.isEnabled() &&
                !StoreService.isSubscribed()
            ) {
                val dialog = UpgradeDialogFragment()
                dialog.show(fragmentManager, "UpgradeDialog")
            } else {
                view.findViewById<Koloda>(R.id.cardHolder)?.rewind()
            }
        }

        view.findViewById<ImageButton>(R.id.passButton).setOnClickListener {
            // The buttons trigger the same Koloda paths as gestures, so the should-swipe checks
            // and onClick callbacks below apply equally.
            view.findViewById<Koloda>(R.id.cardHolder).onClickLeft()
        }

        view.findViewById<ImageButton>(R.id.ultraLikeButton).setOnClickListener {
            view.findViewById<Koloda>(R.id.cardHolder).onClickUp()
        }

        view.findViewById<ImageButton>(R.id.likeButton).setOnClickListener {
            view.findViewById<Koloda>(R.id.cardHolder).onClickRight()
        }

        // Marked selected whenever a location other than the -1 value is active.
        view.findViewById<ImageButton>(R.id.explorerButton).isSelected = UserSettings.activeLocation != -1

        view.findViewById<ImageButton>(R.id.explorerButton).setOnClickListener {
            view.findNavController().navigate(R.id.action_global_selectLocationFragment)
        }

        loadProfileImage(view)
        updateProfileVisibility(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // The listeners are set here and cleared in onStop, so service callbacks never reach a
        // stopped fragment.
        UserService.listener = this
        LocationService.addListener(this)
        // Pulsing starts on every start and continues until a load callback stops it.
        startPulsingAnimation()
        checkLocationPermission()
    }

    override fun onStop() {
        UserService.listener = null
        LocationService.removeListener(this)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.applicationContext?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(profileImageReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(settingsReceiver)
        }
    }

    override fun onDestroyView() {
        // Runs before the view is torn down. clearViews runs afterwards so no cached view from the
        // destroyed hierarchy survives into the next onCreateView.
        UserService.processUsersToDiscard()
        super.onDestroyView()
        clearViews()
    }

    fun requestConsentInfo() {
        val consentInformation = ConsentInformation.getInstance(context)
        val publisherId = arrayOf(getString(R.string.ADMOB_PUBLISHER_ID))

        // The update is asynchronous. The form is shown only when the location is in the EEA or
        // unknown and no consent has been recorded yet. A failure is only logged, and ads go on
        // without asking.
        consentInformation.requestConsentInfoUpdate(
            publisherId,
            object: ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                    if (consentInformation.isRequestLocationInEeaOrUnknown() &&
                        consentStatus == ConsentStatus.UNKNOWN) {
                        showConsentForm()
                    }
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                    Log.d("DropletDebug", "Failed to update consent status")
                }
            }
        )
    }

    fun showConsentForm() {
        val privacyUrl = URL("https://app.example/privacy-app")
        // The form offers both personalized and non-personalized ads. load() fetches it
        // asynchronously, and show() waits for onConsentFormLoaded.
        consentForm = ConsentForm.Builder(context, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        super.onConsentFormLoaded()
                        consentForm?.let {
                            consentForm?.show()
                        }
                    }

                    override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        super.onConsentFormClosed(consentStatus, userPrefersAdFree)
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()
        consentForm?.load()
    }

    fun checkLocationPermission() {
        // Checked on every onStart. If fine location is not granted, navigation moves to the
        // permission screen, so returning without granting it redirects again.
        val locationPermission = ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION)

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            view?.findNavController()?.navigate(R.id.action_global_locationPermissionFragment)
        }
    }

    /**
     * Three copies of one animation start at 0, 750 and 1500 ms, so the circles pulse one after
     * another instead of in unison.
     */
    fun startPulsingAnimation() {
        val animation1 = AnimationUtils.loadAnimation(activity,
            R.anim.pulsing_circle_anim)

        val animation2 = AnimationUtils.loadAnimation(activity,
            R.anim.pulsing_circle_anim)
        animation2.startOffset = 750L

        val animation3 = AnimationUtils.loadAnimation(activity,
            R.anim.pulsing_circle_anim)
        animation3.startOffset = 1500L

        view?.findViewById<ImageView>(R.id.pulsingCircle)?.startAnimation(animation1)
        view?.findViewById<ImageView>(R.id.pulsingCircle2)?.startAnimation(animation2)
        view?.findViewById<ImageView>(R.id.pulsingCircle3)?.startAnimation(animation3)
    }

    fun stopPulsingAnimation() {
        view?.findViewById<ImageView>(R.id.pulsingCircle)?.clearAnimation()
        view?.findViewById<ImageView>(R.id.pulsingCircle2)?.clearAnimation()
        view?.findViewById<ImageView>(R.id.pulsingCircle3)?.clearAnimation()
    }

    fun updateProfileVisibility(view: View?) {
        // The overlay is shown exactly when UserSettings.showMe is false.
        view?.findViewById<ConstraintLayout>(R.id.profileHiddenView)?.visibility =
            if (UserSettings.showMe) View.GONE
            else View.VISIBLE
    }

    fun loadProfileImage(view: View?) {
        // With a signed-in user, the first stored image path is loaded from Firebase Storage and
        // cached on disk. A user without images gets a cleared image.
        AuthService.currentUser?.let {
            val imageView = view?.findViewById<ImageView>(R.id.homeProfileImageView)
            val imagePath = AuthService.currentUser
                ?.images?.firstOrNull()
            if (imagePath != null && imageView != null) {
                val storageReference = FirebaseStorage.getInstance().getReference(imagePath)
                ImageLoader.with(this)
                    .load(storageReference)
                    .applyImageOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView)
            } else {
                imageView?.setImageDrawable(null)
            }
        } ?: run {
            // With no signed-in user, the image view is found through the cache, because this can
            // run from a broadcast while the current view lookup is unavailable.
            val imageView = findCachedView(R.id.homeProfileImageView) as ImageView?
            imageView?.setImageDrawable(null)
        }
    }

    fun maybeShowInterstitial(force: Boolean) {
        // Worked example with a frequency of 3: three likes or passes raise the count to 3, and
        // the fourth shows an ad and resets the count to 0. If no ad is ready, the count stays
        // unchanged and the next action tries again.
        if (force || interstitialCount >= PremiumFlags.interstitialFrequency()) {
            val interstitial = AdsConfig.interstitialAd()
            if (interstitial != null) {
                interstitial.show()
                interstitialCount = 0
            }
        } else {
            interstitialCount += 1
        }
    }

    /*
     * UserService Methods
     */

    override fun finishedLoadingUsers() {
        // A new batch arrived. The empty-state view is hidden and the adapter receives the
        // refreshed list.
        view?.findViewById<ConstraintLayout>(R.id.outOfUsersView)?.visibility = View.GONE
        cardAdapter.setItems(UserService.usersForDisplay)
        stopPulsingAnimation()
    }

    override fun outOfUsers() {
        stopPulsingAnimation()
        view?.findViewById<ConstraintLayout>(R.id.outOfUsersView)?.visibility = View.VISIBLE
    }

    /**
     * Same as a finished load, except that pulsing restarts because a fresh load is now expected.
     */
    override fun usersDidReset() {
        view?.findViewById<ConstraintLayout>(R.id.outOfUsersView)?.visibility = View.GONE
        cardAdapter.setItems(UserService.usersForDisplay)
        startPulsingAnimation()
    }

    /*
     * LocationService Methods
     */

    override fun locationDidChange() {
        // The error banner shows only while the most recent location fetch has failed.
        view?.findViewById<TextView>(R.id.locationErrorBanner)?.visibility = View.GONE
    }

    override fun locationFetchFailed(error: Error) {
        view?.findViewById<TextView>(R.id.locationErrorBanner)?.visibility = View.VISIBLE
    }

    /*
     * KolodaListener Methods
     */

    override fun onCardDrag(position: Int, cardView: View, progress: Float, verticalProgress: Float) {
        Log.d("DropletDebug", "Card dragged, offset: $progress, verticalOffset $verticalProgress")

        // A hardware layer keeps the frequent alpha changes during a drag cheap.
        cardView.findViewById<TextView>(R.id.passOverlay).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        cardView.findViewById<TextView>(R.id.likeOverlay).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        cardView.findViewById<TextView>(R.id.superlikeOverlay).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // The dominant axis picks a single overlay. Horizontal drags fade in pass (negative) or
        // like (positive). Vertical drags fade in super like only when moving upward, as negative
        // verticalProgress.
        if (abs(progress) > abs(verticalProgress)) {
            cardView.findViewById<TextView>(R.id.superlikeOverlay).alpha = 0f
            if (progress < 0) {
                // A 0.1 dead zone applies. At progress -0.5, min(-0.4, 0) gives an alpha of 0.4.
                // At progress -0.05 the alpha is 0.
                cardView.findViewById<TextView>(R.id.passOverlay).alpha = abs(min(progress + .1f, 0f))
                cardView.findViewById<TextView>(R.id.likeOverlay).alpha = 0f
            } else {
                cardView.findViewById<TextView>(R.id.passOverlay).alpha = 0f
                cardView.findViewById<TextView>(R.id.likeOverlay).alpha = abs(max(progress - .1f, 0f))

            }
        } else {
            // An upward drag of -0.6 gives an alpha of 0.5. A downward drag gives min(positive, 0)
            // = 0, so no overlay appears.
            cardView.findViewById<TextView>(R.id.superlikeOverlay).alpha = abs(min(verticalProgress + .1f, 0f))
            cardView.findViewById<TextView>(R.id.likeOverlay).alpha = 0f
            cardView.findViewById<TextView>(R.id.passOverlay).alpha = 0f
        }
    }

    override fun onCardSingleTap(position: Int) {
        // Opens the full profile as a dialog, keyed by the user's uid, with this fragment as its
        // target. A tap on a position that has no user does nothing.
        UserService.getUserForDisplayAt(position)?.let { user ->
            val args = bundleOf("userId" to user.uid)
            val dialog = ProfileFragment().apply {
                arguments = args
                setTargetFragment(this@MatchingFragment, 0)
            }
            dialog.show(fragmentManager, "ProfileFragment")
        }
    }

    // A like or super like is refused with a limit dialog when the current user isn't allowed to make it

    override fun shouldSwipeLeft(position: Int, cardView: View): Boolean {
        // Passing is never restricted. The default decision applies.
        return super.shouldSwipeLeft(position, cardView)
    }

    override fun shouldSwipeRight(position: Int, cardView: View): Boolean {
        // With no signed-in user the swipe is refused silently, with no dialog. A user who is not
        // allowed to like gets the limit dialog instead.
        AuthService.currentUser?.let {
            if (!it.isAllowedToLike) {
                val dialog = LikeLimitDialog()
                dialog.show(fragmentManager, "LikeLimitDialogFragment")
                return false
            }
        } ?: return false
        return true
    }

    override fun shouldSwipeUp(position: Int, cardView: View): Boolean {
        // Follows the same pattern as shouldSwipeRight, but uses the super-like allowance and
        // dialog.
        AuthService.currentUser?.let {
            if (!it.isAllowedToSuperLike) {
                val dialog = SuperLikeLimitDialog()
                dialog.show(fragmentManager, "SuperLikeLimitDialogFragment")
                return false
            }
        } ?: return false
        return true
    }

    override fun onCardSwipedUp(position: Int) {
        // Gestures and button clicks on each axis share one helper, so a swipe and a click on the
        // same card act the same way.
        superLikeCard(position)
    }

    override fun onClickUp(position: Int) {
        superLikeCard(position)
    }

    override fun onCardSwipedLeft(position: Int) {
        passCard(position)
    }

    override fun onClickLeft(position: Int) {
        passCard(position)
    }

    override fun onCardSwipedRight(position: Int) {
        likeCard(position)
    }

    override fun onClickRight(position: Int) {
        likeCard(position)
    }

    override fun onCardRewound(position: Int) {
        // Tells UserService which user came back onto the deck, provided the position still maps
        // to a user.
        UserService.getUserForDisplayAt(position)?.let {
            UserService.didRewind(it)
        }
    }
    override fun onEmptyDeck() {
        // Pulsing shows while the next batch loads. finishedLoadingUsers or outOfUsers stops it.
        startPulsingAnimation()
        UserService.loadUsers()
    }

    /*
     * Helpers
     */

    fun superLikeCard(position: Int) {
        // The action is skipped when the position no longer maps to a displayed user. In that case
        // no interstitial is counted either.
        val user = UserService.getUserForDisplayAt(position) ?: return
        UserService.superLikeUser(user, null)
        // A super like always attempts an interstitial, whatever the counter says.
        maybeShowInterstitial(true)
    }

    fun passCard(position: Int) {
        val user = UserService.getUserForDisplayAt(position) ?: return
        UserService.passUser(user, null)
        maybeShowInterstitial(false)
    }

    fun likeCard(position: Int) {
        val user = UserService.getUserForDisplayAt(position) ?: return
        UserService.likeUser(user, null)
        maybeShowInterstitial(false)
    }

    /*
     * View cache
     */

    private val viewCache = HashMap<Int, View>()

    override fun findCachedView(id: Int): View? {
        return viewCache.get(id) ?: run {
            // A missing view is not cached, so a later call after the view exists looks it up
            // again.
            val view = view?.findViewById<View>(id) ?: return null
            viewCache.put(id, view)
            return view
        }
    }

    override fun clearViews() {
        // Every cached view is dropped, so lookups after view recreation find the new views.
        viewCache.clear()
    }
}
