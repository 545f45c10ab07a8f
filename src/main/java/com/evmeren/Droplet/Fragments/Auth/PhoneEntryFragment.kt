/*
 * Collects a phone number, prefixes it with the dial code chosen in the country spinner, and
 * starts a phone login on a background thread through AuthService. The result comes back through
 * receivedPhoneVerificationResult. onStart registers this fragment as AuthService's verification
 * handler, so it must run before any submit. The spinner is preset from the "extra_params" bundle
 * in the fragment arguments. A returned verification id is saved on LaunchActivity and passed on
 * to the code entry screen, while an error re-enables the form and shows a dialog.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.PhoneVerificationHandler
import com.google.firebase.auth.PhoneAuthCredential
import com.evmeren.Droplet.Activities.LaunchActivity
import com.evmeren.Droplet.FragmentCallbacks.BackPressListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.Model.CountryData
import com.evmeren.Droplet.R
import com.evmeren.Droplet.UI.CountryListSpinner
import com.evmeren.Droplet.Utils.ErrorMessages
import com.evmeren.Droplet.Utils.PhoneNumberParser
import java.util.Locale
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync

class PhoneEntryFragment : AnimatedFragment(), PhoneVerificationHandler, BackPressListener {

    /**
     * Enables the continue button only while the field holds at least one character; requireView
     * means it must only fire while the view exists.
     */
    private val phoneTextWatcher = object : TextWatcher {

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            requireView().findViewById<Button>(R.id.continueButton).isEnabled = s.isNullOrEmpty().not()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun afterTextChanged(s: Editable?) { }
    }

    /**
     * Stays null until the first submit. Afterwards it holds the full number that the result
     * callback saves and forwards, and other classes can read it.
     */
    var phoneNumber: String? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_phone_entry, container, false)

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            findNavController().popBackStack()
        }

        view.findViewById<EditText>(R.id.phoneEntryField).addTextChangedListener(phoneTextWatcher)

        view.findViewById<Button>(R.id.continueButton).setOnClickListener {
            submitPhoneNumber()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCountrySpinner()
    }

    override fun onStart() {
        super.onStart()
        // Registering on every start makes sure the login result reaches this instance, including
        // after returning from another screen.
        AuthService.phoneVerificationHandler = this

        requireView().findViewById<EditText>(R.id.phoneEntryField).let {
            it.requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onResume() {
        super.onResume()
        // With adjust-resize the layout shrinks above the soft keyboard instead of being covered
        // by it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * Hides the keyboard and drops any verification saved on LaunchActivity. Returning false
     * leaves the back navigation itself to the caller.
     */
    override fun onBackPressed(): Boolean {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.phoneEntryField).windowToken, 0)

        (activity as? LaunchActivity)?.clearVerification()

        return false
    }

    private fun applyCountryInfo(info: CountryData) {
        // The Locale has an empty language and only the country ISO code, which is all the spinner
        // needs besides the dial code.
        requireView().findViewById<CountryListSpinner>(R.id.countryCodeButton).setCountry(Locale("", info.countryIso), info.dialCode)
    }
    private fun setupCountrySpinner() {
        // The fragment must have been created with arguments; the nested "extra_params" bundle
        // itself may be null.
        val bundle = arguments!!.getBundle("extra_params")
        val countryListSpinner = requireView().findViewById<CountryListSpinner>(R.id.countryCodeButton)
        countryListSpinner.loadFromBundle(bundle)
        // Prefill runs after loadFromBundle, so any country it applies is the last one set on the
        // spinner.
        prefillCountry()
        // Replaces the spinner's click handling with a no-op
        countryListSpinner.setOnClickListener { }
    }

    /**
     * Sources are tried in order: a full number, then ISO plus national number, then ISO alone. An
     * ISO-only entry gets an empty country name and the dial code from
     * PhoneNumberParser.countryCode turned into a string. If nothing is present, the spinner is
     * left as loadFromBundle set it.
     */
    private fun prefillCountry() {
        var cached: String? = null
        var cachedCountryIso: String? = null
        var cachedNumber: String? = null

        arguments!!.getBundle("extra_params")?.let { args ->
            cached = args.getString("extra_phone_number")
            cachedCountryIso = args.getString("extra_country_iso")
            cachedNumber = args.getString("extra_national_number")
        }

        var parsedDetails: CountryData? = null

        if (cached.isNullOrEmpty().not()) {
            parsedDetails = PhoneNumberParser.parse(cached!!)
        } else if (cachedCountryIso.isNullOrEmpty().not() && cachedNumber.isNullOrEmpty().not()) {
            parsedDetails = PhoneNumberParser.parse(cachedCountryIso!!, cachedNumber!!)
        } else if (cachedCountryIso.isNullOrEmpty().not()) {
            parsedDetails = CountryData(countryName = "", countryIso = cachedCountryIso!!, dialCode = PhoneNumberParser.countryCode(cachedCountryIso!!).toString())
        }


        parsedDetails?.let {
            applyCountryInfo(it)
        }
    }

    /**
     * Builds "+" followed by the spinner's dial code and the raw field text, so dial code 44 and
     * text 7700900123 give +447700900123. No characters are stripped.
     */
    fun submitPhoneNumber() {
        requireView().findViewById<CountryListSpinner>(R.id.countryCodeButton).let { ccs ->
            phoneNumber = "+${ccs.selectedCountryInfo.dialCode}${requireView().findViewById<EditText>(R.id.phoneEntryField).text.toString()}"
        }

        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.phoneEntryField).windowToken, 0)
        requireView().findViewById<EditText>(R.id.phoneEntryField).clearFocus()

        // The spinner shows and the button stays disabled until the callback's error branch turns
        // them back.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.continueButton).isEnabled = false

        // The login runs off the main thread; its outcome arrives only through
        // receivedPhoneVerificationResult.
        doAsync {
            AuthService.loginWithPhone(phoneNumber!!)
        }
    }

    /**
     * Work moves to the UI thread because the callback's thread isn't fixed here, and nothing runs
     * if the activity is gone. The first matching branch wins: a credential only clears the saved
     * verification, a verification id needs a submitted number, and an error comes last. If all
     * three are null, nothing changes.
     */
    override fun receivedPhoneVerificationResult(credential: PhoneAuthCredential?, verificationId: String?, error: Error?) {

        activity?.runOnUiThread {
            when {
                credential != null -> {
                    (activity as? LaunchActivity)?.clearVerification()
                }
                verificationId != null && phoneNumber != null -> {
                    (activity as? LaunchActivity)?.saveVerification(verificationId, phoneNumber!!)

                    // The same id and number just saved on LaunchActivity go to the code entry
                    // screen under "verificationID" and "phoneNumber".
                    val extras = bundleOf("verificationID" to verificationId, "phoneNumber" to phoneNumber!!)
                    view?.findNavController()?.navigate(R.id.action_global_codeEntryFragment, extras)
                }
                error != null -> {
                    view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    view?.findViewById<Button>(R.id.continueButton)?.isEnabled = true

                    Log.d("DropletDebug", "Error logging in with phone: ${error.message}")
                    // The dialog text is derived from error.cause, not from the message logged
                    // above.
                    AlertDialogFragment.newInstance(title = "Error",
                                                            message = ErrorMessages.getErrorMessage(error.cause),
                                                            positiveTitle = "Close",
                                                            destructiveTitle = null,
                                                            cancelTitle = null).show(fragmentManager, "AlertDialogFragment")
                    view?.findViewById<EditText>(R.id.phoneEntryField)?.requestFocus()
                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
