/*
 * Shows one chat's conversation screen. onCreate looks up the chat by its "chatId" argument,
 * onCreateView builds the header, message list, composer and ad, and the fragment listens to
 * ChatService and ConnectionService between onStart and onStop. Incoming messages, older pages,
 * chat deletion and connectivity changes arrive as callbacks that refresh the adapter, the empty
 * state and the send controls. Sending an image runs from the picker through an optional
 * storage-permission request and the cropper to Chat.sendImage, with each step returning through
 * onActivityResult or onRequestPermissionsResult. Unmatching stores the chat id, shows a
 * confirmation alert aimed back at this fragment, and acts only when the destructive button is
 * pressed.
 */
package com.evmeren.Droplet.Fragments.Chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController

import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.MessageType
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.alvovia.dropletsdk.Services.ConnectionService
import com.alvovia.dropletsdk.Services.ConnectionServiceListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.firebase.storage.FirebaseStorage
import com.kaopiz.kprogresshud.KProgressHUD
import com.theartofdev.edmodo.cropper.CropImage
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.R
import com.evmeren.Droplet.adapter.MessagesAdapter
import com.evmeren.Droplet.ads.AdsConfig
import com.evmeren.Droplet.FragmentCallbacks.ChatClickListener
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.Fragments.AlertActionListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.Profile.ProfileFragment
import com.evmeren.Droplet.Fragments.Profile.ReportDialogFragment

import org.jetbrains.anko.bundleOf

import kotlin.math.roundToInt

/**
 * Serves as its own listener for chat events, connection changes, alert buttons and message taps.
 * ChatService and ConnectionService hold it only from onStart to onStop, while the alert reaches
 * it through setTargetFragment.
 */
