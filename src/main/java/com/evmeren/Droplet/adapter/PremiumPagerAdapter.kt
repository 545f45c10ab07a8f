/*
 * Supplies the four pages of a ViewPager that presents premium features. Every page is inflated
 * from the same layout, and its image, title and subtitle are then chosen by position. The
 * inflated view is both added to the container and returned as the page key, which is why
 * isViewFromObject is a plain equality check and destroyItem can cast the key back to a View.
 */
package com.evmeren.Droplet.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evmeren.Droplet.R

/**
 * showImages applies to every page alike, and context is used only to read strings.
 */
class PremiumPagerAdapter(private val showImages: Boolean, private val context: Context): PagerAdapter() {
    override fun getCount(): Int {
        // Must match the when branches 0 to 3, or a page would keep the layout's default content.
        return 4
    }

    override fun isViewFromObject(v: View, obj: Any): Boolean {
        return v == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false so inflate returns the page view itself, which is attached below.
        val view = inflater.inflate(R.layout.pager_premium_features_likes, container, false)

        val imageView = view.findViewById<ImageView>(R.id.premiumPagerImageView)
        // GONE, unlike INVISIBLE, frees the image's layout space.
        imageView.visibility = if (showImages) View.VISIBLE else View.GONE

        // String resources are numbered from one, so position 2 gets the passport drawable with
        // HEADING_3 and SUBHEADING_3.
        when (position) {
            0 -> {
                view.findViewById<ImageView>(R.id.premiumPagerImageView).setImageResource(R.drawable.ic_upgradelikeslarge)
                view.findViewById<TextView>(R.id.premiumPagerTitle).text = context.getString(R.string.PREMIUM_SLIDER_HEADING_1)
                view.findViewById<TextView>(R.id.premiumPagerSubtitle).text = context.getString(R.string.PREMIUM_SLIDER_SUBHEADING_1)
            }

            1 -> {
                view.findViewById<ImageView>(R.id.premiumPagerImageView).setImageResource(R.drawable.ic_upgradesuperlikeslarge)
                view.findViewById<TextView>(R.id.premiumPagerTitle).text = context.getString(R.string.PREMIUM_SLIDER_HEADING_2)
                view.findViewById<TextView>(R.id.premiumPagerSubtitle).text = context.getString(R.string.PREMIUM_SLIDER_SUBHEADING_2)
            }

            2 -> {
                view.findViewById<ImageView>(R.id.premiumPagerImageView).setImageResource(R.drawable.ic_upgradepassportlarge)
                view.findViewById<TextView>(R.id.premiumPagerTitle).text = context.getString(R.string.PREMIUM_SLIDER_HEADING_3)
                view.findViewById<TextView>(R.id.premiumPagerSubtitle).text = context.getString(R.string.PREMIUM_SLIDER_SUBHEADING_3)
            }

            3 -> {
                view.findViewById<ImageView>(R.id.premiumPagerImageView).setImageResource(R.drawable.ic_upgraderewindlarge)
                view.findViewById<TextView>(R.id.premiumPagerTitle).text = context.getString(R.string.PREMIUM_SLIDER_HEADING_4)
                view.findViewById<TextView>(R.id.premiumPagerSubtitle).text = context.getString(R.string.PREMIUM_SLIDER_SUBHEADING_4)
            }
        }

        container.addView(view)

        return view
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because every key comes from instantiateItem and is the page view itself.
        container.removeView(obj as View)
    }
}
