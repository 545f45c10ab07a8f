package com.evmeren.Droplet.Utils

import android.content.res.Resources

/**
 * Converts density-independent pixels to screen pixels.
 */
object DimensionUtils {
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
}
