package com.evmeren.Droplet.Fragments

import android.view.View

import java.util.TimerTask

import kotlinx.android.synthetic.main.fragment_menu.view.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

// Advances the premium pager to its next page, wrapping around at the end.
class SlideshowTask(private val view: View) : TimerTask() {
    override fun run() {
        // The timer runs off the main thread, so pager changes are posted to the UI thread.
        doAsync {
            uiThread {
                val currentIndex = view.menuPremiumViewPager?.currentItem
                val count = view.menuPremiumViewPager?.adapter?.count
                if (currentIndex != null && count != null) {
                    // Wraps to the first page: with 3 pages, index 2 goes to 0.
                    view.menuPremiumViewPager?.setCurrentItem((currentIndex + 1) % count, true)
                }
            }
        }
    }
}
