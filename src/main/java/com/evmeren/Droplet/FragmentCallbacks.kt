package com.evmeren.Droplet

import android.view.View

/**
 * Callbacks that activities and adapters hand to fragments.
 */
interface FragmentCallbacks {

    /**
     * A destination that handles the back button itself. Returning true consumes the press.
     */
    interface BackPressListener {
        fun onBackPressed(): Boolean
    }

    /**
     * Row clicks of lists, and clicks on a message's attachment; each reports the row's position.
     */
    interface ChatClickListener {
        fun onItemClick(v: View, position: Int) {}
        fun onMessageClick(v: View, position: Int) {}
    }
}
