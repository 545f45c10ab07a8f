/*
 * Offers two account actions. Hiding sets UserSettings.showMe to false and navigates back.
 * Deleting calls AuthService.deleteAccount with a null argument and stays on this screen.
 */
package com.evmeren.Droplet.Fragments.Settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.UserSettings
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R

class DeleteAccountFragment : AnimatedFragment() {

    // UI & Init

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val contextView = inflater.inflate(R.layout.fragment_delete_account, container, false)

        // Holds the inflated view so the click handler can find the nav controller from it.
        contextView.findViewById<Button>(R.id.hideAccountButton).setOnClickListener(HideAccountListener(contextView))
        contextView.findViewById<Button>(R.id.deleteAccountButton).setOnClickListener(DeleteAccountListener)
        return contextView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Listener

    private object DeleteAccountListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // No navigation follows this call here.
            AuthService.deleteAccount(null)
        }
    }

    private class HideAccountListener(val targetView : View) : View.OnClickListener {
        override fun onClick(view: View?) {
            UserSettings.showMe = false
            targetView.findNavController().popBackStack()
        }
    }
}
