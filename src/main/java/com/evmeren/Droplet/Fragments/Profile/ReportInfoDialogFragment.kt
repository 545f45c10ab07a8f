/*
 * Collects extra text about a reported user and sends the report. onCreateView finds the reported
 * user from a chatId argument, as that chat's opponent, or else from a userId argument. Sending
 * calls ChatService.reportUser. On completion, if the fragment is still added, it shows a success
 * alert aimed at this fragment with requestCode, and that alert's positive button closes this
 * dialog through onPositiveClick. Dismissing this dialog also animates out a BaseDialogFragment
 * that is set as its target.
 */
package com.evmeren.Droplet.Fragments.Profile

import android.content.DialogInterface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText

import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.UserService
import com.evmeren.Droplet.Fragments.AlertActionListener
import com.evmeren.Droplet.Fragments.AlertDialogFragment
import com.evmeren.Droplet.Fragments.BaseDialogFragment
import com.evmeren.Droplet.R

class ReportInfoDialogFragment : BaseDialogFragment(), AlertActionListener {

    private var reportedUser : User? = null

    /**
     * Tags the success alert so onPositiveClick can tell its answer apart from other codes.
     */
    val requestCode = 39498

    override fun onPositiveClick(code: Int) {

        when (code) {
            this@ReportInfoDialogFragment.requestCode -> animateAlert(view, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_report_add_info, container, false)

        val chatId = arguments?.getString("chatId")
        val userId = arguments?.getString("userId")

        // chatId takes priority over userId. If neither is given, or the lookup finds nothing,
        // reportedUser stays null.
        if (chatId != null) {
            val chat = ChatService.getChatById(chatId)
            reportedUser = chat?.opponent
        } else if (userId != null) {
            reportedUser = UserService.getUserForID(userId)
        }

        // Scale in this view. This view will kill/remove itself
        if (savedInstanceState == null && dialog != null) {

            // Waits for the first pre-draw so the container is laid out before it animates in. The
            // listener is removed first so the animation runs only once. This step is skipped when
            // restoring saved state or when there is no dialog.
            view.findViewById<ConstraintLayout>(R.id.alertContainer).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    view.findViewById<ConstraintLayout>(R.id.alertContainer).viewTreeObserver.removeOnPreDrawListener(this)
                    animateAlert(view, true)
                    return true
                }
            })
        }

        view.findViewById<Button>(R.id.sendReportButton).setOnClickListener {
            // The text is read at tap time, so every edit made before the tap is sent.
            val reason = view.findViewById<EditText>(R.id.reportInfo)
            submitReport(reason.text.toString())
        }

        view.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            animateAlert(view, false)
        }

        return view
    }

    fun submitReport(moreInfo: String?) {

        // With no user to report, the dialog closes the same way as cancel.
        if (reportedUser == null) {
            animateAlert(view, false)
            return
        }

        // The second argument is sent empty, and a null moreInfo becomes an empty string.
        ChatService.reportUser(reportedUser!!, "", moreInfo ?: "", completion =  { complete ->
            // A dialog closed before the report went through has no alert to show.
            if (!isAdded) return@reportUser
            AlertDialogFragment.newInstance(
                    getString(R.string.REPORT_SUCCESS_ALERT_TITLE),
                    getString(R.string.REPORT_SUCCESS_ALERT_MESSAGE),
                    getString(R.string.REPORT_SUCCESS_CLOSE_BUTTON),
                    null,
                    null
            ).apply {
                // Targeting this fragment with requestCode sends the alert's positive click back
                // to onPositiveClick.
                setTargetFragment(this@ReportInfoDialogFragment, requestCode)
                show(this@ReportInfoDialogFragment.fragmentManager, "ReportedAlertDialogFragment")
            }
        }
                )
    }

    /**
     * After the normal dismissal, a target that is itself a BaseDialogFragment is animated out
     * using its own view.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        (targetFragment as? BaseDialogFragment)?.animateAlert(targetFragment?.view, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
