/*
 * Shows the user's settings in sliders, switches and labels, and writes the user's edits back.
 * refreshSettings loads all controls on onStart and again whenever the current-user-updated
 * broadcast arrives. While the fragment is started, LocationService callbacks redraw only the
 * location label. Switches save to UserSettings only on a touch, so refreshSettings can set
 * isChecked without writing anything back. Distance and age save when a drag ends and set
 * shouldResetUsersOnStop, so onStop calls UserService.resetUsers once and then clears the flag.
 */
package com.evmeren.Droplet.Fragments.Settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.CardView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.LocationServiceListener
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserSettings
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.Fragments.limit.UpgradeDialogFragment
import com.evmeren.Droplet.R
import com.evmeren.Droplet.Utils.DistanceFormatter
import io.apptik.widget.MultiSlider
import org.jetbrains.anko.bundleOf

class SettingsFragment : AnimatedFragment(), LocationServiceListener {

    /**
     * The slider release handlers set this flag, and onStop reads and clears it, so several edits
     * in one visit cause a single reset.
     */
    private var shouldResetUsersOnStop = false

    /**
     * LocationService calls this only between addListener in onStart and removeListener in onStop,
     * so the label is redrawn only while the fragment is started.
     */
    override fun locationDidChange() {
        super.locationDidChange()
        updateLocationLabel()
    }

    /**
     * The slider listeners pass true, and onStop passes false once it has reset the users.
     */
    fun setResetUsersOnStop(resetUsersOnStop: Boolean) {
        this.shouldResetUsersOnStop = resetUsersOnStop
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver is registered on the application context in onCreate and unregistered in
        // onDestroy, so updates still arrive while the view is recreated; refreshSettings
        // tolerates a missing view.
        this.activity?.applicationContext?.let { appContext ->
            LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(this.userUpdatedReceiver, IntentFilter(DropletConstants.currentUserUpdatedBroadcast))
        }
    }

