/*
 * Sizes a ViewPager to the height of its tallest child. Each child is measured with an unbounded
 * height, and the largest result becomes an exact height spec. The normal ViewPager measurement
 * then runs with that spec.
 */
package com.evmeren.Droplet.UI

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class WrappingViewPager : ViewPager {
    constructor (context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?): super(context, attributeSet)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // UNSPECIFIED lets each child report its natural height instead of being limited by
            // the pager's own height.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val height = child.measuredHeight
            if (height > maxHeight) {
                maxHeight = height
            }
        }

        // With no children, or with every child measuring zero, the incoming spec is kept, so the
        // pager measures as usual.
        val newHeightMeasuredSpec = if (maxHeight != 0) {
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
        } else {
            heightMeasureSpec
        }

        super.onMeasure(widthMeasureSpec, newHeightMeasuredSpec)
    }
}
