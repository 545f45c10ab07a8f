package com.alvovia.dropletsdk.Model

import android.net.Uri
import android.util.Log
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.StorageService
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import java.util.Date

/**
 * Chat class.
 *
 * @property chatId Chat id.
 * @property opponent Opponent user.
 * @property unreadCount Unread messages count.
 */
class Chat
/**
 * Create or access existing chat from chat id. This does not create database data.
 *
 * @constructor Create chat.
 * @param chatId Chat id
 */
constructor(val chatId: String) {

    lateinit var opponent    : User
    var updated_at          = Date(0L)
    var last_message_text   : String? = null
    var unreadCount         = 0L
    var opponentUnreadCount = 0L
    private var messageList : MutableList<Message> = mutableListOf()
    val messages : List<Message> get() { // Chronological order, older to recent.
        return messageList.sortedBy { it.timestamp }
    }
    var haveOlderMessages = true
    var isLoadingOlderMessages = false
    var maximumMessages = 15
    var messagesQuery : Query? = null
    var messagesListener : ChildEventListener? = null

    /**
     * Access chat from id and chat object data retrieved from database.
     *
     * @constructor Create chat.
     * @param chatId Chat id
     * @param obj Chat object
     * @param userLoaded Method on opponent loaded from database.
     */
    internal constructor(chatId: String, obj : Map<*, *>, userLoaded : (chat: Chat, user: User) -> Unit ) : this(chatId) {

        val updatedAt = obj["updated_at"] as? Long ?: throw IllegalArgumentException("updated_at must be set!")
        this.updated_at = Date(updatedAt)
        this.last_message_text = obj["last_message_text"] as? String
        val occupants = obj["occupants"] as? Map<*, *>
        val currentUser = AuthService.currentUser
        val currentUserUid = currentUser?.uid
        // The opponent is the first occupant that is not the current user.
        val opponentUserUid = occupants?.keys?.firstOrNull{ it != currentUserUid } as? String

        if (occupants == null || currentUserUid == null || opponentUserUid == null) throw IllegalArgumentException("occupants invalid!")

        opponent = Configuration.userType.constructors.first().call(opponentUserUid)
        unreadCount = occupants[currentUserUid] as? Long ?: 0
        opponentUnreadCount = occupants[opponentUserUid] as? Long ?: 0

        this.opponent.loadUser {
            ChatService.chatDidUpdate(this)
            userLoaded(this, opponent)
        }

        // Attach messages listener.
        this.messagesQuery = FirebaseDatabase.getInstance().getReference("messages/" + this.chatId).limitToLast(maximumMessages)
        val chat = this // Closure access chat.
        var messagesLoaded = false
        this.messagesListener = messagesQuery!!.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {
            }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                val key = snapshot.key ?: return
                val message = snapshot.getValue(false) as? HashMap<*, *> ?: return

                try {
                    val msg = Message(key, message)
                    chat.addMessage(msg)
                    ChatService.chatDidReceiveNewMessage(chat, msg, messagesLoaded)
                } catch (error : IllegalArgumentException) {
                    Log.d("DropletDebug", "Message discarded error: ${error.localizedMessage}")
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
            }
        })

        // Ask messages to know when all messages are loaded.
        FirebaseDatabase.getInstance().getReference("messages/" + this.chatId).limitToLast(maximumMessages).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                messagesLoaded = true
                if (snapshot.childrenCount < chat.maximumMessages) {
                    // Have all messages.
                    chat.haveOlderMessages = false
                }
                ChatService.chatDidUpdate(chat)
            }
        })
    }

    /**
     * Load older [Message]s from database.
     */
    fun loadOlderMessages() {
        if (!this.isLoadingOlderMessages && this.haveOlderMessages) {
            val oldestMessage = this.messages.firstOrNull() ?: return
            val oldestMessageId = oldestMessage.messageId ?: return
            this.isLoadingOlderMessages = true
            val chat = this // Closure access chat.
            FirebaseDatabase.getInstance().getReference("messages/" + chatId).limitToLast(maximumMessages).orderByKey().endAt(oldestMessageId).addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onCancelled(error: DatabaseError) {
                    chat.isLoadingOlderMessages = false
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.childrenCount < chat.maximumMessages) {
                        // Have all messages.
                        chat.haveOlderMessages = false
                    }

                    var olderMessagesCount = 0
                    snapshot.children.forEach { messageSnapshot ->
                        val message = messageSnapshot.getValue(false) as? HashMap<*, *> ?: return@forEach
                        try {
                            val added = chat.addMessage(Message(messageSnapshot.key!!, message))
                            if (added) olderMessagesCount++
                        } catch (error : IllegalArgumentException) {
                            Log.d("DropletDebug", "Message discarded error: ${error.localizedMessage}")
                        }
                    }

                    ChatService.chatDidLoadOlderMessages(chat, olderMessagesCount)
                    chat.isLoadingOlderMessages = false
                }
            })
        }
    }

    /**
     * Add message to messages array. First search if message is already in `messages` list.
     * @param message
     * @return True if message was added to list, false otherwise.
     */
    private fun addMessage(message : Message) : Boolean {
        if (messageList.find { it.messageId == message.messageId } == null) {
            messageList.add(message)
            return true
        }

        return false
    }

    /**
     * Update chat object. Retrieved from database.
     *
     * @param obj Chat object
     */
    internal fun updateWith(obj: Map<*, *>) {
        val timestamp = obj["updated_at"]
        if (timestamp is Long) this.updated_at = Date(timestamp)
        this.last_message_text = obj["last_message_text"] as? String
        val unreadCounts = obj["occupants"] as? Map<*, *>
        if (unreadCounts != null) {
            this.unreadCount = unreadCounts[AuthService.currentUser?.uid] as? Long ?: 0
            this.opponentUnreadCount = unreadCounts[opponent.uid] as? Long ?: 0
        }
    }

    /**
     * Returns true if chat have unread messages.
     */
    fun haveUnreadMessages(): Boolean {
        return this.unreadCount > 0
    }

    /**
     * Send message to chat. It saves in database the message object and updated the chat last message values.
     *
     * @param message Message
     */
    fun send(message: Message) {
        FirebaseDatabase.getInstance().getReference("messages/" + chatId)
                .push()
                .setValue(message.toHashMap(useServerTime = true))
                .addOnFailureListener {
                    Log.d("DropletDebug", "Save message failed: ${it.localizedMessage}")
                }
                .addOnSuccessListener {
                    Log.d("DropletDebug", "Save message success")
                }

        this.updateLastMessage(message)
    }

    /**
     * Send image message.
     *
     * @param imageUri Local image Uri
     * @param completion Method called when image is uploaded
     * @param progress Method called as image is uploaded
     * @param error Method called when image fails to upload
     */
    fun sendImage(imageUri: Uri, completion: (() -> Unit)?, progress: ((progress : Float) -> Unit)?, error: (() -> Unit)?) {
        val sender = AuthService.currentUser ?: return
        val path = "chat_uploads/$chatId"
        val authorizedUsers = mapOf(opponent.uid to opponent.uid, sender.uid to sender.uid)
        StorageService.uploadImage(imageUri, path, null, true, authorizedUsers, { image, thumbImage ->

            // Create the message.
            val message = Message(chatId, sender.uid, sender.name, opponent.uid, image, thumbImage, MessageType.image)

            FirebaseDatabase.getInstance().getReference("messages/" + chatId)
                    .push()
                    .setValue(message.toHashMap(useServerTime = true))

            // Last message text and increase unread count.
            this.updateLastMessage(message)

            completion?.invoke()
        }, { uploadProgress ->
            progress?.invoke(uploadProgress)
        }) {
            error?.invoke()
        }
    }

    /**
     * Send location message.
     *
     * @param location Location text
     */
    fun sendLocation(location: GeoLocation) {
        val sender = AuthService.currentUser ?: return

        // Create the message.
        val message = Message(chatId, sender.uid, sender.name, opponent.uid, location)

        FirebaseDatabase.getInstance().getReference("messages/" + chatId)
                .push()
                .setValue(message.toHashMap(useServerTime = true))

        // Last message text and increase unread count.
        this.updateLastMessage(message)
    }

    /**
     * Method updates the last message data in chat table. If message have image or location attachment last message text is set with a defined text.
     *
     * @param message Message sent
     */
    internal fun updateLastMessage(message: Message) {
        val lastMessageText = when(message.type) {
            MessageType.text -> message.text
            MessageType.location -> "CHAT_LAST_MESSAGE_LOCATION_ATTACHMENT"
            else -> "CHAT_LAST_MESSAGE_ATTACHMENT"
        }
        val updates = mapOf("last_message_text" to lastMessageText,
                "updated_at" to ServerValue.TIMESTAMP,
                "occupants/" + opponent.uid to opponentUnreadCount + 1) // Increase opponent unread count.
        FirebaseDatabase.getInstance().getReference("chats/" + chatId).updateChildren(updates)
    }

    /**
     * Mark all messages as read.
     */
    fun markAllMessagesRead() {
        val currentUser = AuthService.currentUser ?: return
        FirebaseDatabase.getInstance().getReference("chats/" + chatId + "/occupants/" + currentUser.uid).setValue(0)
    }

    /**
     * Remove chat messages listeners.
     */
    fun removeListeners() {
        val listener = this.messagesListener ?: return
        this.messagesQuery?.removeEventListener(listener)
        this.messagesQuery = null
        this.messagesListener = null
    }
}