    /**
     * Only wires listeners here; the values are filled in later by refreshSettings in onStart,
     * once the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(BackClickListener(view))

        view.findViewById<Button>(R.id.settingsUpgradeButton).setOnClickListener {
            UpgradeDialogFragment().show(fragmentManager, "UpgradeDialogFragment")
        }

        view.findViewById<CardView>(R.id.locationCardView).setOnClickListener(LocationClickListener(view))

        // distanceSeekListener, ageThumbListener and ageTrackingListener are property
        // initializers, so they are already built when the instance is constructed, before this
        // method runs.
        view.findViewById<SeekBar>(R.id.distanceSlider).setOnSeekBarChangeListener(distanceSeekListener)

        view.findViewById<MultiSlider>(R.id.ageSlider).setOnThumbValueChangeListener(ageThumbListener)
        view.findViewById<MultiSlider>(R.id.ageSlider).setOnTrackingChangeListener(ageTrackingListener)

        view.findViewById<CardView>(R.id.interestedInCardView).setOnClickListener(InterestedInClickListener(view))

        // The switch and logout listeners are singleton objects because they need no view or
        // fragment; the navigating listeners take the root view to reach its nav controller.
        view.findViewById<SwitchCompat>(R.id.showMeSwitch).setOnCheckedChangeListener(ShowMeCheckedListener)
        view.findViewById<SwitchCompat>(R.id.matchNotificationsSwitch).setOnCheckedChangeListener(MatchNotificationsCheckedListener)
        view.findViewById<SwitchCompat>(R.id.messageNotificationsSwitch).setOnCheckedChangeListener(MessageNotificationsCheckedListener)
        view.findViewById<SwitchCompat>(R.id.inAppSoundsSwitch).setOnCheckedChangeListener(InAppSoundsCheckedListener)

        view.findViewById<Button>(R.id.termsButton).setOnClickListener {
            // The terms and privacy buttons open the same web view destination and differ only in
            // the URL passed under "urlToLoad".
            val bundle = bundleOf("urlToLoad" to getString(R.string.SETTINGS_TERMS_URL))
            view.findNavController().navigate(R.id.toWebViewFragment, bundle)
        }

        view.findViewById<Button>(R.id.privacyButton).setOnClickListener {
            val bundle = bundleOf("urlToLoad" to getString(R.string.SETTINGS_PRIVACY_URL))
            view.findNavController().navigate(R.id.toWebViewFragment, bundle)
        }

        view.findViewById<Button>(R.id.logoutButton).setOnClickListener(LogoutClickListener)
        view.findViewById<Button>(R.id.deleteButton).setOnClickListener(DeleteAccountClickListener(view))

        return view
    }

    override fun onStart() {
        super.onStart()
        // Registering here and removing in onStop means location callbacks, which touch the view,
        // arrive only while the fragment is started.
        LocationService.addListener(this)
        refreshSettings()
    }

    override fun onStop() {
        LocationService.removeListener(this)

        // Users are reset when the screen is left, not on each slider release; for example, moving
        // distance and then age twice still leads to one resetUsers call.
        if (this.shouldResetUsersOnStop) {
            UserService.resetUsers()
            setResetUsersOnStop(false)
        }

        super.onStop()
    }

    private class BackClickListener(private val view: View) : View.OnClickListener {
        override fun onClick(clickedView: View?) { this.view.findNavController().popBackStack() }
    }

    private class LocationClickListener(private val view: View) : View.OnClickListener {
        override fun onClick(v: View?) {
            this.view.findNavController().navigate(R.id.action_global_selectLocationFragment)
        }
    }

    private class InterestedInClickListener(private val view: View) : View.OnClickListener {
        override fun onClick(clickedView: View?) { this.view.findNavController().navigate(R.id.toInterestedInSelectFragment) }
    }

    private class DeleteAccountClickListener(private val view: View) : View.OnClickListener {
        override fun onClick(clickedView: View?) {
            this.view.findNavController().navigate(R.id.action_global_deleteAccountFragment)
        }
    }

    private object LogoutClickListener : View.OnClickListener {
        override fun onClick(clickedView: View?) { AuthService.logout(null) }
    }

    private object ShowMeCheckedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            // isPressed is true only while the user is touching the switch, so isChecked changes
            // made by refreshSettings, and a null button, return here without saving.
            if (button?.isPressed() != true) { return }
            UserSettings.showMe = isChecked
        }
    }

    private object MatchNotificationsCheckedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            if (button?.isPressed() != true) { return }
            UserSettings.matchNotifications = isChecked
        }
    }

    private object MessageNotificationsCheckedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            if (button?.isPressed() != true) { return }
            UserSettings.messageNotifications = isChecked
        }
    }

    private object InAppSoundsCheckedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            if (button?.isPressed() != true) { return }
            UserSettings.inAppSounds = isChecked
        }
    }

    /**
     * refreshSettings reaches the view only through view?., so a broadcast that arrives while no
     * view exists updates no controls.
     */
    private val userUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshSettings()
        }
    }

    private val distanceSeekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Runs for every progress change, including the one set by refreshSettings, and only
            // redraws the label; the progress is multiplied by 1000 before formatting, so 25 is
            // passed as 25000.0f.
            this@SettingsFragment.view?.findViewById<TextView>(R.id.distanceLabel)?.text =
                DistanceFormatter.formatDistanceRounded(progress * 1000.0f)
        }
        override fun onStartTrackingTouch(seekbar: SeekBar?) {}
        // Saves only when the drag ends, storing the raw progress, which is the same value
        // refreshSettings later reads back into the slider.
        override fun onStopTrackingTouch(seekbar: SeekBar?) {
            seekbar?.let {
                UserSettings.maxDistance = it.progress
                setResetUsersOnStop(true)
            }
        }
    }

    private val ageThumbListener = object : MultiSlider.OnThumbValueChangeListener {
        // Fires for user drags and for the setValue calls in refreshSettings, so it only redraws
        // the label and never persists.
        override fun onValueChanged(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, thumbIndex: Int, value: Int) {
            updateAgeRange(false)
        }
    }

    private val ageTrackingListener = object : MultiSlider.OnTrackingChangeListener {
        override fun onStartTrackingTouch(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, value: Int) {}
        // Both thumbs are saved when the drag ends, whichever thumb moved.
        override fun onStopTrackingTouch(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, value: Int) {
            updateAgeRange(true)
            setResetUsersOnStop(true)
        }
    }

    /**
     * If there is no current user the thumbs keep their old values, but the labels and the
     * UserSettings-backed controls are still refreshed.
     */
    fun refreshSettings() {
        // Initialize age slider values
        AuthService.currentUser?.let { currentUser ->
            this.view?.findViewById<MultiSlider>(R.id.ageSlider)?.getThumb(0)?.setValue(currentUser.minAge.toInt())
            this.view?.findViewById<MultiSlider>(R.id.ageSlider)?.getThumb(1)?.setValue(currentUser.maxAge.toInt())
        }

        // Redraws the age label even when the thumbs were not set above, for example when there is
        // no current user.
        updateAgeRange(false)
        updateLocationLabel()
        updateInterestedInLabel()

        // Setting progress fires onProgressChanged, which updates the distance label; no touch
        // tracking happens, so nothing is saved.
        this.view?.findViewById<SeekBar>(R.id.distanceSlider)?.progress = UserSettings.maxDistance
        this.view?.findViewById<SwitchCompat>(R.id.showMeSwitch)?.isChecked = UserSettings.showMe
        this.view?.findViewById<SwitchCompat>(R.id.matchNotificationsSwitch)?.isChecked = UserSettings.matchNotifications
        this.view?.findViewById<SwitchCompat>(R.id.messageNotificationsSwitch)?.isChecked = UserSettings.messageNotifications
        this.view?.findViewById<SwitchCompat>(R.id.inAppSoundsSwitch)?.isChecked = UserSettings.inAppSounds
    }

    fun updateLocationLabel() {
        // An activeLocation of -1 means the current location is used, any other value an explorer location
        if (UserSettings.activeLocation == -1) {
            // Current location
            this.view?.findViewById<TextView>(R.id.locationHeading)?.setText(getString(R.string.SETTINGS_LOCATION_CURRENT_LOCATION_HEADING))
        } else {
            // Explorer location
            this.view?.findViewById<TextView>(R.id.locationHeading)?.setText(getString(R.string.SETTINGS_LOCATION_EXPLORER_LOCATION_HEADING))
        }

        // Shows the name of whichever location LocationService.searchLocation returns, under
        // either heading.
        this.view?.findViewById<TextView>(R.id.currentLocationLabel)?.setText(LocationService.searchLocation()?.name)
    }

    fun updateInterestedInLabel() {
        // If there is no current user, or interestedIn matches none of the three raw values, no
        // branch runs and the label keeps its previous text.
        when {
            AuthService.currentUser?.interestedIn == Gender.male.rawValue -> {
                this.view?.findViewById<TextView>(R.id.interestedInLabel)?.text = getString(R.string.SETTINGS_INTERESTED_IN_SELECT_MEN)
            }
            AuthService.currentUser?.interestedIn == Gender.female.rawValue -> {
                this.view?.findViewById<TextView>(R.id.interestedInLabel)?.text = getString(R.string.SETTINGS_INTERESTED_IN_SELECT_WOMEN)
            }
            AuthService.currentUser?.interestedIn == Gender.maleAndFemale.rawValue -> {
                this.view?.findViewById<TextView>(R.id.interestedInLabel)?.text = getString(R.string.SETTINGS_INTERESTED_IN_SELECT_MEN_WOMEN)
            }
        }
    }

    /**
     * Reads both thumbs from the view. Without a view, neither the label nor the user changes.
     * Callers pass false for live redraws and true when a drag ends.
     */
    fun updateAgeRange(persist: Boolean) {
        this.view?.let {
            val minAge: Int = it.findViewById<MultiSlider>(R.id.ageSlider).getThumb(0).value
            val maxAge: Int = it.findViewById<MultiSlider>(R.id.ageSlider).getThumb(1).value

            // For example, thumbs at 25 and 62 show "25 - 60+", and 25 and 45 show "25 - 45"; the
            // stored maximum stays the real thumb value, here 62.
            if (maxAge >= 60) { // Max age limit is 60+
                it.findViewById<TextView>(R.id.ageLabel).text = "$minAge - 60+"
            } else {
                it.findViewById<TextView>(R.id.ageLabel).text = "$minAge - $maxAge"
            }

            if (persist) {
                // Writes to AuthService.currentUser, converting to Long for its age fields; with
                // no current user these assignments do nothing.
                AuthService.currentUser?.minAge = minAge.toLong()
                AuthService.currentUser?.maxAge = maxAge.toLong()
            }
        }
    }

    /**
     * Only calls super; the broadcast receiver stays registered until onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the application context, matching the context the receiver was registered with in
        // onCreate.
        activity?.applicationContext?.let { appContext ->
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this.userUpdatedReceiver)
        }
    }
}
