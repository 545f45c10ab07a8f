/*
 * Shows a user's profile full screen, either as a dialog over the matching deck or as a navigation
 * destination, and lets the viewer pass, like or super-like from it. onCreateView picks the user
 * from the arguments (a chat's opponent, a deck user by id, or the signed-in user). It then sets
 * which buttons show, binds the fields and registers itself as that user's listener, so later
 * updates rebind the view. animateViews slides the parts in on the first draw and out on close,
 * and the pager's end action then dismisses or pops. The passed, liked and superLiked flags set by
 * the buttons are read in onDismiss, which replays the choice as a swipe on the target
 * MatchingFragment's card stack.
 */
package com.evmeren.Droplet.Fragments.Profile

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetDialog
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Model.UserListener
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.UserService
import com.rd.PageIndicatorView
import com.evmeren.Droplet.Fragments.AnimatedDialogFragment
import com.evmeren.Droplet.Fragments.Matching.MatchingFragment
import com.evmeren.Droplet.R
import com.evmeren.Droplet.Utils.DistanceFormatter
import com.yalantis.library.Koloda
import org.jetbrains.anko.bundleOf

class ProfileFragment : AnimatedDialogFragment(), UserListener {

    /**
     * The profile being shown. It is assigned only in onCreateView and read by bindProfile and the
     * options sheet. It is null when the lookup finds nothing.
     */
    var user: User? = null
        private set

    /**
     * Choice flags set by the action buttons before the close animation. onDismiss reads them.
     */
    private var passed = false
    /**
     * These setters are public, so a caller can preset the outcome. Nothing in this class resets a
     * flag to false.
     */
    fun setPassed(value: Boolean) { passed = value}

    private var liked = false
    fun setLiked(value: Boolean) { liked = value }

    private var superLiked = false
    fun setSuperLiked(value: Boolean) { superLiked = value}

    /**
     * Total time in ms for each staged transition. Each phase uses half of it (400 ms), so opening
     * and closing both end at 800 ms.
     */
    private val animationDuration = 800L

    // Pads the bottom content so it is not covered by the buttons container
    private val layoutListener = object: ViewTreeObserver.OnGlobalLayoutListener {
        // Runs once. It removes itself first, so later layout passes, including the one caused by
        // the padding change below, do not trigger it again.
        override fun onGlobalLayout() {
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            // The bottom padding equals the buttons container's measured height. For example, a
            // 120 px container gives 120 px of padding, which keeps the last content above the
            // buttons.
            val profileBottomContent = findCachedView(R.id.profileBottomContent) as ConstraintLayout
            profileBottomContent.setPadding(
                profileBottomContent.paddingLeft,
                profileBottomContent.paddingTop,
                profileBottomContent.paddingRight,
                (findCachedView(R.id.buttonsContainer) as ConstraintLayout).height
            )
        }
    }

