package com.alvovia.dropletsdk.Services

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener

@SuppressLint("StaticFieldLeak")
/**
 * This service contains all the logic for managing the chats that a user owns
 *
 */
object ChatService {

    /**
     * Chat service listeners
     */
    private var listeners = mutableListOf<ChatServiceListener>()

    /**
     * List of chats that currently managed by this service
     */
    private var chats = mutableListOf<Chat>()

    /**
     * Listeners for individual chats
     */
    private val chatListeners = HashMap<String, ValueEventListener>()

    /**
     * Chat listener, listens to all the chats this user owns
     */
    private var chatsListener: ChildEventListener? = null

    /**
     * Query object for retrieving chats belonging to the user
     */
    private var chatsQuery: Query? = null

    /**
     * Reading the property forces ConnectionService to initialise when this object does.
     */
    init {
        // Accesses the connection service so that it is initialized together with this service
        ConnectionService.connected
    }

    /**
     * Flag that is set once the initial list of chats has been load
     */
    private var initialChatsLoaded = false

    /**
     * If set, then this value will be equal to the id of the chat that is currently being watched by the user
     */
    var currentChatId: String? = null

    /**
     * Adds a chat listener
     *
     * @param listener Listener to add
     */
    fun addListener(listener: ChatServiceListener) {
        // Listeners are kept unique by equality, so adding the same one twice has no effect.
        val listenerIndex = listeners.indexOf(listener)

        if (listenerIndex == -1) {
            listeners.add(listener)
        }
    }

    /**
     * Removes chat listener
     *
     * @param listener Listener to remove
     */
    fun removeListener(listener: ChatServiceListener) {
        val listenerIndex = listeners.indexOf(listener)

        // Removing a listener that was never added does nothing.
        if (listenerIndex != -1) {
            listeners.removeAt(listenerIndex)
        }
    }

