/*
 * Shows a horizontal list of matches above a vertical list of chats, both read from ChatService,
 * plus a search box that gives the same filter text to both adapters. Between onStart and onStop
 * the fragment is registered as a ChatService listener. Each match, message or chat update reloads
 * the adapters and recomputes the empty-state view, and chatsDidLoad hides the loading overlay.
 * Report and unmatch options come from a bottom sheet on long press or from a context menu.
 * Unmatch stores the chat id in selectedChatId, and the confirm alert later calls
 * onDestructiveClick with requestCode. Views found by id are cached in a map that is cleared in
 * onDestroyView.
 */
package com.evmeren.Droplet.Fragments.Chat

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SearchView

import androidx.navigation.findNavController

import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.evmeren.Droplet.R
import com.evmeren.Droplet.adapter.ChatAdapter
import com.evmeren.Droplet.adapter.MatchAdapter
import com.evmeren.Droplet.FragmentCallbacks.ChatClickListener
import com.evmeren.Droplet.listener.ChatItemLongClickListener
import com.evmeren.Droplet.ads.AdsConfig
import com.evmeren.Droplet.Fragments.AlertActionListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.Fragments.Profile.ReportDialogFragment

import org.jetbrains.anko.bundleOf

import java.util.HashMap

class ChatsFragment : AnimatedFragment(), ChatServiceListener, AlertActionListener {
    /**
     * Given to setTargetFragment on the unmatch alert. onDestructiveClick acts only when the code
     * it receives equals this one, so a different alert targeting this fragment cannot start an
     * unmatch.
     */
    val requestCode = 2349

    /**
     * Chat waiting for unmatch confirmation. It is set just before the alert is shown and cleared
     * in onDestructiveClick after the unmatch is requested.
     */
    private var selectedChatId: String? = null

    private lateinit var clicksViewManager: RecyclerView.LayoutManager
    private lateinit var clicksViewAdapter: MatchAdapter

    private lateinit var chatsViewManager: RecyclerView.LayoutManager
    private lateinit var chatsViewAdapter: ChatAdapter

    // Chat Service Listener

    override fun didReceiveNewMatch(user: User) {
        // A new match changes only the matches list, so the chats adapter is not reloaded here.
        clicksViewAdapter.reloadMatches()
        updateNoChatsView()
    }

    /**
     * Unlike didReceiveNewMatch, this reloads the chats list as well as the matches list.
     */
    override fun chatDidReceiveMessage(chat: Chat, message: Message, isNew: Boolean) {
        clicksViewAdapter.reloadMatches()
        chatsViewAdapter.reloadChats()
        updateNoChatsView()
    }

    override fun chatUpdated(chat: Chat, deleted: Boolean) {
        clicksViewAdapter.reloadMatches()
        chatsViewAdapter.reloadChats()
        updateNoChatsView()
    }

    override fun chatsDidLoad() {
        // The lookup is null-safe because the fragment may have no view when the callback arrives.
        view?.findViewById<ConstraintLayout?>(R.id.chatsLoadingView)?.visibility = View.GONE
    }

    // Search Listener

    private val searchListener = object : SearchView.OnQueryTextListener {
        // Filters on every keystroke. Returning true marks the change as handled.
        override fun onQueryTextChange(text: String?): Boolean {
            filterChats(text)
            return true
        }

        override fun onQueryTextSubmit(text: String?): Boolean {
            (findCachedView(R.id.searchView) as SearchView).clearFocus()
            filterChats(text)
            return true
        }
    }

    private val adListener = object : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()

