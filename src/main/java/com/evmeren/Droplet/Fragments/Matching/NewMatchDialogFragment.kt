/*
 * Full-screen dialog announcing a match between the signed-in user and the opponent found through
 * ChatService from the "userId" argument, showing both first profile images with a circular white
 * border. Once laid out, the views slide and fade in; close, back and send all run the reverse
 * animation. The end action of the main view's fade then passes the chat id to the target fragment
 * when sending was chosen, and dismisses. The opponent field is filled once in onCreateView and
 * read again by both bindViews and the exit path.
 */
package com.evmeren.Droplet.Fragments.Matching

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.google.firebase.storage.FirebaseStorage
import com.evmeren.Droplet.CircleBorderTransformation
import com.evmeren.Droplet.ImageLoader
import com.evmeren.Droplet.R
import com.evmeren.Droplet.Fragments.AnimatedDialogFragment
import com.evmeren.Droplet.Utils.DimensionUtils

class NewMatchDialogFragment : AnimatedDialogFragment() {
    /**
     * Milliseconds shared by the main fade and the image and heading animations; the two buttons
     * set no duration and use the animator default.
     */
    private val animationDuration = 500L

    /**
     * Null when there is no "userId" argument or ChatService has no chat for it.
     */
    private var opponent: User? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_new_match_dialog, container, false)

        val userId = arguments?.getString("userId")
        if(userId != null) {
            val chatInfo = ChatService.getChatFor(userId)
            opponent = chatInfo?.opponent
        }

        // Transparent background and no dimming leave only the layout's own content visible.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        if(opponent == null) {
            // Execution continues after dismiss(); bindViews then skips its work because of its
            // null check, and the listeners are still attached.
            dismiss()
        }

        bindViews(v)

        // Run the entrance animation once the views have been measured
        if(savedInstanceState == null && dialog != null) {
            // The listener removes itself on the first pre-draw, so the entrance runs once and
            // with measured positions and sizes, which the offsets in animateTransition depend on.
            // A restored dialog (savedInstanceState set) skips the entrance.
            v.findViewById<ImageView>(R.id.opponentImageView).viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    v.findViewById<ImageView>(R.id.opponentImageView).viewTreeObserver.removeOnPreDrawListener(this)
                    animateTransition(v, true, false)
                    return true
                }
            })
        }

        v.findViewById<View>(R.id.sendMessageButton).setOnClickListener {
            animateTransition(v, false, true)
        }

        v.findViewById<View>(R.id.closeButton).setOnClickListener {
            animateTransition(v, false, false)
        }

        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back runs the exit animation instead of closing at once; if the view is already null,
        // back does nothing.
        val dialog = object : Dialog(activity, theme) {
            override fun onBackPressed() {
                view?.let { animateTransition(it,false, false) }
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
        // Stretches the dialog window to the full width and height each time it starts.
        dialog.window.setLayout(matchParent, matchParent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun bindViews(view: View) {
        val currentUser = AuthService.currentUser
        // A local copy of the mutable property lets Kotlin smart-cast it after the null check.
        val opponent = opponent

        if(currentUser != null && opponent != null) {
            val subheadingText = view.findViewById<TextView>(R.id.newMatchSubheading)
            subheadingText.text = getString(R.string.NEW_MATCH_DIALOG_SUBHEADING, opponent.name)

            // Each user's first image entry is used as a Firebase Storage reference path; a user
            // with no images keeps the layout's default image.
            val currentUserImageUrl = currentUser.images.firstOrNull()
            if(currentUserImageUrl != null) {
                ImageLoader.with(this)
                        .load(FirebaseStorage.getInstance().getReference(currentUserImageUrl))
                        .transform(CircleBorderTransformation(DimensionUtils.dpToPx(6), resources.getColor(android.R.color.white)))
                        .into(view.findViewById<ImageView>(R.id.currentUserImageView))
            }

            val opponentImageUrl = opponent.images.firstOrNull()
            if(opponentImageUrl != null) {
                ImageLoader.with(this)
                        .load(FirebaseStorage.getInstance().getReference(opponentImageUrl))
                        .transform(CircleBorderTransformation(DimensionUtils.dpToPx(6), resources.getColor(android.R.color.white)))
                        .into(view.findViewById<ImageView>(R.id.opponentImageView))
            }
        }
    }

    /**
     * Every element is first put in its start state and then animated: entering goes from
     * off-screen and transparent to its place and opaque, leaving does the reverse. Only the main
     * view's fade carries an end action, so the dialog closes when that fade ends.
     */
    fun animateTransition(v: View, isEntering: Boolean, sendMessage: Boolean) {
        v.findViewById<ConstraintLayout>(R.id.mainView).alpha = if(isEntering) 0f else 1f
        v.findViewById<ConstraintLayout>(R.id.mainView).animate()
                .setDuration(animationDuration)
                .alpha(if(isEntering) 1f else 0f)
                .withEndAction {
                    if(!isEntering) {
                        var chatId: String? = null
                        val opponent = getOpponent()
                        if(opponent != null) {
                            // The chat is looked up again by the opponent's uid at the end rather
                            // than kept from onCreateView.
                            val chatInfo = ChatService.getChatFor(opponent.uid)
                            if(chatInfo != null) {
                                chatId = chatInfo.chatId
                            }
                        }

                        // Hand the chat over to the target fragment so it can open it
                        if(sendMessage && chatId != null) {
                            val data = Intent()
                            data.putExtra("chatId", chatId)
                            // requestCode here is the companion object's value, not the code given
                            // to setTargetFragment.
                            targetFragment?.onActivityResult(requestCode, Activity.RESULT_OK, data)
                        }

                        // Reached for close, back and send alike; sending with no chat found
                        // dismisses without telling the target.
                        dismiss()
                    }
                }
                .start()

        // Offset that places the image's left edge at the view's right edge; with width 1080 and x
        // 100 it starts 980 px to the right.
        val currentUserXPos = v.width - v.findViewById<ImageView>(R.id.currentUserImageView).x
        v.findViewById<ImageView>(R.id.currentUserImageView).translationX = if(isEntering) currentUserXPos else 0f
        v.findViewById<ImageView>(R.id.currentUserImageView).alpha = if(isEntering) 0f else 1f
        v.findViewById<ImageView>(R.id.currentUserImageView).animate()
                .setDuration(animationDuration)
                .translationX(if(isEntering) 0f else currentUserXPos)
                .alpha(if(isEntering) 1f else 0f)
                .start()

        // Places the image's right edge at the view's left edge; with x 600 and width 300 it
        // starts at -900.
        val opponentXPos = -(v.findViewById<ImageView>(R.id.opponentImageView).x + v.findViewById<ImageView>(R.id.opponentImageView).width)
        v.findViewById<ImageView>(R.id.opponentImageView).translationX = if(isEntering) opponentXPos else 0f
        v.findViewById<ImageView>(R.id.opponentImageView).alpha = if(isEntering) 0f else 1f
        v.findViewById<ImageView>(R.id.opponentImageView).animate()
                .setDuration(animationDuration)
                .translationX(if(isEntering) 0f else opponentXPos)
                .alpha(if(isEntering) 1f else 0f)
                .start()

        // Places the heading's bottom at the top edge; with y 200 and height 80 it starts at -280.
        val headingYPos = -(v.findViewById<TextView>(R.id.headingLabel).height + v.findViewById<TextView>(R.id.headingLabel).y)
        v.findViewById<TextView>(R.id.headingLabel).translationY = if(isEntering) headingYPos else 0f
        v.findViewById<TextView>(R.id.headingLabel).alpha = if(isEntering) 0f else 1f
        v.findViewById<TextView>(R.id.headingLabel).animate()
                .setDuration(animationDuration)
                .translationY(if(isEntering) 0f else headingYPos)
                .alpha(if(isEntering) 1f else 0f)
                .start()

        val subheadingYPos = -(v.findViewById<TextView>(R.id.newMatchSubheading).height + v.findViewById<TextView>(R.id.newMatchSubheading).y)
        v.findViewById<TextView>(R.id.newMatchSubheading).translationY = if(isEntering) subheadingYPos else 0f
        v.findViewById<TextView>(R.id.newMatchSubheading).alpha = if(isEntering) 0f else 1f
        v.findViewById<TextView>(R.id.newMatchSubheading).animate()
                .setDuration(animationDuration)
                .translationY(if(isEntering) 0f else subheadingYPos)
                .alpha(if(isEntering) 1f else 0f)
                .start()

        // Places the button's top at the bottom edge; with height 1920 and y 1700 it starts 220 px
        // lower.
        val sendMessageButtonYPos = v.height - v.findViewById<Button>(R.id.sendMessageButton).y
        v.findViewById<Button>(R.id.sendMessageButton).translationY = if(isEntering) sendMessageButtonYPos else 0f
        v.findViewById<Button>(R.id.sendMessageButton).alpha = if(isEntering) 0f else 1f
        v.findViewById<Button>(R.id.sendMessageButton).animate()
                .alpha(if(isEntering) 1f else 0f)
                .translationY(if(isEntering) 0f else sendMessageButtonYPos)
                .start()

        // Same bottom-edge offset as the send button, from this button's own y.
        val closeButtonYPos = v.height - v.findViewById<Button>(R.id.closeButton).y
        v.findViewById<Button>(R.id.closeButton).translationY = if(isEntering) closeButtonYPos else 0f
        v.findViewById<Button>(R.id.closeButton).alpha = if(isEntering) 0f else 1f
        v.findViewById<Button>(R.id.closeButton).animate()
                .alpha(if(isEntering) 1f else 0f)
                .translationY(if(isEntering) 0f else closeButtonYPos)
                .start()
    }
    companion object {
        // Request code delivered to the target fragment when a chat should be opened
        private var requestCode: Int = 2394
        fun getRequestCode() = requestCode
    }
    /**
     * Read by the exit animation's end action to find the chat id.
     */
    fun getOpponent() = opponent
}
