/*
 * Lets the user report another user: the reported user comes from a chat's opponent or straight
 * from a user id in the fragment arguments. Each preset button sends a reason through
 * ChatService.reportUser. When that call completes, a success alert is shown with this fragment as
 * its target. The alert's positive click comes back through onPositiveClick, where the request
 * code is matched and this dialog animates out. "Something else" hands both ids to
 * ReportInfoDialogFragment instead. The user is looked up only in onCreateView, so submitReport
 * relies on that having run first.
 */
package com.evmeren.Droplet.Fragments.Profile

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.UserService
import com.evmeren.Droplet.Fragments.AlertActionListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.BaseDialogFragment
import com.evmeren.Droplet.R
import org.jetbrains.anko.bundleOf

class ReportDialogFragment : BaseDialogFragment(),
        AlertActionListener {

    /**
     * Tags the success alert so onPositiveClick can tell its callback apart from others.
     */
    private val reportedAlertRequestCode = 39499
    fun getReportedAlertRequestCode(): Int {
        return reportedAlertRequestCode
    }

    /**
     * Set once in onCreateView. It stays null when neither id is present or the lookup finds
     * nothing, and then submitReport only dismisses the dialog.
     */
    private var otherUser: User? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val contextView = inflater.inflate(R.layout.fragment_report_dialog, container, false)

        val chatId = arguments?.getString("chatId")
        val userId = arguments?.getString("userId")

        // chatId wins: when both arguments are given, the chat's opponent is used and userId is
        // ignored.
        if (chatId!=null) {
            val chat = ChatService.getChatById(chatId)
            otherUser = chat?.opponent
        } else if (userId!=null) {
            otherUser = UserService.getUserForID(userId)
        }

        // animate the alert in before it is first drawn

        if (savedInstanceState == null && dialog != null) {
            val dialogContainer = contextView.findViewById<ConstraintLayout>(R.id.alertContainer)
            dialogContainer.viewTreeObserver.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            val container = contextView.findViewById<ConstraintLayout>(R.id.alertContainer)
                            // Removing the listener on the first pre-draw makes the entry
                            // animation run once rather than before every frame; on a restored
                            // state it is never added.
                            container.viewTreeObserver.removeOnPreDrawListener(this)
                            animateAlert(contextView, true)
                            return true
                        }
                    }
            )
        }

        // set buttons
        contextView.findViewById<Button>(R.id.cancelButton).setOnClickListener({ animateAlert(contextView, false) })
        contextView.findViewById<Button>(R.id.offensiveMessagesButton).setOnClickListener({ submitReport("Offensive Messages") })
        contextView.findViewById<Button>(R.id.offensiveProfileButton).setOnClickListener({ submitReport("Offensive Profile") })
        contextView.findViewById<Button>(R.id.spamButton).setOnClickListener({ submitReport("Spam") })

        // Both ids are passed through unchanged, nulls included, so the follow-up dialog can
        // resolve the same user; this fragment is set as its target.
        contextView.findViewById<Button>(R.id.somethingElseButton).setOnClickListener({
            ReportInfoDialogFragment().apply {
                setTargetFragment(this@ReportDialogFragment, 0)
                arguments = bundleOf(Pair("chatId", this@ReportDialogFragment.arguments?.getString("chatId")),
                        Pair("userId", this@ReportDialogFragment.arguments?.getString("userId")))
                show(this@ReportDialogFragment.fragmentManager, "ReportAddInfoDialogFragment")
            }
        })

        return contextView
    }

    // Logic

    fun submitReport(reason : String) {
        if (otherUser == null) {
            animateAlert(view, false) // no user to report, just dismiss the alert
            return
        }


        // The alert is shown only from this callback, so after a report this dialog stays open
        // until the alert's button is pressed.
        ChatService.reportUser(otherUser!!, reason, "") {
            // A dialog closed before the report went through has no alert to show.
            if (!isAdded) return@reportUser
            val alert = AlertDialogFragment.newInstance(getString(R.string.REPORT_SUCCESS_ALERT_TITLE),
                    getString(R.string.REPORT_SUCCESS_ALERT_MESSAGE),
                    getString(R.string.REPORT_SUCCESS_CLOSE_BUTTON), null, null)

            // Target plus request code route the alert's positive click back to onPositiveClick
            // below.
            alert.setTargetFragment(this, getReportedAlertRequestCode())
            alert.show(fragmentManager, "ReportedAlertDialogFragment")
        }
    }

    override fun onPositiveClick(requestCode: Int) {
        // Callbacks with any other request code are ignored.
        if (requestCode == reportedAlertRequestCode)
            animateAlert(view, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
