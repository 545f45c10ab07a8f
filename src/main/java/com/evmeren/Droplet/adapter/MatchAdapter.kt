package com.evmeren.Droplet.adapter

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Services.ChatService
import com.google.firebase.storage.FirebaseStorage
import com.evmeren.Droplet.FragmentCallbacks.ChatClickListener
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.R

/**
 * Matches without messages as cells with the opponent's photo and name. Setting filter shows only
 * the matches whose opponent's name holds it.
 */
class MatchAdapter(
        private val fragment: Fragment,
        private var matches: List<Chat>,
        filter: String?,
        private val clickListener: ChatClickListener
) : RecyclerView.Adapter<MatchAdapter.MatchHolder>() {

    var filter: String? = filter
        set(value) {
            field = value
            reloadMatches()
        }

    class MatchHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = itemView.findViewById<ImageView>(R.id.matchImage)
        val nameLabel = itemView.findViewById<TextView>(R.id.matchName)
    }

    fun reloadMatches() {
        matches = ChatService.getMatches(filter)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = matches.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchHolder {
        val holder = MatchHolder(LayoutInflater.from(parent.context).inflate(R.layout.match_cell, parent, false))
        holder.itemView.setOnClickListener { clickListener.onItemClick(it, holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: MatchHolder, position: Int) {
        val match = matches[position]
        holder.nameLabel.text = match.opponent.name
        match.opponent.images.firstOrNull()?.let {
            ImageLoader.with(fragment).load(FirebaseStorage.getInstance().getReference(it)).circleCrop().into(holder.imageView)
        } ?: holder.imageView.setImageDrawable(null)
    }
}
