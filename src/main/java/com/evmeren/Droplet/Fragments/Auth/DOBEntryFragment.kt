/*
 * Collects the user's date of birth during sign-up. It fills the DatePicker from the current
 * user's stored birthdate, then on continue writes the picked date back onto that user and checks
 * `user.age` against `AppConstants.PremiumFlags.minimumAge()`. Users old enough go on to gender
 * entry. Otherwise an alert is shown with this fragment as its target, so either of its buttons
 * calls back into `onPositiveClick` or `onCancelClick`, which delete the account and return to the
 * login screen.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.evmeren.Droplet.AppConstants
import com.evmeren.Droplet.Fragments.AlertActionListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R
import java.util.Calendar
import java.util.Date

class DOBEntryFragment : AnimatedFragment(), AlertActionListener {

    fun getRequestCode(): Int {
        return requestCode
    }

    /**
     * Tags results coming back from the age alert; the callbacks only compare it for equality, so
     * any value unique among this fragment's dialogs works.
     */
    private val requestCode = 23049

    override fun onCreateView(
         inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_dobentry, container, false)
        val btn = view.findViewById<Button>(R.id.continueButton)
        // The picker always holds some date, so continue is usable from the start.
        btn.isEnabled = true
        // If they already have a DOB, set it
        val user = AuthService.currentUser
        val dobMaybe: Date? = user?.birthdate

        dobMaybe?.let {
            val cal = Calendar.getInstance()
            cal.setTime(it)
            val picker = view.findViewById<DatePicker>(R.id.dobDatePicker)
            // Both `Calendar.MONTH` and `DatePicker` months are zero-based, so no offset is
            // needed: a stored 5 March gives MONTH 2, which the picker shows as March.
            picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))
        }

        view.findViewById<ImageButton>(R.id.backButton)
            .setOnClickListener {
                findNavController().popBackStack()
            }

        // Watch for continue button click
        view.findViewById<Button>(R.id.continueButton)
            .setOnClickListener {
                // Read the picked date, add it to the user, and navigate to the next form fragment.
                val user = AuthService.currentUser
                val calendar = Calendar.getInstance()
                // The three-argument `set` changes only the year, month and day, so the stored
                // date keeps the current time of day.
                calendar.set(
                    requireView().findViewById<DatePicker>(R.id.dobDatePicker).year,
                    requireView().findViewById<DatePicker>(R.id.dobDatePicker).month,
                    requireView().findViewById<DatePicker>(R.id.dobDatePicker).dayOfMonth
                )
                val inputDate = calendar.time
                // With no signed-in user, the picked date is dropped and the click does nothing.
                if (user == null) {
                    return@setOnClickListener
                }
                user.birthdate = inputDate

                // Age is read only after the birthdate is assigned. A null age counts as 0 and
                // goes through the same minimum check.
                val userAge = user.age ?: 0

                if (userAge < AppConstants.PremiumFlags.minimumAge()) {
                    // Alert them
                    val dialog = AlertDialogFragment.newInstance(
                        getString(R.string.LOGIN_DOB_ENTRY_AGE_ALERT_TITLE),
                        getString(R.string.LOGIN_DOB_ENTRY_AGE_ALERT_MESSAGE),
                        getString(R.string.LOGIN_DOB_ENTRY_AGE_ALERT_CLOSE_BUTTON),
                        null,
                        null
                    )
                    // Set the listeners
                    dialog.setTargetFragment(this, this.getRequestCode())
                    // Show the dialog
                    dialog.show(fragmentManager, "Dialog")

                    // Returning here keeps an underage user from reaching gender entry while the
                    // alert is up.
                    return@setOnClickListener
                }

                // Navigate to gender choice
                findNavController().navigate(R.id.toGenderEntryFragment)
            }

        return view
    }

    /**
     * The request-code check limits the account deletion to results from the age alert.
     */
    override fun onPositiveClick(requestCode: Int) {
        // Delete the account
        if (requestCode == this.requestCode) {
            AuthService.deleteAccount(null)
            // Passing false pops everything above the login destination while keeping login itself
            // on screen.
            findNavController().popBackStack(R.id.loginFragment, false)
        }
    }

    /**
     * Cancel behaves exactly like the positive button, so either way out of the age alert ends
     * sign-up.
     */
    override fun onCancelClick(requestCode: Int) {
        // Delete the account

        if (requestCode == this.requestCode) {
            AuthService.deleteAccount(null)
            findNavController().popBackStack(R.id.loginFragment, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
