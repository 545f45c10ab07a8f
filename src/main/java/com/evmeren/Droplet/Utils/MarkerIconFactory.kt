package com.evmeren.Droplet.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Map marker icons drawn from a drawable, tinted with a colour.
 */
object MarkerIconFactory {
    fun createIcon(context: Context?, drawableRes: Int, colorRes: Int): BitmapDescriptor? {
        val drawable = context?.let { ContextCompat.getDrawable(it, drawableRes) }?.mutate() ?: return null
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes))
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1),
                drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
