/*
 * Opens the signed-in home with a stored opponent and a chat both users occupy, then checks that
 * the licence check has refused and that the chat screen cannot send. The block given to
 * launchHome receives the user's uid and stores the opponent, the chat and the user's user_chats
 * entry for it. With the database reported as not connected, the chat screen keeps its send button
 * off and shows its connecting banner.
 */
package com.evmeren.Droplet

import android.view.View
import android.widget.EditText
import androidx.navigation.fragment.findNavController
import com.evmeren.Droplet.Fragments.Chat.ChatFragment
import org.jetbrains.anko.bundleOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The licence check at start: it always refuses here and keeps the database offline. */
class LicenceCheckTest : AppTest() {

    /**
     * Reads isActivated by reflection, calling it on the object held in the class's static
     * INSTANCE field.
     */
    private fun activated() = Class.forName("com.alvovia.dropletsdk.LicenceActivator").let { it.getMethod("isActivated").invoke(it.getField("INSTANCE").get(null)) as Boolean }

    @Test
    fun unlicensedStartKeepsDatabaseOfflineAndChatSendOff() {
        launchHome { uid ->
            set("users/opponent", profile("Ben", 27, 1, 2))
            set("chats/chat1", mapOf("occupants" to mapOf(uid to 0L, "opponent" to 0L), "updated_at" to 1_600_000_000_000L))
            set("user_chats/$uid/chat1", true)
        }

        assertFalse(activated())
        assertEquals(false, get(".info/connected"))
        screen()!!.findNavController().navigate(R.id.toChatFragment, bundleOf("chatId" to "chat1"))
        idle()
        val chat = screen() as ChatFragment
        chat.view!!.findViewById<EditText>(R.id.newMessageField).setText("Hello")
        idle()
        // Typed text alone does not enable sending while the database is offline.
        assertFalse(chat.view!!.findViewById<View>(R.id.sendButton).isEnabled)
        assertTrue(chat.view!!.findViewById<View>(R.id.connectingBanner).isShown)
    }
}
