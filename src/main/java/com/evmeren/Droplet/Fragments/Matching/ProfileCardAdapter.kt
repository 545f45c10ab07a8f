/*
 * Turns a list of User records into profile card views for a BaseAdapter host. getView inflates
 * the profile_card layout only when no recycled view is offered, keeps a DataViewHolder in the
 * view's tag, and has it bind the user at that position. Binding fills in the name and age, a work
 * or school line, the first image from Firebase Storage, and the super-like styling. setItems
 * replaces the whole list, and item ids are plain positions.
 */
package com.evmeren.Droplet.Fragments.Matching

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.alvovia.dropletsdk.Model.User
import com.google.firebase.storage.FirebaseStorage
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.R

class ProfileCardAdapter(private val mContext: Context, private var data : List<User>) : BaseAdapter() {

    /**
     * Looks up the card's child views once per inflated view. The same holder is reused for other
     * users, so bind must reset every field it sets.
     */
    class DataViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val containerLayout = itemView.findViewById<ConstraintLayout>(R.id.containingView)
        private val profileImage = itemView.findViewById<ImageView>(R.id.cardProfileImageView)
        private val nameLabel = itemView.findViewById<TextView>(R.id.cardNameLabel)
        private val schoolWorkLabel = itemView.findViewById<TextView>(R.id.cardSchoolWorkLabel)

        private val superLikeIcon = itemView.findViewById<ImageView>(R.id.superLikeIcon)

        private val leftTapView = itemView.findViewById<View>(R.id.leftImageTapView)
        private val rightTapView = itemView.findViewById<View>(R.id.rightImageTapView)

        fun bind(context: Context, user: User) {

            nameLabel.text = String.format("%s %d", user.name, user.age)

            // Work takes priority over school. With neither, the label is emptied and hidden so a
            // recycled card shows no old text.
            if (!user.work.isNullOrEmpty()) {
                schoolWorkLabel.visibility = View.VISIBLE
                schoolWorkLabel.text = user.work
            } else if (!user.school.isNullOrEmpty()) {
                schoolWorkLabel.visibility = View.VISIBLE
                schoolWorkLabel.text = user.school
            } else {
                schoolWorkLabel.text = ""
                schoolWorkLabel.visibility = View.GONE
            }

            user.images.firstOrNull()?.let {
                // The integer division runs first, so 480 dpi gives 480 / 160 * 15 = 45 px, while
                // 240 dpi gives 1 * 15 = 15 px.
                val radius = context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT * 15
                val wrapConfig = RequestOptions().transforms(CenterCrop(), RoundedCorners(radius))
                // The image string is a Firebase Storage path. It is cached on disk and cropped
                // before its corners are rounded.
                ImageLoader.with(context).load(FirebaseStorage.getInstance().getReference(it)).diskCacheStrategy(DiskCacheStrategy.ALL).apply(wrapConfig).into(profileImage)
            } ?: ImageLoader.with(context).clear(profileImage) // a reused view would keep the previous user's photo

            if (user.isSuperlike) {
                containerLayout.setBackgroundResource(R.drawable.profile_card_superlike_bg)
                superLikeIcon.visibility = View.VISIBLE
            } else {
                // Clearing the background and hiding the icon undoes super-like styling left on a
                // reused view by a previous user.
                containerLayout.background = null
                superLikeIcon.visibility = View.GONE
            }
        }
    }

    /**
     * Ids are positions, so their meaning changes whenever setItems replaces the list.
     */
    override public fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Throws for a position outside the list; getView and getItem both go through here.
     */
    public fun getUser(position: Int): User {
        return data[position]
    }

    fun setItems(data: List<User>) {
        this.data = data
        notifyDataSetInvalidated()
    }

    override fun getCount(): Int {
        return data.count()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val holder: DataViewHolder
        val view: View

        // Only a null convertView costs an inflation; the holder in the tag lets a reused view
        // skip the findViewById lookups.
        if (convertView == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.profile_card, parent, false)
            holder = DataViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as DataViewHolder
        }

        val user = getUser(position)
        holder.bind(mContext, user)

        return view
    }

    override fun getItem(position: Int): Any {
        return getUser(position)
    }
}
