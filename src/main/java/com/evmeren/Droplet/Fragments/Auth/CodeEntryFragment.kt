/*
 * Runs the code-entry step of phone sign-in. It shows a six-slot code field, sends a complete code
 * to Firebase as a phone credential, and offers a resend button that unlocks one minute after
 * timerStartDate. The verification ID and phone number come from the fragment arguments, or from
 * the activity's private preferences when the arguments lack them. The fragment registers as
 * AuthService's verification handler in onStart, and a new ID from a resend replaces the stored
 * one and restarts the countdown. Typing the sixth digit submits automatically, and a failed
 * sign-in or a failed resend opens an AlertDialogFragment.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController

import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.PhoneVerificationHandler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.evmeren.Droplet.Activities.LaunchActivity
import com.evmeren.Droplet.Fragments.AlertActionListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R
import com.evmeren.Droplet.UI.CodeEntryEditText
import com.evmeren.Droplet.Utils.ErrorMessages

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.util.Collections
import java.util.Date

class CodeEntryFragment: AnimatedFragment(), PhoneVerificationHandler, AlertActionListener {
    /**
     * Anchor for the resend countdown. It is set on creation and reset only when a new
     * verification ID arrives, so stopping and restarting the fragment resumes the same minute
     * rather than starting a fresh one.
     */
    lateinit var timerStartDate: Date
    private var verificationId:String? = null
    var phoneNumber: String? = null
        private set
    private var resendTimer:CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.timerStartDate = Date()
        // Arguments take priority, and preferences are read only when the argument is missing. If
        // both are missing the ID stays null, and submitCode then sends the user back to the login
        // screen.
        this.verificationId = this.arguments?.getString("verificationID") ?: activity?.getPreferences(Context.MODE_PRIVATE)?.getString("verificationID", null)
        this.phoneNumber = this.arguments?.getString("phoneNumber") ?: activity?.getPreferences(Context.MODE_PRIVATE)?.getString("phoneNumber", null)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_code_entry, container, false)
        this.setupCodeEntryField(view)

        // Continue starts disabled and is switched by the text watcher as the count of digits
        // reaches or leaves six.
        view.findViewById<Button>(R.id.continueButton).isEnabled = false

        // back button
        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            (activity as? LaunchActivity)?.clearVerification()
            findNavController().popBackStack()
        }

        view.findViewById<Button>(R.id.continueButton).setOnClickListener {
            this.submitCode(this.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).getUnspacedText().toString())
        }

        view.findViewById<Button>(R.id.resendCodeButton).setOnClickListener {
            // With no phone number there is nothing to resend, so the button only navigates back.
            this.phoneNumber?.let { phoneNumber ->
                view.findViewById<Button>(R.id.resendCodeButton).isEnabled = false
                view?.findViewById<ProgressBar>(R.id.codeEntryProgressBar)?.visibility = View.VISIBLE
                // The result arrives later through receivedPhoneVerificationResult, which hides
                // the progress bar and restarts the countdown on success.
                AuthService.loginWithPhone(phoneNumber)
            } ?: run { view.findNavController().popBackStack() }
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        AuthService.phoneVerificationHandler = this

        // Runs on every start because onStop cancels the timer; the remaining time is recomputed
        // from timerStartDate.
        startResendCountdown()
    }

    override fun onStop() {
        // onStart starts the countdown again.
        this.resendTimer?.cancel()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        this.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).requestFocus()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField), InputMethodManager.SHOW_IMPLICIT)
        // Resize mode shrinks the window above the keyboard so the field and buttons stay visible.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun startResendCountdown() {
        // Example: with the start at T and now at T+45s, timeLeft is 15000 ms. At T+70s it is
        // negative, so the button is enabled at once and no timer is created.
        var timerEnd = this.timerStartDate.time + (1000 * 60)
        val timeLeft = timerEnd - Date().time
        if (timeLeft <= 0) {
            view?.findViewById<Button>(R.id.resendCodeButton)?.text = String.format(getString(R.string.LOGIN_CODE_ENTRY_RESEND_BUTTON))
            view?.findViewById<Button>(R.id.resendCodeButton)?.isEnabled = true
            return
        }

        // Ticks every 200 ms. Integer division truncates, so 14900 ms shows as 14 seconds.
        this.resendTimer = object: CountDownTimer(timeLeft, 200) {
            override fun onTick(msLeft: Long) {
                val secondsLeft =  (msLeft / 1000)
                view?.findViewById<Button>(R.id.resendCodeButton)?.text = String.format(getString(R.string.LOGIN_CODE_ENTRY_RESEND_BUTTON_TIMER), secondsLeft)

            }

            override fun onFinish() {
                view?.findViewById<Button>(R.id.resendCodeButton)?.text = String.format(getString(R.string.LOGIN_CODE_ENTRY_RESEND_BUTTON))
                view?.findViewById<Button>(R.id.resendCodeButton)?.isEnabled = true
            }
        }
        this.resendTimer?.start()
    }

    fun setupCodeEntryField(view: View?) {

        //load initial box
        view?.findViewById<CodeEntryEditText>(R.id.codeEntryField)?.let {
            // Six dashes act as placeholders, one per digit.
            it.setText("------")
        }

        //set initial cursor position
        view?.findViewById<CodeEntryEditText>(R.id.codeEntryField)?.let {
            it.setSelection(0)
        }


        view?.findViewById<CodeEntryEditText>(R.id.codeEntryField)?.let { editText ->
            editText.addTextChangedListener(object: TextWatcher {
                override fun onTextChanged(str: CharSequence?, start: Int, before: Int, count: Int) {
                    // Rebuilds the whole field on every edit. Example: typing "1" at the start of
                    // "------" gives "1------", which is stripped to "1", padded to "1-----", and
                    // leaves the cursor at index 1.
                    val newCode = str.toString().replace(" ", "").replace("-", "")
                    val newCodeTrimmed = newCode.substring(0, Math.min(newCode.length, 6))
                    val numTextFields = 6 - newCodeTrimmed.length
                    val endString = TextUtils.join("", Collections.nCopies(numTextFields, "-"))

                    // Removing the watcher before setText keeps the rewrite from calling
                    // onTextChanged again recursively. It is added back afterwards.
                    this@CodeEntryFragment.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).removeTextChangedListener(this)

                    this@CodeEntryFragment.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).setText(newCodeTrimmed+endString)
                    this@CodeEntryFragment.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).setSelection(newCodeTrimmed.length)

                    this@CodeEntryFragment.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).addTextChangedListener(this)

                    // The sixth digit triggers submission straight away, without a tap on
                    // continue.
                    if (newCodeTrimmed.length == 6) this@CodeEntryFragment.onCodeComplete()
                    else this@CodeEntryFragment.disableContinueButton()
                }

                override fun beforeTextChanged(str: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })
        }


        view?.findViewById<CodeEntryEditText>(R.id.codeEntryField)?.let {
            it.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                val newText = this@CodeEntryFragment.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).text.toString()
                val code = newText.replace(" ", "").replace("-", "")

                // On focus changes the cursor moves to the first empty slot, capped at 6, so
                // typing cannot start inside the dashes.
                val selection = Math.min(code.length, 6)
                this@CodeEntryFragment.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).setSelection(selection)
            }
        }
    }

    fun onCodeComplete() {
        this.view?.findViewById<Button>(R.id.continueButton)?.isEnabled = true
        // Enabling continue here is brief, because submitCode disables it again at once.
        val code = this.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).getUnspacedText().toString()
        this.submitCode(code)
    }

    fun disableContinueButton() {
        this.view?.findViewById<Button>(R.id.continueButton)?.isEnabled = false
    }

    fun submitCode(code: String) {
        // Continue stays disabled while the request is running and is re-enabled only in the
        // failure branch.
        view?.findViewById<Button>(R.id.continueButton)?.isEnabled = false
        view?.findViewById<Button>(R.id.continueButton)?.isSelected = true
        view?.findViewById<ProgressBar>(R.id.codeEntryProgressBar)?.visibility = View.VISIBLE

        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(this.requireView().findViewById<CodeEntryEditText>(R.id.codeEntryField).windowToken, 0)
        this.verificationId?.let {
            // Pairs the stored verification ID with the typed code. Firebase checks them together
            // during sign-in.
            val credential = PhoneAuthProvider.getCredential(it, code)
            doAsync()
            {
                // The failure handling switches to the UI thread and runs only while
                // fragmentManager is non-null, which means the fragment is still attached. The
                // success listener only clears the saved verification.
                FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnFailureListener { error ->
                        uiThread {
                            this@CodeEntryFragment.fragmentManager?.let { fragmentManager ->
                                this@CodeEntryFragment.view?.findViewById<Button>(R.id.continueButton)?.isEnabled = true
                                this@CodeEntryFragment.view?.findViewById<ProgressBar>(R.id.codeEntryProgressBar)?.visibility = View.GONE
                                AlertDialogFragment.newInstance("Error", ErrorMessages.getErrorMessage(error), "Close", null, null).show(
                                    fragmentManager,
                                    "AlertDialogFragment"
                                )
                            }
                        }
                    }
                    .addOnSuccessListener { _ ->
                        (activity as? LaunchActivity)?.clearVerification()
                    }
            }
        } ?: run {
            (activity as? LaunchActivity)?.clearVerification()
            // Without a verification ID no credential can be built, so the stored verification is
            // cleared and the back stack is popped to loginFragment, which stays on the stack.
            view?.findNavController()?.popBackStack(R.id.loginFragment, false)
        }
    }

    override fun onPositiveClick(requestCode: Int) {
        // Closing the alert with its positive action leaves this screen.
        view?.findNavController()?.popBackStack()
    }

    override fun receivedPhoneVerificationResult(credential: PhoneAuthCredential?, verificationID: String?, error: Error?) {
        // A non-null credential arrives without a typed code, and this handler only clears the
        // saved verification.
        if (credential != null) {
            (activity as? LaunchActivity)?.clearVerification()
        } else if (verificationID != null) {

            view?.findViewById<ProgressBar>(R.id.codeEntryProgressBar)?.visibility = View.GONE
            // The new ID replaces the old one for later submits and is persisted through the
            // activity, so a recreated fragment can read it back.
            this.verificationId = verificationID

            (activity as? LaunchActivity)?.saveVerification(verificationID, null)

            this.timerStartDate = Date()
            startResendCountdown()
        } else {
            view?.findViewById<ProgressBar>(R.id.codeEntryProgressBar)?.visibility = View.GONE
            Log.d("DropletDebug", "Error logging in with phone: ${error?.message}")
            // The dialog message is built from the error's cause rather than from the error
            // itself.
            AlertDialogFragment.newInstance("Error", ErrorMessages.getErrorMessage(error?.cause), "Close", null, null).show(
                fragmentManager,
                "AlertDialogFragment"
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