    private val optionsClickListener = object: View.OnClickListener {
        override fun onClick(v: View) {
            // The fragment may be detached when the click arrives. In that case context is null
            // and no sheet is built.
            if (context == null) return
            val sheetDialog = BottomSheetDialog(context!!)
            // Inflated with no parent, because the bottom sheet supplies its own container.
            val view = layoutInflater.inflate(R.layout.sheetmenu_profile_options, null)
            sheetDialog.setContentView(view)
            sheetDialog.show()
            // The report handler closes over sheetDialog, so the sheet is dismissed before the
            // report dialog opens.
            view.findViewById<Button>(R.id.reportButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    sheetDialog.dismiss()
                    val reportDialog = ReportDialogFragment()
                    // The chat opponent is no deck user that the dialog could find by id: the chat is handed on too.
                    reportDialog.arguments = bundleOf("chatId" to arguments?.getString("chatId"), "userId" to user?.uid)
                    reportDialog.show(fragmentManager, "ReportDialogFragment")
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        // chatId takes precedence over userId. With neither argument, the signed-in user's own
        // profile is shown.
        val chatId = arguments?.getString("chatId")
        val userId = arguments?.getString("userId")

        if (chatId != null) {
            // Opened from a chat, the swipe buttons are hidden and only the options button stays.
            val chat = ChatService.getChatById(chatId)
            user = chat?.opponent
            view.findViewById<ImageButton>(R.id.profileLikeButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.profileSuperLikeButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.profilePassButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.optionsButton).visibility = View.VISIBLE
        } else if (userId != null) {
            // For a deck user, all three swipe buttons and the options button are shown.
            user = UserService.getUserForID(userId)
            view.findViewById<ImageButton>(R.id.profileLikeButton).visibility = View.VISIBLE
            view.findViewById<ImageButton>(R.id.profileSuperLikeButton).visibility = View.VISIBLE
            view.findViewById<ImageButton>(R.id.profilePassButton).visibility = View.VISIBLE
            view.findViewById<ImageButton>(R.id.optionsButton).visibility = View.VISIBLE
        } else {
            // The own profile shows neither swipe buttons nor options.
            user = AuthService.currentUser
            view.findViewById<ImageButton>(R.id.profileLikeButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.profileSuperLikeButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.profilePassButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.optionsButton).visibility = View.GONE
        }

        // Registers for updates so that userUpdated rebinds. onDestroyView removes the listener
        // only if it still points to this fragment.
        user?.listener = this

        // dialog is null when the fragment is not shown as a dialog, and then no window styling is
        // applied.
        if (dialog != null) {
            // A transparent, undimmed window lets the animated views alone carry the transition.
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // Edit appears only when the shown uid equals the signed-in uid. Two null uids also
        // compare equal here.
        view.findViewById<Button>(R.id.editProfileButton).visibility = if (user?.uid != AuthService.currentUser?.uid) View.GONE else View.VISIBLE
        view.findViewById<ImageButton>(R.id.closeButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Close only starts the exit animation. The dismiss or pop happens in the pager's
                // end action.
                animateViews(view, false)
            }
        })

        view.findViewById<ImageButton>(R.id.optionsButton).setOnClickListener(optionsClickListener)

        view.findViewById<Button>(R.id.editProfileButton).setOnClickListener(EditProfileClickListener(view))

        // Binds text and images before the first draw, so the opening animation moves views that
        // are already filled.
        bindProfile(view)

        view.findViewById<ImageButton>(R.id.profilePassButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Records the choice before animating. onDismiss turns passed into a left swipe,
                // superLiked into an up swipe and liked into a right swipe.
                setPassed(true)
                animateViews(view, false)
            }
        })

