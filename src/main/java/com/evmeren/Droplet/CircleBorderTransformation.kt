/*
 * Glide bitmap transformation that circle-crops an image and surrounds it with a solid ring of the
 * given width and colour. transform crops through TransformationUtils, then drawBorder paints the
 * ring on a larger canvas. equals, hashCode and updateDiskCacheKey all include both border values,
 * so Glide caches each width and colour separately.
 */
package com.evmeren.Droplet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

class CircleBorderTransformation(bWidth: Int, bColor: Int) : BitmapTransformation() {
    private var borderWidth: Int = bWidth
    private var borderColor: Int = bColor
    private val cacheKey: String = "com.bumptech.glide.load.resource.bitmap.CircleCropBorder"
    private val cacheKeyBytes = cacheKey.toByteArray(Key.CHARSET)

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val bitmap = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
        return this.drawBorder(bitmap, this.borderWidth, this.borderColor)
    }

    override fun equals(other: Any?): Boolean {
        return other is CircleBorderTransformation && other.borderWidth == borderWidth && other.borderColor == borderColor
    }

    override fun hashCode(): Int {
        return (this.cacheKey.hashCode() * 31 + borderWidth) * 31 + borderColor
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(cacheKeyBytes)
        // The two 4-byte ints fill the 8-byte buffer exactly.
        messageDigest.update(ByteBuffer.allocate(8).putInt(borderWidth).putInt(borderColor).array())
    }

    protected fun drawBorder(srcBitmap: Bitmap, borderWidth: Int, borderColor: Int): Bitmap {

        // the circle-cropped source is square, so its width sizes both sides
        val output = Bitmap.createBitmap(
                srcBitmap.width + borderWidth * 2,
                srcBitmap.width + borderWidth * 2,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val floatBorderWidth = borderWidth.toFloat()

        canvas.drawBitmap(srcBitmap, floatBorderWidth, floatBorderWidth, null)

        val paint = Paint()
        paint.setColor(borderColor)
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(floatBorderWidth)
        paint.setAntiAlias(true)

        // Example: a 100 px crop with borderWidth 4 gives a 108 px canvas with the image at (4,4).
        // A 4 px stroke on a radius-52 circle centred at 54 covers radii 50 to 54, just outside
        // the image's edge.
        canvas.drawCircle(
                canvas.width / 2f,
                canvas.width / 2f,
                canvas.width / 2f - floatBorderWidth / 2,
                paint)
        // The cropped input is recycled here, so it must not be used after drawBorder returns.
        srcBitmap.recycle()
        return output
    }
}
