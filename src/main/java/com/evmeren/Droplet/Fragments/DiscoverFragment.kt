/*
 * Shows the signed-in user's name, age and first profile image, rotates a premium pager on a
 * timer, and routes taps to navigation or an upgrade dialog. A local broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, so it outlives any single view and
 * refreshes the profile whenever the user or their image changes. The slideshow timer is tied to
 * the view instead: it is created in onCreateView and cancelled in onDestroyView. refreshProfile
 * takes a nullable view so it works on both the freshly inflated view and the fragment's current
 * one.
 */
package com.evmeren.Droplet.Fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.support.v4.view.ViewPager

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvovia.dropletsdk.Services.AuthService
import com.google.firebase.storage.FirebaseStorage
import com.alvovia.dropletsdk.DropletConstants
import com.evmeren.Droplet.R
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.adapter.PremiumPagerAdapter
import com.evmeren.Droplet.Fragments.limit.UpgradeDialogFragment
import com.evmeren.Droplet.safeToString

import java.util.Timer

class DiscoverFragment : AnimatedFragment() {
    /**
     * Holds only the current view's timer; it is replaced on each onCreateView and cancelled in
     * onDestroyView.
     */
    private var slideshowTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter()
        intentFilter.addAction(DropletConstants.userProfileImageUpdatedBroadcast)
        intentFilter.addAction(DropletConstants.currentUserUpdatedBroadcast)
        // The receiver field is already initialized here, because property initializers run at
        // construction, before onCreate.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(userChangedReceiver, intentFilter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_menu, container, false)

        with(view.findViewById<ViewPager>(R.id.menuPremiumViewPager)) {
            adapter = PremiumPagerAdapter(false, requireContext())
        }

        // Advances the premium pager every 4000 ms, starting 4000 ms after the view is created,
        // until the view is destroyed.
        slideshowTimer = Timer().apply { scheduleAtFixedRate(SlideshowTask(view), 4000, 4000) }

        view.findViewById<View>(R.id.profileImageView).setOnClickListener(ProfileClickListener(view))
        view.findViewById<View>(R.id.editProfileButton).setOnClickListener(EditProfileClickListener(view))
        view.findViewById<View>(R.id.settingsButton).setOnClickListener(SettingsClickListener(view))
        view.findViewById<View>(R.id.upgradeButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val dialogFragment = UpgradeDialogFragment()
                dialogFragment.show(fragmentManager, "UpgradeDialog")
            }
        })
        // Fills the header at once, since broadcasts arrive only on later changes; the inflated
        // view is passed because the fragment's view property is not yet set.
        refreshProfile(view)

        return view
    }

    private val userChangedReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Passes the fragment's view property, which is null when no view exists;
            // refreshProfile's safe calls then change nothing for a signed-in user.
            refreshProfile(view)
        }
    }

    fun refreshProfile(view: View?) {
        val currentUser = AuthService.currentUser
        if (currentUser != null) {
            view?.findViewById<TextView>(R.id.menuNameAgeLabel)?.let { nameAgeLabel ->
                val nameAgeText = "${currentUser.name} ${safeToString(currentUser.age)}"
                nameAgeLabel.text = nameAgeText
            }

            val imageView = view?.findViewById<ImageView>(R.id.profileImageView)
            // Only the first stored image reference is shown; a null or empty list gives null,
            // which clears the image below.
            val firImageUrl = AuthService.currentUser?.images?.firstOrNull()
            if (imageView != null) {
                if (firImageUrl != null) {
                    ImageLoader.with(this)
                            .load(FirebaseStorage.getInstance().getReference(firImageUrl))
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView)
                } else {
                    // Clears any image left from a previous user or earlier state.
                    imageView.setImageDrawable(null)
                }
            }
        } else {
            // Looks in the fragment's own view, which is null when no view exists.
            this.view?.findViewById<ImageView>(R.id.profileImageView)?.setImageDrawable(null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters from the same process-wide manager instance that registration used.
        activity?.applicationContext?.let { context ->
            LocalBroadcastManager.getInstance(context).unregisterReceiver(userChangedReceiver)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further ticks so SlideshowTask no longer touches the destroyed view.
        slideshowTimer?.cancel()
    }
}
