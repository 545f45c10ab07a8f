/*
 * Pages through a list of Firebase Storage image paths. Each page gets a new ImageView that loads
 * the path at its position, is added to the container and is returned as that page's key.
 * destroyItem removes that same view.
 */
package com.evmeren.Droplet.Fragments.Profile

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.firebase.storage.FirebaseStorage
import com.evmeren.Droplet.ImageLoader

class ImagePagerAdapter(val images: List<String>) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val view = ImageView(container.context)

        ImageLoader.with(container.context).load(FirebaseStorage.getInstance().getReference(images[position])).into(view)

        container.addView(view)

        return view
    }

    override fun getCount(): Int {
        return images.count()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Page keys are always the ImageView built in instantiateItem.
        return view == obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because instantiateItem returns only ImageViews.
        container.removeView(obj as ImageView)
    }
}
