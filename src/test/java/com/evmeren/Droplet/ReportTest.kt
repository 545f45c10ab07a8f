/*
 * Drives the report flow end to end on Robolectric. Each helper finds a dialog by its fragment
 * tag, acts on it, then calls idle so queued work runs before the next check. The main test
 * reports one person four ways: from the chat's options, from the profile opened out of that chat,
 * with typed notes, and by closing the notes dialog right after sending. After each one it checks
 * the stored reports and the running count under reports_summary. The second test points a report
 * dialog at a chat id that matches nothing and checks that tapping a reason stores nothing.
 */
package com.evmeren.Droplet

import android.view.View
import android.widget.EditText
import com.evmeren.Droplet.Fragments.Profile.ReportDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Reporting a person. */
class ReportTest : AppTest() {

    /**
     * The dialog is looked up by tag on every tap instead of being kept, so a dialog that has
     * already closed fails at once on the null check; idle then lets the click's queued work
     * finish.
     */
    private fun tap(tag: String, id: Int) {
        dialog(tag)!!.view!!.findViewById<View>(id).performClick()
        idle()
    }

    /** Taps an options button, then Report in the sheet it opens. */
    private fun report(options: View) {
        options.performClick()
        idle()
        // The options sheet is a plain dialog with no fragment tag, so the Report text is searched
        // in the newest dialog Robolectric tracks.
        clickText("Report", ShadowDialog.getLatestDialog().window!!.decorView)
    }

    /** Checks the success alert, closes it, and that the report dialogs closed with it. */
    private fun closeAlert() {
        assertTrue(shownText(dialog("ReportedAlertDialogFragment")!!.view!!).containsAll(listOf("Report sent", "Close")))
        tap("ReportedAlertDialogFragment", R.id.positiveButton)
        // Passing the tag as the assertion message names which of the three fragments is still
        // showing when the check fails.
        for (tag in listOf("ReportedAlertDialogFragment", "ReportAddInfoDialogFragment", "ReportDialogFragment")) assertNull(tag, dialog(tag))
    }

    /**
     * Each stored report becomes a pair: its fields without the timestamp, and the timestamp
     * alone. The timestamp changes from run to run, so it is only checked for its type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun reports() = (get("reports/ben") as Map<String, Map<String, Any?>>).values.map { it - "timestamp" to it["timestamp"] }

    @Test
    fun reportsFromAChatItsProfileAndWithNotes() {
        val me = launchHome { me ->
            set("users/ben", profile("Ben", 28, 1, 2))
            chat("c1", me, "ben", 1000, "Hi")
        }
        awaitDeck()
        openChat("Ben")
        report(activity.findViewById(R.id.chatOptionsButton))
        tap("ReportDialogFragment", R.id.spamButton)
        // The first report expected: the Spam reason and empty notes, tied to chat c1.
        val spam = mapOf("from" to me, "chat" to "c1", "reason" to "Spam", "notes" to "")
        assertEquals(listOf(spam), reports().map { it.first })
        // The timestamps are only checked to be Long values, because their exact values depend on
        // the clock.
        assertTrue(reports().all { it.second is Long } && get("reports_summary/ben/last_reported") is Long)
        assertEquals(1L, get("reports_summary/ben/report_count"))
        closeAlert()

        // The opponent's profile, opened from the chat, has its own options.
        activity.findViewById<View>(R.id.profileImageView).performClick()
        idle()
        report(dialog("ProfileFragment")!!.view!!.findViewById(R.id.optionsButton))
        tap("ReportDialogFragment", R.id.offensiveProfileButton)
        // The count goes up by one per report, whichever screen sent it: 2 after the profile's
        // report.
        assertEquals(2L, get("reports_summary/ben/report_count"))
        closeAlert()
        // The profile is closed by hand, so the next report starts again from the chat's own
        // options button.
        dialog("ProfileFragment")!!.dismiss()

        report(activity.findViewById(R.id.chatOptionsButton))
        tap("ReportDialogFragment", R.id.somethingElseButton)
        dialog("ReportAddInfoDialogFragment")!!.view!!.findViewById<EditText>(R.id.reportInfo).setText("Asked for money")
        tap("ReportAddInfoDialogFragment", R.id.sendReportButton)
        // The expected reports differ from the first only in reason and notes. The Something else
        // path stores an empty reason along with the typed notes.
        val profileReport = spam + ("reason" to "Offensive Profile")
        val notes = spam + mapOf("reason" to "", "notes" to "Asked for money")
        // The reports are compared as a set, so the check does not depend on the order the stored
        // map gives them back in.
        assertEquals(setOf(spam, profileReport, notes), reports().map { it.first }.toSet())
        assertEquals(3L, get("reports_summary/ben/report_count"))
        closeAlert()

        // Sent, then closed before the database answers: the report is stored and no alert is left.
        report(activity.findViewById(R.id.chatOptionsButton))
        tap("ReportDialogFragment", R.id.somethingElseButton)
        val info = dialog("ReportAddInfoDialogFragment")!!
        // The fragment manager is taken before dismissing, because a dismissed fragment may no
        // longer return one.
        val manager = info.fragmentManager!!
        info.view!!.findViewById<View>(R.id.sendReportButton).performClick()
        info.dismiss()
        // The dismissal runs now, before idle lets the database write answer, so the answer
        // arrives after the dialog is gone.
        manager.executePendingTransactions()
        idle()
        assertEquals(4L, get("reports_summary/ben/report_count"))
        // The write still lands (count 4), but no success alert is left behind for the closed
        // dialog.
        assertNull(dialog("ReportedAlertDialogFragment"))
    }

    @Test
    fun withNoPersonTheDialogOnlyCloses() {
        launchHome()
        awaitDeck()
        // The chat id names no stored chat, so the dialog has no person to report.
        ReportDialogFragment().apply { arguments = android.os.Bundle().apply { putString("chatId", "gone") } }
                .show(screen()!!.fragmentManager, "ReportDialogFragment")
        idle()
        tap("ReportDialogFragment", R.id.spamButton)
        assertNull(dialog("ReportDialogFragment"))
        // Neither the reports node nor the summary node was created.
        assertNull(get("reports"))
        assertNull(get("reports_summary"))
    }
}
