package com.evmeren.Droplet.adapter

import android.content.res.ColorStateList
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ImageViewCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.MessageType
import com.alvovia.dropletsdk.Services.AuthService
import com.google.firebase.storage.FirebaseStorage
import com.evmeren.Droplet.FragmentCallbacks.ChatClickListener
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.R

/**
 * Binds one chat's messages to four row kinds, split by sender (current user or not) and by type
 * (text or anything else).
 */
class MessagesAdapter(private val fragment: Fragment, private var chat: Chat, private val listener: ChatClickListener) : RecyclerView.Adapter<ViewHolder>() {

    class IncomingTextHolder(view: View) : ViewHolder(view) {
        val profileImageView = itemView.findViewById<ImageView>(R.id.incomingTextMessageProfileImageView)
        val messageLabel = itemView.findViewById<TextView>(R.id.incomingTextMessageLabel)
        val dateLabel = itemView.findViewById<TextView>(R.id.incomingTextMessageDateLabel)
    }

    class IncomingAttachmentHolder(view: View) : ViewHolder(view) {
        val profileImageView = itemView.findViewById<ImageView>(R.id.incomingAttachmentMessageProfileImageView)
        val attachmentImageView = itemView.findViewById<ImageView>(R.id.incomingAttachmentImageView)
        val dateLabel = itemView.findViewById<TextView>(R.id.incomingAttachmentMessageDateLabel)
    }

    class OutgoingTextHolder(view: View) : ViewHolder(view) {
        val messageLabel = itemView.findViewById<TextView>(R.id.outgoingTextMessageLabel)
        val dateLabel = itemView.findViewById<TextView>(R.id.outgoingTextMessageDateLabel)
    }

    class OutgoingAttachmentHolder(view: View) : ViewHolder(view) {
        val attachmentImageView = itemView.findViewById<ImageView>(R.id.outgoingAttachmentImageView)

        val dateLabel = itemView.findViewById<TextView>(R.id.outgoingAttachmentMessageDateLabel)
    }

    /**
     * The codes 0 to 3 must agree with onCreateViewHolder and with the casts in onBindViewHolder.
     * If no user is signed in, uid is null, so every message with a non-null senderId counts as
     * incoming.
     */
    override fun getItemViewType(position: Int): Int {
        val message = chat.messages[position]
        return if (message.senderId != AuthService.currentUser?.uid) {
            // Every non-text type, location included, uses the attachment row.
            when (message.type) {
                MessageType.text -> 0

                else -> 1
            }

        } else {
            when (message.type) {
                MessageType.text -> 2

                else -> 3
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Code 0 falls to the else branch, as does any code outside 0 to 3.
        when (viewType) {
            // Incoming attachment
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.incoming_attachment_messsage, parent, false)
                return IncomingAttachmentHolder(view)
            }

            // Outgoing text
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.outgoing_text_message, parent, false)
                return OutgoingTextHolder(view)
            }

