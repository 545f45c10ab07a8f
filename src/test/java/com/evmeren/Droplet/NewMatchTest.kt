/*
 * Signs a user into the home, then writes the server's records for a mutual like and checks how
 * the app reacts to the new chat. openHome waits until ChatService has loaded the user's chats
 * before any later match is written. A chat stored before that load, such as the second test's
 * chat0, counts as already known and raises no banner or dialog. The first test also follows the
 * dialog's send button into the chat and checks that the photo border transformation compares,
 * hashes and keys its cache entries by width and colour.
 */
package com.evmeren.Droplet

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.alvovia.dropletsdk.Services.ChatService
import com.bumptech.glide.load.Key
import com.evmeren.Droplet.Fragments.Chat.ChatFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.security.MessageDigest

/** A new match arrives while the user is signed in. */
class NewMatchTest : AppTest() {
    /**
     * Assigned inside launchHome's block as well as from its result, because match, when run from
     * a seed, already needs it.
     */
    private lateinit var me: String

    @Before
    fun noChatsYet() = ChatService.removeListeners()

    /** Opens the signed-in home, with [seed] storing more first, and waits until the user's chats have loaded. */
    private fun openHome(seed: () -> Unit = {}) {
        me = launchHome { me = it; set("users/ann", profile("Ann", 25, 2, 1)); set("users/bob", profile("Bob", 27, 2, 1)); seed() }
        awaitDeck()
        waitUntil { ChatService.haveLoadedChats() }
    }

    /** The server's writes for a mutual like. */
    private fun match(chatId: String, uid: String) {
        // One updateChildren call writes the chat and the user's index entry together.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf(
                "chats/$chatId" to mapOf("occupants" to mapOf(me to 0L, uid to 0L), "updated_at" to System.currentTimeMillis()),
                "user_chats/$me/$chatId" to true))
        idle()
    }

    private fun dialog() = dialog("NewMatchDialogFragment")

    @Test
    fun newChatRaisesBannerAndDialogWhoseSendMessageOpensTheChat() {
        openHome()
        match("chat1", "ann")
        assertTrue(shownText().toString(), "You Have a New Match" in shownText())
        val dialog = dialog()!!
        assertTrue(dialog.view!!.findViewById<TextView>(R.id.newMatchSubheading).text.contains("Ann"))

        dialog.view!!.findViewById<View>(R.id.sendMessageButton).performClick()
        idleFor(1000)
        assertTrue(screen() is ChatFragment)
        assertEquals("chat1", screen()!!.arguments!!.getString("chatId"))
        assertEquals("Ann", activity.findViewById<TextView>(R.id.chatNameLabel).text.toString())

        // The dialog's photo border is cached by its width and colour: another border is another image.
        val white = CircleBorderTransformation(12, Color.WHITE)
        // Digests what the key writes into a disk cache key, so two transformations can be
        // compared by the keys Glide would store them under.
        fun diskKey(key: Key) = MessageDigest.getInstance("SHA-256").also { key.updateDiskCacheKey(it) }.digest().toList()
        for (other in listOf(CircleBorderTransformation(18, Color.WHITE), CircleBorderTransformation(12, Color.BLACK))) {
            assertNotEquals(white, other)
            assertNotEquals(diskKey(white), diskKey(other))
        }
        assertEquals(white, CircleBorderTransformation(12, Color.WHITE))
        assertEquals(white.hashCode(), CircleBorderTransformation(12, Color.WHITE).hashCode())
    }

    @Test
    fun chatPresentAtSignInIsNoNewMatchAndCloseClosesTheDialog() {
        // The match is written inside the seed, so chat0 is already present when the chats first
        // load.
        openHome { match("chat0", "bob") }
        assertNull(dialog())
        assertFalse("You Have a New Match" in shownText())
        assertEquals("chat0", ChatService.getChatFor("bob")?.chatId)

        match("chat1", "ann")
        dialog()!!.view!!.findViewById<View>(R.id.closeButton).performClick()
        idleFor(1000)
        assertNull(dialog())
        assertTrue(screen() is HomeFragment)
    }
}
