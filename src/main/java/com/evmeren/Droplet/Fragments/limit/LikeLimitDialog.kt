/*
 * Shows the countdown until the current user's like limit lifts, along with an upgrade button.
 * onCreate sets the lift date, and onCreateView inflates the layout and hands its label and button
 * to the base class, whose onStart then runs the countdown.
 */
package com.evmeren.Droplet.Fragments.limit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.alvovia.dropletsdk.Services.AuthService
import com.evmeren.Droplet.R

import java.util.HashMap

class LikeLimitDialog : LimitDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val user = AuthService.currentUser
        // With no signed-in user or no like date, the base's existing date is kept; by default
        // that date is already past, so the dialog closes as soon as it starts.
        val limitLifted = user?.likeLimitLifted ?: getLimitLiftedDate()

        setLimitLiftedDate(limitLifted)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The returned view is discarded, but the call still makes the dialog window's background
        // transparent.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_like_limit_dialog, container, false)

        setCountdownLabel(view.findViewById(R.id.countdownLabel))
        view.findViewById<Button>(R.id.limitDialogUpgradeButton).apply {
            setOnClickListener {
                upgrade()
            }
        }

        return view
    }

    private var viewCache: HashMap<Int, View>? = null

    override fun findCachedView(viewId: Int): View? {
        viewCache = viewCache ?: HashMap()

        var view = viewCache?.get(viewId)

        if (view == null) {
            view = this.view?.findViewById(viewId) ?: return null
            viewCache?.put(viewId, view)
        }

        return view
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }
}
