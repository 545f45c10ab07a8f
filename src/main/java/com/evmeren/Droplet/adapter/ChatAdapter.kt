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
import com.evmeren.Droplet.listener.ChatItemLongClickListener

/**
 * Conversations (chats with a last message) as rows: the opponent's photo and name, the last
 * message and an unread mark. Setting filter shows only the chats whose opponent's name holds it.
 */
class ChatAdapter(
        private val fragment: Fragment,
        private var chats: List<Chat>,
        filter: String?,
        private val clickListener: ChatClickListener,
        private val longClickListener: ChatItemLongClickListener
) : RecyclerView.Adapter<ChatAdapter.ChatHolder>() {

    var filter: String? = filter
        set(value) {
            field = value
            reloadChats()
        }

    class ChatHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = itemView.findViewById<ImageView>(R.id.chatImage)
        val nameLabel = itemView.findViewById<TextView>(R.id.chatName)
        val lastMessageLabel = itemView.findViewById<TextView>(R.id.chatLastMessage)
        val unreadIndicator = itemView.findViewById<View>(R.id.chatUnreadIndicator)
    }

    fun reloadChats() {
        chats = ChatService.getChats(filter)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = chats.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatHolder {
        val holder = ChatHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_cell, parent, false))
        holder.itemView.setOnClickListener { clickListener.onItemClick(it, holder.adapterPosition) }
        holder.itemView.setOnLongClickListener {
            longClickListener.onItemLongClick(it, holder.adapterPosition)
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: ChatHolder, position: Int) {
        val chat = chats[position]
        holder.nameLabel.text = chat.opponent.name
        holder.lastMessageLabel.text = when (chat.last_message_text) {
            "CHAT_LAST_MESSAGE_LOCATION_ATTACHMENT" -> "Sent a location"
            "CHAT_LAST_MESSAGE_ATTACHMENT" -> "Sent a photo"
            else -> chat.last_message_text
        }
        holder.unreadIndicator.visibility = if (chat.unreadCount > 0) View.VISIBLE else View.INVISIBLE
        chat.opponent.images.firstOrNull()?.let {
            ImageLoader.with(fragment).load(FirebaseStorage.getInstance().getReference(it)).circleCrop().into(holder.imageView)
        } ?: holder.imageView.setImageDrawable(null)
    }
}
