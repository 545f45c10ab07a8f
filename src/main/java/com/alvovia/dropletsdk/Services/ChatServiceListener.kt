/*
 * Callbacks for chat events, each with an empty default body, so an implementer overrides only the
 * events it cares about.
 */
package com.alvovia.dropletsdk.Services

import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User

interface ChatServiceListener {
    fun chatDidLoadOlderMessages(chat: Chat, count: Int) {}
    fun chatDidReceiveMessage(chat: Chat, message: Message, isNew: Boolean) {}
    fun chatsDidLoad() {}
    fun didReceiveNewMatch(user: User) {}
    fun chatUpdated(chat: Chat, deleted: Boolean) {}
}
