/*
 * Shows a privacy policy page in a WebView with agree and disagree buttons, and each button opens
 * a confirmation dialog that reports back here through the alert listener callbacks. Both dialogs
 * target this fragment with the same request code, so the outcome depends on which callback fires.
 * The agree dialog passes null in the fourth slot and the disagree dialog passes null in the
 * third. Agreeing stamps the current user's acceptance date and routes by setup progress.
 * Disagreeing logs out. Back presses are handled the same way as the disagree button.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.evmeren.Droplet.FragmentCallbacks
import com.evmeren.Droplet.Fragments.AlertActionListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.Model.CustomUser
import com.evmeren.Droplet.R
import java.util.Date

class PrivacyFragment : AnimatedFragment(), AlertActionListener, FragmentCallbacks.BackPressListener {

    /**
     * Both dialogs share this code, so the callbacks cannot tell them apart by it. The callback
     * parameter of the same name shadows this field.
     */
    val requestCode = 392

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_privacy, container, false)

        view.findViewById<Button>(R.id.disagreeButton).setOnClickListener {
            showDisagreeDialog()
        }

        view.findViewById<Button>(R.id.agreeButton).setOnClickListener {
            val agreeDialog = AlertDialogFragment.newInstance(
                getString(R.string.PRIVACY_AGREE_ALERT_TITLE),
                getString(R.string.PRIVACY_AGREE_ALERT_MESSAGE),
                getString(R.string.PRIVACY_AGREE_ALERT_AGREE_BUTTON),
                null,
                getString(R.string.PRIVACY_AGREE_ALERT_CANCEL_BUTTON)
            )
            // Setting the target fragment is what routes the dialog's button clicks back to
            // onPositiveClick or onDestructiveClick here.
            agreeDialog.setTargetFragment(this, requestCode)
            agreeDialog.show(fragmentManager, "AgreeAlertDialogFragment")
        }

        val webView = view.findViewById<WebView>(R.id.webView)
        // The client gets the root view rather than the WebView, so it can toggle the progress bar
        // that sits beside the page.
        webView.webViewClient = ProgressWebViewClient(view)
        view.findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.PRIVACY_URL))

        return view
    }

    fun showDisagreeDialog() {
        val disagreeDialog = AlertDialogFragment.newInstance(
            getString(R.string.PRIVACY_DISAGREE_ALERT_TITLE),
            getString(R.string.PRIVACY_DISAGREE_ALERT_MESSAGE),
            null,
            getString(R.string.PRIVACY_DISAGREE_ALERT_DISAGREE_BUTTON),
            getString(R.string.PRIVACY_DISAGREE_ALERT_CANCEL_BUTTON)
        )
        disagreeDialog.setTargetFragment(this, requestCode)
        disagreeDialog.show(fragmentManager, "DisagreeAlertDialogFragment")
    }

    /**
     * Always returns true, so the press is reported as handled and answered with the disagree
     * dialog instead of leaving the screen.
     */
    override fun onBackPressed(): Boolean {
        showDisagreeDialog()
        return true
    }

    override fun onPositiveClick(requestCode: Int) {

        // If there is no current user, or the user is not a CustomUser, the click does nothing: no
        // date is set and no navigation happens.
        val user = AuthService.currentUser as? CustomUser ?: return
        user.privacyAcceptedDate = Date()

        // Incomplete setup is checked before missing images, so a user lacking both goes to name
        // entry first. Both routes pop back to loginFragment without removing it, which drops this
        // screen from the stack.
        if (!user.userSetupComplete()) {
            findNavController().navigate(R.id.toNameEntryFragment, null, NavOptions.Builder()
                .setPopUpTo(R.id.loginFragment, false).build())
        } else if (user.images.size == 0) {
            findNavController().navigate(R.id.pictureEntryFragment, null, NavOptions.Builder()
                .setPopUpTo(R.id.loginFragment, false).build())
        } else {
            // This runs only when setup is complete and there is at least one image. A null
            // listener means nothing further happens.
            AuthService.listener?.didLogin()
        }
    }

    override fun onDestructiveClick(requestCode: Int) {
        AuthService.logout(null)
    }

    /**
     * Shows the progress bar while a page loads and hides it when the page finishes. this.view
     * refers to the held root view, not the WebView parameter.
     */
    class ProgressWebViewClient(private val view: View): WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            val progressBar = this.view.findViewById<ProgressBar>(R.id.privacyProgressBar)
            progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            val progressBar = this.view.findViewById<ProgressBar>(R.id.privacyProgressBar)
            progressBar.visibility = View.GONE
        }
    }
}