    /**
     * Attempts to add the chat listener for firebase
     */
    fun addChatsListener() {
        // Nothing is attached while no user is signed in.
        val userId = AuthService.currentUser?.uid ?: return

        // Add that chats have not loaded initially yet
        initialChatsLoaded = false

        chatsQuery = FirebaseDatabase.getInstance().getReference("user_chats/${userId}")
        chatsListener = chatsQuery?.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val chatId = snapshot.key

                if (chatId != null) {
                    // Chats that arrive before the one-time read of user_chats completes are part
                    // of the initial load and are reported as chat updates. Any that arrive later
                    // are reported to listeners as new matches.
                    addChatListener(chatId, initialChatsLoaded)
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val chatId = snapshot.key

                if (chatId != null) {
                    removeChat(chatId)
                }
            }
        })

        // Add a listener to determine the initial value of all the chats the user has
        FirebaseDatabase.getInstance().getReference("user_chats/${userId}").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // From here on, child additions are reported as new matches.
                initialChatsLoaded = true

                for (listener in listeners) {
                    listener.chatsDidLoad()
                }
            }
        })
    }

    /**
     * Removes the chats listener from firebase
     */
    fun removeChatsListener() {
        // Both fields are cleared so a later addChatsListener starts fresh.
        if (chatsListener != null) {
            chatsQuery?.removeEventListener(chatsListener!!)

            chatsQuery = null
            chatsListener = null
        }
    }

    /**
     * Removes a chat listener for the given chat, if one does not exist then nothing happens
     *
     * @param chatId Chat id of the chat to remove
     */
    private fun removeChatListener(chatId: String) {
        // Does nothing when no listener was recorded for this chat.
        val listener = chatListeners.remove(chatId) ?: return

        FirebaseDatabase.getInstance().getReference("chats/$chatId").removeEventListener(listener)
    }

    /**
     * Will update all the chat service listeners of messages in a given chat
     *
     * @param chat Chat that was updated
     */
    internal fun chatDidUpdate(chat: Chat) {
        for (listener in listeners) {
            listener.chatUpdated(chat, false)
        }
    }

    /**
     * Will update all the chat service listeners that a certain chat has loaded older messages
     *
     * @param chat Chat that has loaded older messages
     * @param count Number of messages that were loaded
     */
    internal fun chatDidLoadOlderMessages(chat: Chat, count: Int) {
        for (listener in listeners) {
            listener.chatDidLoadOlderMessages(chat, count)
        }
    }

    /**
     * Will update all the chat service listeners that a certain chat has received a new message
     *
     * @param chat Chat that that the new message belongs to
     * @param message New messaged that was received
     * @param isNew Passed on to the listeners together with the message
     */
    internal fun chatDidReceiveNewMessage(chat: Chat, message: Message, isNew: Boolean) {
        // This is a local broadcast, delivered only inside this app's process.
        val intent = Intent("com.evmeren.Droplet.notificationReceived")
        intent.putExtra("title", "New Message Received")

        LocalBroadcastManager.getInstance(DropletBaseApp.appContext).sendBroadcast(intent)

        for (chatServiceListener in listeners) {
            chatServiceListener.chatDidReceiveMessage(chat, message, isNew)
        }
    }

    /**
     * Grabs a list of unanswered matches, matches who do not have a chat associated with them
     *
     * @param nameQuery Name filter for retrieving chats
     */
    fun getMatches(nameQuery: String?): List<Chat> {
        val matches = mutableListOf<Chat>()

        // Iterate through all active chats and grab the one with the 'name' name
        chats.forEach { chat ->
            var nameHadMatch = nameQuery?.isEmpty() ?: true

            if (!nameHadMatch) {
                // A chat whose opponent has no name never matches a non-empty query. Matching
                // ignores case.
                nameHadMatch = chat.opponent.name?.contains(nameQuery ?: "", true) ?: false
            }

            // Matches are the chats with no last message. getChats returns the rest, so together
            // the two lists cover every chat that passes the name filter.
            if (chat.last_message_text == null && nameHadMatch) {
                matches.add(chat)
            }
        }

        // The most recently updated chats come first.
        return matches.sortedByDescending { it.updated_at }
    }

    /**
     * Grabs a list of chats, matches who already have a chat association with them. Users
     * can filter by name as well with an optional filter, passing in a null or empty filter
     * will return all chats
     *
     * @param nameQuery Name filter for retrieving chats
     */
    fun getChats(nameQuery: String?): List<Chat> {
        val filteredChats = mutableListOf<Chat>()

        // Iterate through all chats and remove the ones that we do not want included
        chats.forEach { chat ->

            var nameHadMatch = nameQuery?.isEmpty() ?: true

            if (!nameHadMatch) {
                nameHadMatch = chat.opponent.name?.contains(nameQuery ?: "", true) ?: false
            }

            // Only chats that already have a last message are included here.
            if (chat.last_message_text != null && nameHadMatch) {
                filteredChats.add(chat)
            }
        }

        return filteredChats.sortedByDescending { it.updated_at }
    }


    /**
     * Gets a chat that involves the given user id if one exists
     *
     * @param opponentId ID of the user that we are looking for a chat from
     */
    fun getChatFor(opponentId: String): Chat? {
        // If several chats share the same opponent, only the first one in list order is returned.
        return chats.firstOrNull { it.opponent.uid.equals(opponentId) }
    }

    /**
     * Gets a chat that involves the given user if one exists
     *
     * @param opponent User of the chat that we are looking for a chat from
     */
    fun getChatFor(opponent: User): Chat? {
        return getChatFor(opponent.uid)
    }

    /**
     * Gets a chat with a given chat ID
     *
     * @param chatId ID of the chat to grab
     */
    fun getChatById(chatId: String): Chat? {
        return chats.firstOrNull { it.chatId == chatId }
    }

    /**
     * Returns true if the user has unread messages from their matches
     */
    fun haveUnreadMessages(): Boolean {
        return chats.any { it.haveUnreadMessages() }
    }

    /**
     * Will unmatch the given chat by marking it as deleted
     *
     * @param chat Chat to remove
     * @param completion Completion handler
     */
    fun unmatch(chat: Chat, completion: ((Error?) -> Unit)?) {
        if (AuthService.currentUser == null) {
            // With no signed-in user, the write is never attempted.
            completion?.invoke(Error())
            return
        }

        // Send a database update that will symbolize that this chat is now deleted
        FirebaseDatabase.getInstance().getReference("chats/${chat.chatId}/deleted").setValue(true) { error, _ ->
            completion?.invoke(error?.let { Error(it.message) })
        }
    }

    /**
     * Attempts to report a user for bad behavior
     *
     * @param user Person to report
     * @param reason Reason for the report
     * @param notes Additional notes for the report
     * @param completion Completion handler
     */
    fun reportUser(user: User, reason: String, notes: String, completion: ((Error?) -> Unit)?) {
        val currentUser = AuthService.currentUser ?: run {
            completion?.invoke(Error())
            return
        }
        // This is null when there is no chat with the reported user.
        val currentChat = getChatFor(user)

        // Data describing the report
        val reportData = mapOf("from" to currentUser.uid,
                "chat" to currentChat?.chatId,
                "reason" to reason,
                "notes" to notes,
                "timestamp" to ServerValue.TIMESTAMP)
        // push() makes a new unique key on the client, so the report path can be part of the
        // multi-path update below.
        val ref = FirebaseDatabase.getInstance().getReference("reports/${user.uid}").push()

        // Write the report and update the time the user was last reported
        val updates = mapOf(
            "reports/${user.uid}/${ref.key}" to reportData,
            "reports_summary/${user.uid}/last_reported" to ServerValue.TIMESTAMP
        )

        // The report and last_reported are written together in one update. The count transaction
        // runs separately, and its result does not reach the completion handler.
        FirebaseDatabase.getInstance().reference.updateChildren(updates) { reportError, _ ->

            completion?.invoke(reportError?.let { Error(it.message) })
        }

        // Update the number of reports a user has received
        FirebaseDatabase.getInstance().getReference("reports_summary/${user.uid}/report_count").runTransaction(object : Transaction.Handler {
            override fun doTransaction(data: MutableData): Transaction.Result {
                // The handler can run more than once and may first see an empty or cached value. A
                // missing count is treated as 0, so 0 becomes 1 and 2 becomes 3.
                val numberOfReports = data.value as? Long ?: 0L
                data.value = numberOfReports + 1L

                return Transaction.success(data)
            }

            override fun onComplete(error: DatabaseError?, committed: Boolean, data: DataSnapshot?) {
                if(error != null) {
                    Log.d("DropletDebug", "Error updating report count: ${error.message}")
                }
            }
        })
    }

    /**
     * Once the user has logged in, this method will add the chats listener
     */
    internal fun didLogin() {
        addChatsListener()
    }

    /**
     * Checks if the initial list of chats has loaded yet
     */
    fun haveLoadedChats(): Boolean {
        return initialChatsLoaded
    }

    /**
     * Removes the chats listener and all chat listeners and clears the list of chats
     */
    fun removeListeners() {
        removeChatsListener()

        // Each chat's own listeners are detached before the list is cleared.
        for (chat in chats) {
            chat.removeListeners()
        }
        // Every chat node's value listener goes, also those of chats that never entered the list
        // (deleted or unreadable).
        chatListeners.keys.toList().forEach { removeChatListener(it) }

        // Remove all the chats from the list
        chats.clear()
    }

    /**
     * Attempts to add a listener for the given chat id
     *
     * @param chatId Chat id for which the listener will be attached
     * @param notifyNewMatch If true, then the listeners will be notified as a new match, as opposed to a just a chat update
     */
    private fun addChatListener(chatId: String, notifyNewMatch: Boolean) {
        // Only attach a value listener for chats not already in the list, so a known chat does not
        // get a second listener.
        if (getChatById(chatId) == null) {
            val chatListener = FirebaseDatabase.getInstance().getReference("chats/$chatId").addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                @SuppressLint("NewApi")
                override fun onDataChange(snapshot: DataSnapshot) {
                    val data = snapshot.getValue(false)
                    // Snapshots without a key are ignored.
                    val dataId = snapshot.key ?: return

                    if (data is Map<*, *>) {
                        val deleted = data["deleted"] as? Boolean ?: false

                        // A chat marked deleted (as unmatch does) is removed locally even while
                        // its user_chats entry still exists.
                        if (deleted) {
                            removeChat(chatId)

                            return
                        }

                        // Check it is a duplicate of an existing chat
                        val chat = getChatById(chatId)

                        if (chat == null) {
                            try {
                                // If the Chat cannot be built from this snapshot it is skipped.
                                // The value listener stays attached, so a later snapshot can try
                                // again.
                                chats.add(Chat(chatId, data) { chat: Chat, otherUser ->

                                    for (listener in listeners) {
                                        if (notifyNewMatch) {
                                            listener.didReceiveNewMatch(otherUser)
                                        } else {
                                            listener.chatUpdated(chat, false)
                                        }
                                    }
                                })
                            } catch (e: IllegalArgumentException) {
                                // Something went wrong when trying to add a new chat, could not update user included
                                return
                            }
                        } else {
                            chat.updateWith(data)

                            // Trigger listeners
                            for (listener in listeners) {
                                listener.chatUpdated(chat, false)
                            }
                        }
                    }
                }
            })

            chatListeners[chatId] = chatListener
       }
    }

    /**
     * Removes a chat with the given chat ID
     *
     * @param chatId ID of the chat to remove
     */
    private fun removeChat(chatId: String) {
        val chatIndex = chats.indexOfFirst { it.chatId == chatId }

        if (chatIndex != -1) {
            // The chat is taken out of the list before listeners are told, so lookups made from
            // the callbacks no longer find it.
            val removedChat = chats.removeAt(chatIndex)
            removeChatListener(removedChat.chatId)

            removedChat.removeListeners()

            // Trigger listeners
            for (streamListener in listeners) {
                // The true flag tells listeners the chat was removed, not just updated.
                streamListener.chatUpdated(removedChat, true)
            }
        }

    }
}
