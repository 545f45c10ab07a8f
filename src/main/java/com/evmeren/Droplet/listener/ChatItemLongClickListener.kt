package com.evmeren.Droplet.listener

import android.view.View

/**
 * Long clicks on a chat row, reporting the row's position.
 */
interface ChatItemLongClickListener {
    fun onItemLongClick(v: View, position: Int)
}
