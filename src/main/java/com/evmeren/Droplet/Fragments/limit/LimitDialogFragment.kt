/*
 * Base class for full-screen, untitled dialogs that count down to a limit-lift time and offer an
 * upgrade. Subclasses set limitLiftedDate and the countdown label before onStart. onStart computes
 * the time left and runs a timer that rewrites the label and dismisses the dialog at zero.
 * upgrade() sets a flag and dismisses, and onDismiss reads that flag to open an upgrade dialog on
 * the parent fragment's manager.
 */
package com.evmeren.Droplet.Fragments.limit

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.evmeren.Droplet.Fragments.AnimatedDialogFragment

import java.util.Date
import java.util.HashMap

open class LimitDialogFragment : AnimatedDialogFragment() {

    private var upgradeRequested = false
    private var countDownTimer: CountDownTimer? = null
    private var countdownLabel: TextView? = null
    /**
     * Defaults to the epoch, so if the date is never set, startCountdown dismisses the dialog at
     * once.
     */
    private var limitLiftedDate = Date(0)

    fun setCountdownLabel(value: TextView?) {
        countdownLabel = value
    }
    fun getCountdownLabel(): TextView? = countdownLabel

    fun setLimitLiftedDate(value: Date) {
        limitLiftedDate = value
    }

    fun getLimitLiftedDate() = limitLiftedDate

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Requested on the new dialog before any content is set on it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // onStop cancels the timer, so each start recomputes the time left from the current time.
        startCountdown()
    }

    override fun onStop() {
        super.onStop()

        countDownTimer?.cancel()
    }

    fun startCountdown() {
        val milliseconds = limitLiftedDate.time - Date().time

        if (milliseconds <= 0) {
            dismiss()
            return
        }

        // Ticks every 200 ms so the shown second changes close to when it actually passes.
        countDownTimer = object : CountDownTimer(milliseconds, 200) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 3,725,400 ms gives 3725 s, 62 min and 1 h, shown as 01:02:05; hours
                // are not wrapped, so 100 hours shows as 100:00:00.
                val seconds = millisUntilFinished / 1000
                val minutes = seconds / 60
                val hours = minutes / 60
                val secondsLeft = seconds % 60
                val minutesLeft = minutes % 60
                val label = String.format("%02d:%02d:%02d", hours, minutesLeft, secondsLeft)

                countdownLabel?.apply {
                    text = label
                }
            }

            override fun onFinish() {
                dismiss()
            }
        }

        countDownTimer?.start()
    }

    fun upgrade() {
        upgradeRequested = true

        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // The upgrade dialog is shown only when this dialog has a parent fragment; without one, an
        // upgrade request just closes the dialog.
        val frag = parentFragment

        super.onDismiss(dialog)

        if (upgradeRequested && frag != null) {
            val upgradeDialog = UpgradeDialogFragment()
            upgradeDialog.show(frag.fragmentManager, "UpgradeDialog")
        }
    }

    private var viewCache: HashMap<Int, View>? = null

    override fun findCachedView(viewId: Int): View? {
        viewCache = viewCache ?: HashMap()

        var view = viewCache?.get(viewId)

        if (view == null) {
            view = this.view?.findViewById(viewId) ?: return null
            viewCache?.put(viewId, view)
        }

        return view
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }
}
