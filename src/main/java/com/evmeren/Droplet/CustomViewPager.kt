/*
 * ViewPager whose swiping can be switched off. When swipeEnabled is false, both touch hooks return
 * false, so the pager neither intercepts nor handles touches and its child views still receive
 * them.
 */
package com.evmeren.Droplet

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CustomViewPager : ViewPager {
    var swipeEnabled: Boolean = true

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.swipeEnabled) {
            super.onTouchEvent(event)
        } else false

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(event)
        }

        return false
    }
}