        view.findViewById<ImageButton>(R.id.profileSuperLikeButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                setSuperLiked(true)
                animateViews(view, false)
            }
        })

        view.findViewById<ImageButton>(R.id.profileLikeButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                setLiked(true)
                animateViews(view, false)
            }
        })

        // Adding a listener to an observer that is no longer alive throws, so the check guards the
        // call.
        if (view.viewTreeObserver.isAlive) view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // The entry animation runs only for a fresh dialog. After recreation (savedInstanceState
        // is non-null), or when not shown as a dialog, the views simply appear in place.
        if (savedInstanceState == null && dialog != null) {
            val scrubberPager = view.findViewById<ViewPager>(R.id.profileImageViewPager)
            // Waits for the pre-draw pass so that sizes and positions are measured. animateViews
            // derives its off-screen offsets from them, and before layout they would be zero.
            scrubberPager.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removed first so the entry animation starts once rather than before every
                    // frame.
                    view.findViewById<ViewPager>(R.id.profileImageViewPager).viewTreeObserver.removeOnPreDrawListener(this)
                    animateViews(view, true)
                    // Returning true lets this frame draw, starting from the positions just set.
                    return true
                }
            })
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A Dialog subclass so the back key plays the exit animation instead of closing at once.
        // Without a view, back does nothing.
        val dialog = object: Dialog(activity!!, theme) {
            override fun onBackPressed() {
                view?.also {
                    animateViews(it, false)
                }
            }
        }

        // No title bar, so the content fills the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Sized after super.onStart, which shows the dialog, so the window fills the screen
        // instead of using the theme's size.
        if (dialog != null) dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        // The choice is replayed only when the target is a MatchingFragment. Any other target, or
        // none, leaves the flags unused.
        val matchingFragment = targetFragment as? MatchingFragment
        if (matchingFragment != null) {
            // The card stack is looked up in the matching fragment's cached views and may be null,
            // in which case nothing is swiped.
            val koloda = matchingFragment.findCachedView(R.id.cardHolder) as Koloda?
            if (koloda != null) if (passed) {
                // The checks run in the order passed, superLiked, liked. For example, passed and
                // liked both true gives only a left swipe, and a plain close sets none, so no
                // swipe is made.
                koloda.onClickLeft()
            } else if (superLiked) {
                koloda.onClickUp()
            } else if (liked) {
                koloda.onClickRight()
            }
        }
    }

    override fun onDestroyView() {
        // Clears the listener only if this fragment still owns it, so another fragment that
        // registered later on the same user keeps its callback.
        if (user?.listener == this) {
            user?.listener = null
        }

        super.onDestroyView()
    }

    /**
     * Timing when closing: the pager and bottom content end at 400 + 400 = 800 ms, and the other
     * views end earlier (the three action buttons use the default 300 ms). dismiss() (or the pop) in the
     * pager's end action therefore fires last.
     */
    fun animateViews(v: View, opening: Boolean) {
        // The pager moves up by its own height and fades. On open it starts with no delay; on
        // close it waits 400 ms so the buttons leave first.
        v.findViewById<ViewPager>(R.id.profileImageViewPager).also {
            // For example, a 600 px tall pager gets offScreenY = -600, which places it fully above
            // its rest position.
            val offScreenY = -it.height.toFloat()
            // Start values are set explicitly: opening starts off-screen and transparent, and
            // closing starts from rest whatever the current transform is.
            it.translationY = if(opening) offScreenY else 0f
            it.alpha = if (opening) 0f else 1f
            it.animate()
                .setDuration(animationDuration/2)
                .translationY(if (opening) 0f else offScreenY)
                .alpha(if (opening) 1f else 0f)
                .setStartDelay(if (opening) 0 else animationDuration/2)
                .withEndAction {
                    // One's own profile opened from the menu is a navigation destination, not a
                    // dialog: dismissing it would leave an empty screen, so it is popped instead.
                    if (!opening) if (showsDialog) dismiss() else v.findNavController().popBackStack()
                }
                .start()
        }

        // The indicator only fades. It appears after the pager on open and disappears first on
        // close.
        v.findViewById<PageIndicatorView>(R.id.imagePageIndicator).also {
            it.alpha = if (opening) 0f else 1f
            it.animate()
                .setDuration(animationDuration/2)
                .alpha(if (opening) 1f else 0f)
                .setStartDelay(if (opening) animationDuration/2 else 0)
                .start()
        }

        v.findViewById<Button>(R.id.editProfileButton).also {
            // Puts the button's left edge at the parent's right edge. For example, a width of 1080
            // with x 900 gives 180.
            val offScreenX = v.width - it.x
            it.translationX = if(opening) offScreenX else 0f
            it.alpha = if (opening) 0f else 1f
            it.animate()
                .setDuration(animationDuration/2)
                .translationX(if (opening) 0f else offScreenX)
                .alpha(if (opening) 1f else 0f)
                .setStartDelay(if (opening) animationDuration/2 else 0)
                .start()
        }

        v.findViewById<ConstraintLayout>(R.id.profileBottomContent).also {
            // The bottom content drops by its own height, mirroring the pager. It shares the
            // pager's timing, so both finish last on close.
            val offScreenY = it.height.toFloat()
            it.translationY = if (opening) offScreenY else 0f
            it.alpha = if (opening) 0f else 1f
            it.animate()
                .setDuration(animationDuration/2)
                .translationY(if (opening) 0f else offScreenY)
                .alpha(if (opening) 1f else 0f)
                .setStartDelay(if (opening) 0 else animationDuration/2)
                .start()
        }

        // The three action buttons enter in the second half on open and leave at once on close.
        v.findViewById<ImageButton>(R.id.profilePassButton).also {
            // Moves the right edge to the parent's left edge. For example, x 40 with width 150
            // gives -190.
            val offScreenX = -(it.x + it.width)
            it.translationX = if (opening) offScreenX else 0f
            it.alpha = if (opening) 0f else 1f
            it.animate()
                .alpha(if (opening) 1f else 0f)
                .translationX(if (opening) 0f else offScreenX)
                .setStartDelay(if (opening) animationDuration/2 else 0)
                .start()
        }

        v.findViewById<ImageButton>(R.id.profileLikeButton).also {
            // Same rule as the edit button: the button slides out past the parent's right edge.
            val offScreenX = v.width - it.x
            it.translationX = if (opening) offScreenX else 0f
            it.alpha = if (opening) 0f else 1f
            it.animate()
                .alpha(if (opening) 1f else 0f)
                .translationX(if (opening) 0f else offScreenX)
                .setStartDelay(if (opening) animationDuration/2 else 0)
                .start()
        }

        v.findViewById<ImageButton>(R.id.profileSuperLikeButton).also {
            // Pushes the top edge to the parent's bottom. For example, a height of 1920 with y
            // 1700 gives 220.
            val offScreenY = v.height - it.y
            it.translationY = if (opening) offScreenY else 0f
            it.alpha = if (opening) 0f else 1f
            it.animate()
                .alpha(if (opening) 1f else 0f)
                .translationY(if (opening) 0f else offScreenY)
                .setStartDelay(if (opening) animationDuration/2 else 0)
                .start()
        }
    }

    /**
     * Called at creation and again on each user update. For that reason each optional label sets
     * both its text and its visibility instead of relying on the inflated defaults.
     */
    fun bindProfile(v: View) {
        // With a null user, String.format prints "null" for both values, giving "null null".
        v.findViewById<TextView>(R.id.nameLabel).text = String.format("%s %d", user?.name, user?.age)
        
        // isNullOrEmpty is also true for a null user, which hides the line.
        if (user?.work.isNullOrEmpty()) {
            v.findViewById<TextView>(R.id.workLabel).visibility = View.GONE
        } else {
            v.findViewById<TextView>(R.id.workLabel).text = user?.work
            v.findViewById<TextView>(R.id.workLabel).visibility = View.VISIBLE
        }
        
        if (user?.school.isNullOrEmpty()) {
            v.findViewById<TextView>(R.id.schoolLabel).visibility = View.GONE
        } else {
            v.findViewById<TextView>(R.id.schoolLabel).text = user?.school
            v.findViewById<TextView>(R.id.schoolLabel).visibility = View.VISIBLE
        }

        val userLocation = AuthService.currentUser?.location
        val opponentLocation = user?.location


        val currentUserId = AuthService.currentUser?.uid
        // The distance shows only for someone else's profile when both locations are known. An own
        // profile or a missing location hides it.
        if (currentUserId != user?.uid && userLocation != null && opponentLocation != null) {
            v.findViewById<TextView>(R.id.distanceLabel).visibility = View.VISIBLE
            // distanceBetween writes into the array. Index 0 receives the distance in meters.
            val result = FloatArray(1)
            Location.distanceBetween(
                opponentLocation.latitude,
                opponentLocation.longitude,
                userLocation.latitude,
                userLocation.longitude,
                result
            )
            v.findViewById<TextView>(R.id.distanceLabel).text = DistanceFormatter.formatDistance(result[0])
        } else {
            v.findViewById<TextView>(R.id.distanceLabel).visibility = View.GONE
        }
        
        // Set without a visibility check, so null or empty text leaves the label blank.
        v.findViewById<TextView>(R.id.aboutLabel).text = user?.about

        // A new adapter is set on every bind, so an update with new images replaces the pages.
        // When images is null, the previous adapter stays.
        if (user?.images != null) {
            v.findViewById<ViewPager>(R.id.profileImageViewPager).adapter = ImagePagerAdapter(user?.images!!)
        }
    }

    /**
     * Rebinds only while a view exists, so an update that arrives with no view is ignored.
     */
    override fun userUpdated() {
        view?.also {
            bindProfile(it)
        }
    }
}