            // The banner is made visible only after a successful load and is hidden again if
            // loading fails.
            view?.findViewById<AdView?>(R.id.adView)?.visibility = View.VISIBLE
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)

            view?.findViewById<AdView?>(R.id.adView)?.visibility = View.GONE
        }
    }

    // Views

    private val clicksItemClickListener = object: ChatClickListener {
        override fun onItemClick(v: View, position: Int) {
            // The position indexes the matches list filtered by the adapter's current filter. The
            // list must be filtered the same way the adapter shows it, or the position would point
            // at a different match.
            val args = bundleOf("chatId" to ChatService.getMatches(clicksViewAdapter.filter)[position].chatId)
            view?.findNavController()?.navigate(R.id.toChatFragment, args)
        }
    }

    private val chatsItemClickListener = object : ChatClickListener {
        override fun onItemClick(v: View, position: Int) {
            val args = bundleOf("chatId" to ChatService.getChats(chatsViewAdapter.filter)[position].chatId)
            view?.findNavController()?.navigate(R.id.toChatFragment, args)
        }
    }

    private val chatsItemLongClickListener = object : ChatItemLongClickListener {
        override fun onItemLongClick(v: View, position: Int) {
            // getOrNull turns a stale position, from a list that changed since the press, into no
            // action instead of an exception.
            ChatService.getChats(chatsViewAdapter.filter).getOrNull(position)?.let { chat ->
                showChatOptions(chat)
            }
        }
    }

    /**
     * Called by the alert's destructive button. The unmatch finishes asynchronously, and its
     * callback reloads the chats and the empty-state view. selectedChatId is cleared as soon as
     * the request is made, without waiting for that callback.
     */
    override fun onDestructiveClick(requestCode: Int) {
        selectedChatId?.let { chatId ->
            if (requestCode == this.requestCode) {
                ChatService.getChatById(chatId)?.let { chat ->
                    ChatService.unmatch(chat) {
                        chatsViewAdapter.reloadChats()
                        updateNoChatsView()
                    }
                }

                selectedChatId = null
            }
        }
    }

    /**
     * Maps view ids to views and is created lazily on first lookup. A null lookup result is
     * stored, but it reads back as null, so the next call looks it up again.
     */
    private var viewCache: HashMap<Int, View?>? = null
    override fun clearViews() {
        viewCache?.clear()
    }

    /**
     * Example: the first call with R.id.searchView searches the root view and stores the result,
     * and later calls return the stored view. The method returns null when the fragment has no
     * view.
     */
    override fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view: View? = viewCache?.get(viewId)
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById<View>(viewId)
            viewCache?.put(viewId, view)
        }
        return view
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_chats, container, false)

        clicksViewManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Both adapters start with the unfiltered lists, because the filter is null.
        clicksViewAdapter = MatchAdapter(this, ChatService.getMatches(null), null, clicksItemClickListener)

        val clicksRecyclerView = view.findViewById<RecyclerView>(R.id.clicksRecyclerView)
        clicksRecyclerView.setHasFixedSize(true)
        clicksRecyclerView.layoutManager = clicksViewManager
        clicksRecyclerView.adapter = clicksViewAdapter

        chatsViewManager = LinearLayoutManager(context)
        chatsViewAdapter = ChatAdapter(this, ChatService.getChats(null), null, chatsItemClickListener, chatsItemLongClickListener)

        val recyclerView = view.findViewById<RecyclerView>(R.id.chatsRecyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = chatsViewManager
        recyclerView.adapter = chatsViewAdapter

        val searchView = view.findViewById<SearchView>(R.id.searchView)
        searchView.setOnQueryTextListener(searchListener)

        loadAd(view)
        return view
    }

    override fun onStart() {
        super.onStart()

        ChatService.addListener(this)

        // The listener is added before this check, so a chatsDidLoad that arrives afterwards still
        // hides the overlay.
        view?.findViewById<ConstraintLayout?>(R.id.chatsLoadingView)?.visibility =
            if (ChatService.haveLoadedChats()) View.GONE else View.VISIBLE

        // Updates that arrive while the fragment is stopped are not received, so the empty state
        // is recomputed on every start.
        updateNoChatsView()
    }

    override fun onStop() {
        super.onStop()

        ChatService.removeListener(this)
    }

    /**
     * AdsConfig.buildAdRequest may return null. In that case no ad is loaded and the ad view's
     * visibility is left unchanged.
     */
    fun loadAd(view: View?) {
        // Load an ad only if a request is available
        val request = AdsConfig.buildAdRequest()
        if (request != null) {
            view?.findViewById<AdView?>(R.id.adView)?.adListener = adListener
            view?.findViewById<AdView?>(R.id.adView)?.loadAd(request)
        }
    }

    fun showChatOptions(chat: Chat) {
        // Does nothing when the fragment is not attached to a context.
        val context = context ?: return

        val dialog = BottomSheetDialog(context)
        // Inflated with no parent because the dialog supplies the container through
        // setContentView.
        val sheetView = layoutInflater.inflate(R.layout.sheetmenu_chat_options, null)

        dialog.setContentView(sheetView)
        dialog.show()

        sheetView.findViewById<Button>(R.id.reportButton).setOnClickListener {
            dialog.dismiss()

            val reportFragment = ReportDialogFragment()
            reportFragment.arguments = bundleOf("chatId" to chat.chatId)
            reportFragment.show(fragmentManager, "ReportDialogFragment")
        }

        sheetView.findViewById<Button>(R.id.unmatchButton).setOnClickListener {
            dialog.dismiss()

            // Follows the same confirmation flow as context menu item 2, which ends in
            // onDestructiveClick.
            selectedChatId = chat.chatId
            val unmatchAlert = AlertDialogFragment.newInstance(getString(R.string.UNMATCH_CONFIRM_ALERT_TITLE), getString(R.string.UNMATCH_CONFIRM_ALERT_MESSAGE), null, getString(R.string.UNMATCH_CONFIRM_ALERT_UNMATCH_BUTTON), getString(R.string.UNMATCH_CONFIRM_ALERT_CANCEL_BUTTON))
            unmatchAlert.setTargetFragment(this@ChatsFragment, requestCode)
            unmatchAlert.show(fragmentManager, "UnmatchAlertDialogFragment")
        }
    }

    /**
     * The view is shown only when both unfiltered lists are empty. For example, 0 matches and 3
     * chats give GONE. Because the search filter is ignored, a search with no hits does not show
     * it.
     */
    fun updateNoChatsView() {
        // Without a view (an unmatch can complete after it is gone) there is nothing to update.
        val noChatsOrMatchesView = findCachedView(R.id.noChatsOrMatchesView) as ConstraintLayout? ?: return
        noChatsOrMatchesView.visibility = if (ChatService.getMatches(null).size > 0 || ChatService.getChats(null).size > 0) View.GONE else View.VISIBLE
    }

    /**
     * Both lists get the same text. The click listeners read the filter back from the adapters to
     * map positions.
     */
    fun filterChats(text: String?) {
        clicksViewAdapter.filter = text
        chatsViewAdapter.filter = text
    }

    /**
     * Item id 1 reports and id 2 unmatches. groupId carries the chat's position in the filtered
     * chats list. Any other id, or a null item, returns false.
     */
    override fun onContextItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            Log.d("DropletDebug", "Item group ID: ${item.groupId}")
            when (item.itemId) {
                1 -> {
                    // As for unmatch, a position that the list no longer has does nothing.
                    val chat = ChatService.getChats(chatsViewAdapter.filter).getOrNull(item.groupId) ?: return true
                    val reportFragment = ReportDialogFragment()
                    reportFragment.arguments = bundleOf("chatId" to chat.chatId)
                    reportFragment.show(fragmentManager, "ReportDialogFragment")
                    return true
                }
                2 -> {
                    ChatService.getChats(chatsViewAdapter.filter).getOrNull(item.groupId)?.let { chat ->
                        selectedChatId = chat.chatId
                        val unmatchAlert = AlertDialogFragment.newInstance(getString(R.string.UNMATCH_CONFIRM_ALERT_TITLE), getString(R.string.UNMATCH_CONFIRM_ALERT_MESSAGE), null, getString(R.string.UNMATCH_CONFIRM_ALERT_UNMATCH_BUTTON), getString(R.string.UNMATCH_CONFIRM_ALERT_CANCEL_BUTTON))
                        unmatchAlert.setTargetFragment(this@ChatsFragment, requestCode)
                        unmatchAlert.show(fragmentManager, "UnmatchAlertDialogFragment")
                    }

                    return true
                }
            }
        }

        return false
    }

    /**
     * Lets other code choose which chat onDestructiveClick will unmatch.
     */
    fun setSelectedChatId(chatId: String?) {
        selectedChatId = chatId
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so that a recreated layout is not served views from the old one.
        clearViews()
    }
}