class ChatFragment : AnimatedFragment(),
    ChatServiceListener,
    ConnectionServiceListener,
    AlertActionListener,
    ChatClickListener {

    /**
     * Set once in onCreate from ChatService. It stays null when the "chatId" argument is missing
     * or unknown, and onCreateView requires it to be non-null when it builds the adapter.
     */
    private var chat: Chat? = null

    /**
     * Created in onCreateView as a vertical LinearLayoutManager; the scroll listener casts it back
     * to that type to find the first visible row.
     */
    private lateinit var messagesViewManager : RecyclerView.LayoutManager
    private lateinit var messagesViewAdapter : MessagesAdapter

    /**
     * Uri of a picked image that is waiting for the READ_EXTERNAL_STORAGE grant. onActivityResult
     * sets it, and onRequestPermissionsResult reads it to start the crop.
     */
    private var pendingImageUri: Uri? = null

    /**
     * Passed to the unmatch alert through setTargetFragment. onDestructiveClick compares against
     * it so that destructive buttons from other alerts do nothing here.
     */
    private val unmatchRequestCode = 2350
    /**
     * Chat id captured when the unmatch alert opens. It is cleared once the destructive click is
     * handled, whether or not the chat still exists.
     */
    private var pendingChatId: String? = null

    /**
     * The position indexes chat.messages directly, so adapter rows must line up one-to-one with
     * that list. An out-of-range position returns quietly through getOrNull, and message types
     * other than image and location are ignored.
     */
    override fun onMessageClick(v: View, position: Int) {
        val chat = this.getChat() ?: return
        val message = chat.messages?.getOrNull(position) ?: return
        when (message.type) {
            MessageType.image -> {
                // An image message without an attachment reference opens nothing.
                if (message.attachmentRef != null) {
                    val args = bundleOf("attachmentRef" to message.attachmentRef)
                    this@ChatFragment.view?.findNavController()
                        ?.navigate(R.id.toImageAttachmentFragment, args)
                }
            }
            MessageType.location -> {
                val loc = message.location
                // If the message carries no location, both coordinates are put into the bundle as
                // null.
                val args = bundleOf("locationLat" to loc?.latitude, "locationLon" to loc?.longitude)
                this@ChatFragment.view?.findNavController()
                    ?.navigate(R.id.toLocationAttachmentFragment, args)
            }
            else -> {}
        }
    }

    /**
     * Opens a bottom sheet with Report and Unmatch actions; each action dismisses the sheet before
     * it runs.
     */
    private val optionsClickListener = View.OnClickListener {
        val context = this.context ?: return@OnClickListener
        val bottomSheetDialog = BottomSheetDialog(context)
        val sheetView = this.layoutInflater.inflate(R.layout.sheetmenu_chat_options, null)
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()
        sheetView.findViewById<Button>(R.id.reportButton).setOnClickListener {
            bottomSheetDialog.dismiss()
            val fragment = ReportDialogFragment()
            // The report dialog receives the chat id, or null when no chat is loaded.
            fragment.arguments = bundleOf("chatId" to this.getChat()?.chatId)
            fragment.show(this.fragmentManager, "ReportDialogFragment")
        }
        sheetView.findViewById<Button>(R.id.unmatchButton).setOnClickListener {
            bottomSheetDialog.dismiss()
            val chat = this.getChat() ?: return@setOnClickListener
            // The id is stored before the alert appears, because the alert's callback carries only
            // the request code.
            this.setPendingChatId(chat.chatId)
            val alertDialog =
                AlertDialogFragment.newInstance(
                    getString(R.string.UNMATCH_CONFIRM_ALERT_TITLE),
                    getString(R.string.UNMATCH_CONFIRM_ALERT_MESSAGE),
                    null,
                    getString(R.string.UNMATCH_CONFIRM_ALERT_UNMATCH_BUTTON),
                    getString(R.string.UNMATCH_CONFIRM_ALERT_CANCEL_BUTTON)
                )
            // Targeting this fragment with the unmatch code is what routes the alert's destructive
            // button to onDestructiveClick.
            alertDialog.setTargetFragment(this, this.getUnmatchRequestCode())
            alertDialog.show(fragmentManager, "UnmatchAlertDialogFragment")
        }
    }

    /**
     * Opens a bottom sheet for choosing an image or location attachment.
     */
    private val attachmentClickListener = View.OnClickListener {
        val context = this.context ?: return@OnClickListener
        val bottomSheetDialog = BottomSheetDialog(context)
        val sheetView = this.layoutInflater.inflate(R.layout.sheetmenu_chat_attachments, null)
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()
        sheetView.findViewById<Button>(R.id.sendImageButton).setOnClickListener {
            bottomSheetDialog.dismiss()
            // Starts the image flow, whose result comes back to onActivityResult under
            // PICK_IMAGE_CHOOSER_REQUEST_CODE.
            CropImage.startPickImageActivity(context, this)
        }
        sheetView.findViewById<Button>(R.id.sendLocationButton).setOnClickListener {
            bottomSheetDialog.dismiss()
            val args = Bundle()
            // Opens the location screen with a chatId and no coordinates, unlike onMessageClick,
            // which passes coordinates.
            args.putString("chatId", this.getChat()?.chatId)
            this.view?.findNavController()?.navigate(R.id.toLocationAttachmentFragment, args)
        }
    }

    /**
     * Sends only non-blank text from a signed-in user, so "   " is ignored. The message carries
     * the chat id, the sender's uid and name, the opponent's uid and the text.
     */
    private val sendClickListener = View.OnClickListener {
        val messageText = this.view!!.findViewById<EditText>(R.id.newMessageField).text
        val currentUser = AuthService.currentUser
        if (messageText != null
            && !messageText.isBlank()
            && currentUser != null) {
            val chat = this.chat ?: return@OnClickListener
            val message = Message(chat.chatId,
                currentUser.uid,
                currentUser.name,
                chat.opponent.uid,
                messageText.toString())
            // Clearing the field fires afterTextChanged, which runs updateSendControls: the send
            // button is disabled and the attachment button shown again.
            this.view!!.findViewById<EditText>(R.id.newMessageField).setText("")
            chat.send(message)
        }
    }

    /**
     * Keeps the ad view visible only after an ad has loaded, and removes it from the layout when
     * loading fails.
     */
    private val adListener = object : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            this@ChatFragment.view?.findViewById<AdView>(R.id.adView)?.visibility = View.VISIBLE
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            this@ChatFragment.view?.findViewById<AdView>(R.id.adView)?.visibility = View.GONE
        }
    }

    /**
     * Handles the two CropImage permission codes and ignores all other codes. Nothing happens at
     * all if the fragment has no context.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val ctx = this.context ?: return
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result is checked; an empty array, such as from an interrupted
            // request, counts as a denial.
            val permitted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (permitted) {
                // After a camera permission grant the picker is started again from the beginning.
                CropImage.startPickImageActivity(ctx, this)
            } else {
                this.view?.let { Snackbar.make(it, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show() }
            }
        }
        // Asked for in onActivityResult. If pendingImageUri is still null or the
        // first grant result is not GRANTED, the crop is cancelled with a snackbar.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            val uri = this.pendingImageUri
            val permitted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (uri != null && permitted) {
                this.startImageCrop(ctx, uri)
            } else {
                this.view?.let { Snackbar.make(it, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Unmatches the chat whose id was stored when the confirmation alert opened, but only for the
     * unmatch request code and only while an id is pending.
     */
    override fun onDestructiveClick(requestCode: Int) {
        val chatId = this.pendingChatId
        if (requestCode == this.unmatchRequestCode && chatId != null) {
            val chat = ChatService.getChatById(chatId)
            if (chat != null) {
                // Leaves this screen once the unmatch completes; if the view is already gone,
                // nothing is popped.
                ChatService.unmatch(chat) {
                    this.view?.findNavController()?.popBackStack()
                }
            }
            // Cleared straight away, without waiting for the unmatch to finish, so a second
            // destructive click does nothing.
            this.pendingChatId = null
        }
    }

    /**
     * Handles the two CropImage results: an image picked from the chooser, and the cropped image
     * returned by the crop screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val ctx = this.context
        // The chooser result is used only when it succeeded and the fragment still has a context;
        // cancelled picks are dropped.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && ctx != null) {
            val imageUri = CropImage.getPickImageResultUri(ctx, data)
            // When the picked image needs storage permission, its uri is held in pendingImageUri
            // and the crop starts only after that request is granted in onRequestPermissionsResult.
            if (CropImage.isReadExternalStoragePermissionsRequired(ctx, imageUri)) {
                this.pendingImageUri = imageUri
                this.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
            } else {
                this.startImageCrop(ctx, imageUri)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val uri = result.uri
                    // A non-cancellable HUD blocks the screen while the upload runs, with a range
                    // of 0 to 100.
                    val progressHUD = KProgressHUD.create(this.context, KProgressHUD.Style.ANNULAR_DETERMINATE)
                        .setMaxProgress(100)
                        .setCancellable(false)
                        .show()
                    val chat = this.chat
                    // The three lambdas handle completion, progress and failure, and both
                    // completion and failure dismiss the HUD.
                    chat?.sendImage(uri, {
                        progressHUD.dismiss()
                    }, {progress: Float ->
                        progressHUD.setProgress((progress*100).roundToInt())
                    }, {
                        progressHUD.dismiss()
                        this.view?.let { Snackbar.make(it, "Error sending image", Snackbar.LENGTH_LONG).show() }
                    })
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    this.view?.let { Snackbar.make(it, "Error sending image", Snackbar.LENGTH_LONG).show() }
                }
            }
        }
    }

    /**
     * Opens the crop screen for the image with flipping turned off; the result comes back to
     * onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    fun startImageCrop(context: Context, imageUri: Uri) {
        CropImage.activity(imageUri)
            .setAllowFlipping(false)
            .start(context, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        // Without a "chatId" argument, chat stays null.
        arguments?.getString("chatId")?.let {
            chat = ChatService.getChatById(it)
        }
    }

    /**
     * Builds the screen from the chat loaded in onCreate and wires every control to its listener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat, container, false)
        view.findViewById<ImageButton>(R.id.chatBackButton).setOnClickListener {
            findNavController().popBackStack()
        }
        view.findViewById<TextView>(R.id.chatNameLabel).text = chat?.opponent?.name
        // The opponent's first image is loaded twice: once for the header avatar and once for the
        // empty-state picture.
        chat?.opponent?.images?.firstOrNull()?.let {ref ->
            ImageLoader.with(requireContext())
                .load(FirebaseStorage.getInstance().getReference(ref))
                .applyImageOptions()
                .into(view.findViewById<ImageView>(R.id.profileImageView))
            ImageLoader.with(requireContext())
                .load(FirebaseStorage.getInstance().getReference(ref))
                .applyImageOptions()
                .into(view.findViewById<ImageView>(R.id.noMessagesImageView))
        }
        // Tapping the avatar opens the opponent's profile as a dialog, given the chat id.
        view.findViewById<ImageView>(R.id.profileImageView).setOnClickListener {
            val args = bundleOf("chatId" to this.getChat()?.chatId)
            val profileFragment = ProfileFragment()
            profileFragment.arguments = args
            profileFragment.show(this.fragmentManager, "ProfileFragment")
        }
        chat?.opponent?.name?.let {
            view.findViewById<TextView>(R.id.matchedLabel).text = getString(R.string.CHAT_NO_MESSAGES_MATCHED_HEADING, it)
        }
        chat?.updated_at?.let {
            val dateTime = it.time
            // Formats the chat's updated_at time relative to now. The minimum resolution is one
            // minute, and the transition resolution of one day decides when the text changes from
            // a relative span to a date.
            val template = DateUtils.getRelativeDateTimeString(context, dateTime, DateUtils.DAY_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, 0)
            view.findViewById<TextView>(R.id.matchedDateLabel).text = template
        }
        messagesViewManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        // Building the adapter requires chat to be non-null, so the screen depends on a valid
        // "chatId" argument.
        this.messagesViewAdapter = MessagesAdapter(this, this.chat!!, this)
        view.findViewById<RecyclerView>(R.id.chatRecyclerView).also {
            it.setHasFixedSize(true)
            it.layoutManager = messagesViewManager
            it.adapter = this.messagesViewAdapter
        }.scrollToPosition(messagesViewAdapter.itemCount - 1)
        // The empty-state container shows only when the adapter has zero rows.
        view.findViewById<ConstraintLayout>(R.id.noMessagesContainer).visibility = if (messagesViewAdapter.itemCount != 0) View.GONE else View.VISIBLE
        // Load older messages once the list is scrolled near its top
        view.findViewById<RecyclerView>(R.id.chatRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val firstVisibleItemPosition = (this@ChatFragment.messagesViewManager as LinearLayoutManager).findFirstVisibleItemPosition()
                // Runs on every scroll-state change rather than on every row, so starting a drag
                // and settling near the top can each call loadOlderMessages. For example, a first
                // visible position of 3 triggers a load, and 5 does not.
                if (firstVisibleItemPosition <= 4) {
                    this@ChatFragment.getChat()?.loadOlderMessages()
                }
            }
        })
        view.findViewById<EditText>(R.id.newMessageField).addTextChangedListener(object : TextWatcher {
            // Each edit to the field re-evaluates the attachment and send buttons.
            override fun afterTextChanged(s: Editable?) = this@ChatFragment.updateSendControls()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        view.findViewById<ImageButton>(R.id.chatOptionsButton).setOnClickListener(this.optionsClickListener)
        view.findViewById<ImageButton>(R.id.attachmentButton).setOnClickListener(this.attachmentClickListener)
        view.findViewById<Button>(R.id.sendButton).setOnClickListener(this.sendClickListener)
        // The new view is passed in explicitly because this.view stays null until onCreateView
        // returns.
        loadAd(view)

        return view
    }

    /**
     * Picks one of three states. When offline, the attachment button is hidden and send is
     * disabled, whatever the text. When online with an empty field, the attachment button shows
     * and send is disabled. When online with text, send is enabled and the attachment button is
     * hidden. The check uses isEmpty, so "  " enables send, but sendClickListener still ignores
     * it.
     */
    fun updateSendControls() {
        if (!ConnectionService.connected) {
            this.view!!.findViewById<ImageButton>(R.id.attachmentButton).visibility = View.GONE
            this.view!!.findViewById<Button>(R.id.sendButton).isEnabled = false
            return
        }
        val messageText = this.view!!.findViewById<EditText>(R.id.newMessageField).text
        if (messageText == null || messageText.isEmpty()) {
            this.view!!.findViewById<ImageButton>(R.id.attachmentButton).visibility = View.VISIBLE
            this.view!!.findViewById<Button>(R.id.sendButton).isEnabled = false
            return
        }

        this.view!!.findViewById<ImageButton>(R.id.attachmentButton).visibility = View.GONE
        this.view!!.findViewById<Button>(R.id.sendButton).isEnabled = true
    }

    override fun onStart() {
        super.onStart()
        ChatService.addListener(this)
        // Tells ChatService which chat is on screen; onStop clears it again.
        ChatService.currentChatId = this.chat?.chatId
        this.updateSendControls()
        this.updateConnectingBanner()
        ConnectionService.addListener(this)
        // Everything shown while the screen is visible counts as read.
        this.chat?.markAllMessagesRead()
    }

    override fun onStop() {
        ChatService.removeListener(this)
        val currentChatId = ChatService.currentChatId
        // Clears the shared id only if it still names this chat, so a chat screen that has already
        // taken over keeps its own id.
        if (currentChatId == this.chat?.chatId) {
            ChatService.currentChatId = null
        }
        ConnectionService.removeListener(this)
        // Clearing focus before the screen stops keeps the message field from holding focus across
        // the stop.
        this.view!!.findViewById<EditText>(R.id.newMessageField).clearFocus()
        super.onStop()
    }

    /**
     * Ignores other chats; the count tells the adapter how many rows were inserted above the
     * current ones.
     */
    override fun chatDidLoadOlderMessages(chat: Chat, count: Int) {
        if (this.chat?.chatId != chat.chatId) {
            return
        }
        this.messagesViewAdapter.updateChatInserted(chat, count)
    }

    /**
     * Ignores other chats. For this chat it vibrates for 400 ms when the message comes from
     * someone else, refreshes the list, scrolls to the newest row, marks everything read because
     * the chat is on screen, and updates the empty state.
     */
    override fun chatDidReceiveMessage(chat: Chat, message: Message, isNew: Boolean) {
        if (this.chat?.chatId != chat.chatId) {
            return
        }
        if (message.senderId != AuthService.currentUser?.uid) {
            val vibrator = this@ChatFragment.context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator?.vibrate(400)
        }
        this.messagesViewAdapter.updateChat(chat)
        this.view!!.findViewById<RecyclerView>(R.id.chatRecyclerView).smoothScrollToPosition(this.messagesViewAdapter.itemCount - 1)
        chat.markAllMessagesRead()
        this.view?.findViewById<ConstraintLayout>(R.id.noMessagesContainer)?.visibility = if (this.messagesViewAdapter.itemCount != 0) View.GONE else View.VISIBLE
    }

    /**
     * This chat, deleted, closes this screen. Other updates are ignored here.
     */
    override fun chatUpdated(chat: Chat, deleted: Boolean) {
        if (deleted && chat.chatId == this.chat?.chatId) {
            this.view?.findNavController()?.popBackStack()
        }
    }

    /**
     * Both the composer controls and the banner follow ConnectionService.connected, so both are
     * refreshed on every change.
     */
    override fun connectionStatusChanged() {
        this.updateSendControls()
        this.updateConnectingBanner()
    }

    /**
     * The banner is visible exactly while ConnectionService reports no connection.
     */
    fun updateConnectingBanner() {
        this.view!!.findViewById<TextView>(R.id.connectingBanner).visibility = if (ConnectionService.connected) View.GONE else View.VISIBLE
    }

    /**
     * Returns without touching the ad view when AdsConfig builds no request, so the view keeps the
     * visibility set by the layout. Otherwise adListener is attached before loading, so it hears
     * the load's outcome.
     */
    fun loadAd(view: View?) {
        val adRequest = AdsConfig.buildAdRequest() ?: return
        view?.findViewById<AdView>(R.id.adView)?.adListener = this.adListener
        view?.findViewById<AdView>(R.id.adView)?.loadAd(adRequest)
    }

    fun getChat() : Chat? {
        return chat
    }

    fun getUnmatchRequestCode() : Int {
        return unmatchRequestCode
    }

    fun setPendingChatId(chatId: String?) {
        pendingChatId = chatId
    }

}
