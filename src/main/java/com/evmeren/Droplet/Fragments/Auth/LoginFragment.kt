/*
 * Runs the login screen, which offers Facebook login, phone login and links to the terms and
 * privacy pages. A Facebook login starts from the button, comes back through onActivityResult into
 * callbackManager, and reaches facebookCallback. That callback passes the access token to
 * AuthService.loginWithFB while a blocking spinner is shown. onStart either resumes a phone
 * verification saved in the activity's preferences by pushing the phone and code screens, or shows
 * the spinner while LaunchActivity is loading the user. The single hud field is shared by all of
 * these paths: showProgress creates it and the callbacks and onStop dismiss it.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.kaopiz.kprogresshud.KProgressHUD
import com.evmeren.Droplet.Activities.LaunchActivity
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R
import com.evmeren.Droplet.Utils.ErrorMessages
import org.jetbrains.anko.bundleOf

class LoginFragment : AnimatedFragment() {

    /**
     * The one progress overlay for this fragment; the setter is private, so only showProgress
     * replaces it.
     */
    var hud: KProgressHUD? = null
        private set
    val callbackManager : CallbackManager = CallbackManager.Factory.create()
    val facebookCallback = object: FacebookCallback<LoginResult> {
        override fun onSuccess(res: LoginResult?) {
            // The spinner is dismissed inside the loginWithFB callback, so it stays up for the
            // whole server exchange.
            showProgress()

            res?.accessToken?.let { accessToken ->
                AuthService.loginWithFB(accessToken.token) { err ->
                    hud?.dismiss()
                    err?.let {
                        // Only a failure shows anything here; on success the callback just
                        // dismisses the spinner.
                        AlertDialogFragment.newInstance("Error", ErrorMessages.getErrorMessage(err.cause), "Close", null, null).show(fragmentManager, "AlertDialogFragment")
                    }
                }
            }
        }

        override fun onError(e: FacebookException?) {
            // Falls back to a fixed message when the exception or its localized message is null.
            AlertDialogFragment.newInstance("Error", e?.localizedMessage ?: "An unknown error occurred", "Close", null, null).show(fragmentManager, "AlertDialogFragment")
            hud?.dismiss()
        }

        override fun onCancel() {
            hud?.dismiss()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // A stored "verificationID" in the activity's private preferences means a phone
        // verification was started and not finished.
        val verificationID = activity?.getPreferences(Context.MODE_PRIVATE)?.getString("verificationID", null)

        if(verificationID != null) {
            val bundle = bundleOf("verificationID" to verificationID)

            // A phone verification is pending: rebuild the stack up to the code entry screen
            view?.findNavController()?.navigate(R.id.toPhoneEntryFragment, bundle)
            // Both destinations receive the same bundle, so the code entry screen gets the ID and
            // back returns to phone entry.
            view?.findNavController()?.navigate(R.id.toCodeEntryFragment, bundle)
        }
        else if((activity as? LaunchActivity)?.isLoadingUser() == true) {
            showProgress()
        }
    }

    override fun onStop() {
        super.onStop()

        // Dismissing here keeps the overlay from outliving the visible screen, whichever path
        // created it.
        hud?.dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)



        view.findViewById<Button>(R.id.facebookLoginButton).setOnClickListener {
            // The callback is registered just before login so the result routed through
            // callbackManager reaches facebookCallback.
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)

            // Passing this fragment makes the login result come back to this fragment's
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this, setOf("public_profile", "email", "user_birthday", "user_gender"))
        }

        view.findViewById<Button>(R.id.phoneLoginButton).setOnClickListener(PhoneLoginClickListener(view))

        view.findViewById<Button>(R.id.termsButton).setOnClickListener {
            // The terms and privacy buttons open the same web view destination and differ only in
            // urlToLoad.
            val bundle = bundleOf("urlToLoad" to getString(R.string.TERMS_URL))

            view.findNavController().navigate(R.id.toWebViewFragment, bundle)
        }

        view.findViewById<Button>(R.id.privacyButton).setOnClickListener {
            val bundle = bundleOf("urlToLoad" to getString(R.string.PRIVACY_URL))

            view.findNavController().navigate(R.id.toWebViewFragment, bundle)
        }

        return view
    }

    fun showProgress() {
        // onStart and a Facebook success can both call this; the guard stops a second overlay from
        // stacking on the first.
        if(hud?.isShowing == true) return

        // The overlay is not cancellable, so only code that calls dismiss can remove it.
        hud = KProgressHUD.create(context)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding the Facebook SDK never sees the result and facebookCallback
        // never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
