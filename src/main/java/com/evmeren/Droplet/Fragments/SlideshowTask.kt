/*
 * A timer task that advances a view's premium pager by one page; the timer thread only posts the
 * change to the UI thread, where the pager is read and updated.
 */
package com.evmeren.Droplet.Fragments

import android.support.v4.view.ViewPager
import android.view.View
import com.evmeren.Droplet.R

import java.util.TimerTask

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

// Advances the premium pager to its next page, wrapping around at the end.
class SlideshowTask(private val view: View) : TimerTask() {
    override fun run() {
        doAsync {
            uiThread {
                val pager = view.findViewById<ViewPager?>(R.id.menuPremiumViewPager)
                val currentIndex = pager?.currentItem
                val count = pager?.adapter?.count
                // Skips the step when the pager or its adapter is missing.
                if (currentIndex != null && count != null) {
                    // The modulo wraps to the start: with 3 pages, index 2 becomes (2 + 1) % 3 =
                    // 0.
                    pager?.setCurrentItem((currentIndex + 1) % count, true)
                }
            }
        }
    }
}
