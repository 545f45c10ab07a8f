/*
 * Robolectric tests for the chats page of home: chats split into two lists, a search filter, the
 * long-press menu, the empty view and opening a chat. open stores profiles for Ben, Cid, Dan and
 * Eli, then the chats the test's seed stores, before home loads. rows reads each attached row of a
 * list as the texts it shows, and search types into the search view without submitting, so the
 * lists react to the text change alone.
 */
package com.evmeren.Droplet

import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SearchView
import com.alvovia.dropletsdk.Services.ChatService
import com.evmeren.Droplet.Fragments.Chat.ChatFragment
import com.evmeren.Droplet.Fragments.Profile.ReportDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The chats page of the signed-in home. */
class ChatsListTest : AppTest() {

    private fun list(id: Int) = chatsPage().view!!.findViewById<RecyclerView>(id)

    /**
     * Only attached children are read, so rows scrolled off screen are left out.
     */
    private fun rows(id: Int) = list(id).let { r -> (0 until r.childCount).map { shownText(r.getChildAt(it)) } }

    private fun shown(id: Int) = chatsPage().view!!.findViewById<View>(id).visibility == View.VISIBLE

    private fun search(text: String) {
        chatsPage().view!!.findViewById<SearchView>(R.id.searchView).setQuery(text, false)
        idle()
    }

    /** Opens the home with stored people Ben, Cid, Dan and Eli and the chats that [seed] stores. */
    private fun open(seed: (String) -> Unit) {
        launchHome { me ->
            for (name in listOf("Ben", "Cid", "Dan", "Eli")) set("users/${name.lowercase()}", profile(name, 28, 1, 2))
            seed(me)
        }
        awaitDeck()
    }

    // Going back to the home restarts its matching page's endless pulse, which never lets the looper idle here: each test ends on the screen it opens.
    @Test
    fun listsFiltersUnmatchesAndOpens() {
        open { me ->
            chat("c1", me, "ben", 1000)
            chat("c4", me, "dan", 1500)
            chat("c2", me, "cid", 3000, "Hi there", unread = 2)
            chat("c3", me, "eli", 2000, "See you")
        }
        // Chats seeded without a last text, c1 and c4, fill the clicks list and the others fill
        // the chats list. Each list shows the higher seeded number first: Dan 1500 before Ben
        // 1000, and Cid 3000 before Eli 2000.
        assertEquals(listOf(listOf("Dan"), listOf("Ben")), rows(R.id.clicksRecyclerView))
        assertEquals(listOf(listOf("Cid", "Hi there"), listOf("Eli", "See you")), rows(R.id.chatsRecyclerView))
        val unread = (0..1).map { list(R.id.chatsRecyclerView).getChildAt(it).findViewById<View>(R.id.chatUnreadIndicator).visibility }
        // Cid's 2 unread show the indicator; Eli's row keeps the indicator's space but hides it
        // with INVISIBLE.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), unread)
        assertTrue(!shown(R.id.chatsLoadingView) && !shown(R.id.noChatsOrMatchesView) && !shown(R.id.adView))

        // The filter ignores case: ELI matches Eli and empties the clicks list.
        search("ELI")
        assertEquals(emptyList<Any>(), rows(R.id.clicksRecyclerView))
        assertEquals(listOf(listOf("Eli", "See you")), rows(R.id.chatsRecyclerView))

        // The long-press menu acts on the chat shown in the filtered list.
        list(R.id.chatsRecyclerView).getChildAt(0).performLongClick()
        idle()
        clickText("Report", ShadowDialog.getLatestDialog().window!!.decorView)
        val report = chatsPage().fragmentManager!!.findFragmentByTag("ReportDialogFragment") as ReportDialogFragment
        // c3 is Eli's chat, row 0 of the filtered list, while row 0 of the unfiltered list is
        // Cid's c2.
        assertEquals("c3", report.arguments?.getString("chatId"))
        report.dismiss()
        list(R.id.chatsRecyclerView).getChildAt(0).performLongClick()
        idle()
        clickText("Unmatch", ShadowDialog.getLatestDialog().window!!.decorView)
        val alert = chatsPage().fragmentManager!!.findFragmentByTag("UnmatchAlertDialogFragment") as DialogFragment
        alert.view!!.findViewById<View>(R.id.destructiveButton).performClick()
        idle()
        assertEquals(true, get("chats/c3/deleted"))
        search("")
        // With the filter cleared, the unmatched Eli is gone and only Cid remains.
        assertEquals(listOf(listOf("Cid", "Hi there")), rows(R.id.chatsRecyclerView))

        search("ben")
        assertEquals(listOf(listOf("Ben")), rows(R.id.clicksRecyclerView))
        list(R.id.clicksRecyclerView).getChildAt(0).performClick()
        idle()
        // Tapping a row in the clicks list opens that chat too.
        assertEquals("c1", (screen() as ChatFragment).getChat()?.chatId)
    }

    @Test
    fun unmatchAndReportCompleteWithoutAnError() {
        open { me -> chat("c1", me, "ben", 1000, "Hi") }
        val errors = mutableListOf<Error?>()
        // Both calls report through callbacks, where a null Error means success, so two nulls are
        // expected once idle has run them.
        ChatService.reportUser(ChatService.getChatById("c1")!!.opponent, "Spam", "") { errors += it }
        ChatService.unmatch(ChatService.getChatById("c1")!!) { errors += it }
        idle()
        assertEquals(listOf<Error?>(null, null), errors)
        assertEquals(true, get("chats/c1/deleted"))
    }

    @Test
    fun emptyViewUntilAChatArrives() {
        var me = ""
        // open does not return the user id, so the seed block captures it for the chat stored
        // later.
        open { me = it }
        assertTrue(shown(R.id.noChatsOrMatchesView) && !shown(R.id.chatsLoadingView))
        chat("c2", me, "cid", 2000, "CHAT_LAST_MESSAGE_ATTACHMENT")
        // A chat arriving after load replaces the empty view, and the attachment key shows as Sent
        // a photo.
        assertEquals(listOf(listOf("Cid", "Sent a photo")), rows(R.id.chatsRecyclerView))
        assertTrue(!shown(R.id.noChatsOrMatchesView))
    }

    @Test
    fun tappingAChatOpensIt() {
        open { me ->
            chat("c1", me, "ben", 1000, "CHAT_LAST_MESSAGE_LOCATION_ATTACHMENT")
            chat("c2", me, "cid", 2000, "Hello")
        }
        // Cid (2000) is listed above Ben (1000), so Ben is child 1; the location key shows as Sent
        // a location.
        assertEquals(listOf(listOf("Cid", "Hello"), listOf("Ben", "Sent a location")), rows(R.id.chatsRecyclerView))
        list(R.id.chatsRecyclerView).getChildAt(1).performClick()
        idle()
        assertEquals("c1", (screen() as ChatFragment).getChat()?.chatId)
    }
}
