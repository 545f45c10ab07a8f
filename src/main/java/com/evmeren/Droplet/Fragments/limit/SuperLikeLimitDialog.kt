/*
 * Same countdown dialog as the like-limit one, but for the super-like limit: it reads the user's
 * superLikeLimitLifted date and inflates its own layout.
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

class SuperLikeLimitDialog : LimitDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val user = AuthService.currentUser
        // A missing user or date keeps the inherited date.
        val limitLifted = user?.superLikeLimitLifted ?: getLimitLiftedDate()

        setLimitLiftedDate(limitLifted)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_super_like_limit_dialog, container, false)

        // The label and button are found in the fresh view rather than through findCachedView,
        // because this.view is not yet set while onCreateView runs.
        setCountdownLabel(view.findViewById(R.id.countdownLabel))
        view.findViewById<Button>(R.id.limitDialogUpgradeButton).apply {
            setOnClickListener {
                upgrade()
            }
        }

        return view
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Looks each id up once in the current view and caches it; while there is no view, it returns
     * null and caches nothing.
     */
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

        // Cleared along with the view, so later lookups search the new view instead of returning
        // views from the destroyed one.
        clearViews()
    }
}