            // Outgoing attachment
            3 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.outgoing_attachment_message, parent, false)
                return OutgoingAttachmentHolder(view)
            }

            // Incoming text by default
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.incoming_text_message, parent, false)
                return IncomingTextHolder(view)
            }
        }

    }

    /**
     * Each cast below is safe only while itemViewType comes from getItemViewType's mapping.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = chat.messages[position]

        when (holder.itemViewType) {

            // Incoming text
            0 -> {
                val incomingTextMessageHolder = holder as IncomingTextHolder

                // Message
                incomingTextMessageHolder.messageLabel.text = message.text

                // Date
                val timestampString = DateUtils.getRelativeDateTimeString(
                        fragment.context,
                        message.timestamp.time,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.MINUTE_IN_MILLIS,
                        0
                )
                incomingTextMessageHolder.dateLabel.text = timestampString

                // Profile image
                chat.opponent.images.firstOrNull()?.let {
                    ImageLoader.with(fragment).load(FirebaseStorage.getInstance().getReference(it)).circleCrop().into(incomingTextMessageHolder.profileImageView)
                }
            }


            // Incoming attachment
            1 -> {
                val incomingAttachmentHolder = holder as IncomingAttachmentHolder

                // Date
                val timestampString = DateUtils.getRelativeDateTimeString(
                        fragment.context,
                        message.timestamp.time,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.MINUTE_IN_MILLIS,
                        0
                )
                incomingAttachmentHolder.dateLabel.text = timestampString

                // Profile image
                chat.opponent.images.firstOrNull()?.let {
                    ImageLoader.with(fragment).load(FirebaseStorage.getInstance().getReference(it)).circleCrop().into(incomingAttachmentHolder.profileImageView)
                }

                // The icon and tint are set whenever the row is a location. Any other attachment
                // clears the tint below, so a recycled location row does not tint a thumbnail.
                if (message.type == MessageType.location) {
                    // A thumbnail still loading for the row's last message must not replace the icon.
                    ImageLoader.with(fragment).clear(incomingAttachmentHolder.attachmentImageView)
                    incomingAttachmentHolder.attachmentImageView.setImageResource(R.drawable.ic_currentlocationicon)

                    ImageViewCompat.setImageTintList(
                            incomingAttachmentHolder.attachmentImageView,
                            ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), R.color.darkPurple))
                    )

                } else {

                    // Attachment
                    message.attachmentThumbRef?.let {
                        // Integer division truncates the density factor before scaling. At 160 or
                        // 240 dpi this gives 19 px, at 480 dpi 57 px, and below 160 dpi it gives
                        // 0, so there is no rounding.
                        val cornerRadius = (fragment.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 19

                        val requestOptions = RequestOptions().transforms(CenterCrop(), RoundedCorners(cornerRadius))

                        ImageLoader.with(fragment).load(FirebaseStorage.getInstance().getReference(it)).apply(requestOptions).into(incomingAttachmentHolder.attachmentImageView)
                    }

                    // Reset on every bind of a non-location row, because the holder may last have
                    // shown a tinted location icon.
                    ImageViewCompat.setImageTintList(
                            incomingAttachmentHolder.attachmentImageView,
                            null
                    )


                }

                // adapterPosition is read at click time, not bind time, so rows shifted by later
                // inserts report their current index. It is -1 while a layout is pending.
                incomingAttachmentHolder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener.onMessageClick(incomingAttachmentHolder.itemView, incomingAttachmentHolder.adapterPosition)
                    }
                })
            }


            // Outgoing text
            2 -> {
                val outgoingTextMessageHolder = holder as OutgoingTextHolder

                // Message
                outgoingTextMessageHolder.messageLabel.text = message.text

                // Date
                val timestampString = DateUtils.getRelativeDateTimeString(
                        fragment.context,
                        message.timestamp.time,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.MINUTE_IN_MILLIS,
                        0
                )
                outgoingTextMessageHolder.dateLabel.text = timestampString
            }


            // Outgoing attachment
            3 -> {
                val outgoingAttachmentHolder = holder as OutgoingAttachmentHolder

                // Date
                val timestampString = DateUtils.getRelativeDateTimeString(
                        fragment.context,
                        message.timestamp.time,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.MINUTE_IN_MILLIS,
                        0
                )
                outgoingAttachmentHolder.dateLabel.text = timestampString


                // Location icons are white on outgoing rows and dark purple on incoming rows.
                if (message.type == MessageType.location) {
                    ImageLoader.with(fragment).clear(outgoingAttachmentHolder.attachmentImageView)
                    outgoingAttachmentHolder.attachmentImageView.setImageResource(R.drawable.ic_currentlocationicon)

                    ImageViewCompat.setImageTintList(
                            outgoingAttachmentHolder.attachmentImageView,
                            ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), android.R.color.white))
                    )

                } else {
                    // Attachment
                    message.attachmentThumbRef?.let {
                        val cornerRadius = (fragment.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 19

                        val requestOptions = RequestOptions().transforms(CenterCrop(), RoundedCorners(cornerRadius))

                        ImageLoader.with(fragment).load(FirebaseStorage.getInstance().getReference(it)).apply(requestOptions).into(outgoingAttachmentHolder.attachmentImageView)
                    }

                    ImageViewCompat.setImageTintList(
                            outgoingAttachmentHolder.attachmentImageView,
                            null
                    )

                }

                outgoingAttachmentHolder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener.onMessageClick(outgoingAttachmentHolder.itemView, outgoingAttachmentHolder.adapterPosition)
                    }
                })
            }
        }
    }

    override fun getItemCount(): Int {
        return chat.messages.size
    }

    /**
     * Rebinds every row. Use it when changes are not a plain prepend.
     */
    fun updateChat(updatedChat: Chat) {
        this.chat = updatedChat
        notifyDataSetChanged()
    }

    /**
     * Assumes the new messages sit at positions 0 to itemCount - 1, ahead of the old ones, and
     * that the rest of the list is unchanged. An itemCount of 0 notifies nothing.
     */
    fun updateChatInserted(updatedChat: Chat, itemCount: Int) {
        this.chat = updatedChat
        notifyItemRangeInserted(0, itemCount)
    }
}
