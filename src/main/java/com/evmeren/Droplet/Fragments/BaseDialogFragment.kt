/*
 * A base for full-screen dialog fragments whose layout holds alertBackground and alertContainer
 * views. The dialog window is made untitled, transparent, undimmed and full-size, so the layout
 * draws its own backdrop. animateAlert fades that backdrop and scales and slides the container in
 * or out. Hiding dismisses the dialog in the fade's end action, and the back key goes through the
 * same path instead of closing at once. On resume the class name is reported as the analytics
 * screen when the host is LaunchActivity.
 */
package com.evmeren.Droplet.Fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.evmeren.Droplet.Activities.LaunchActivity
import com.evmeren.Droplet.R

open class BaseDialogFragment: DialogFragment() {

    private var viewCache: HashMap<Int, View?>? = null

    private val animationDuration = 300L

    override fun onResume() {
        super.onResume()
        (activity as? LaunchActivity)?.let {
            it.mFirebaseAnalytics.setCurrentScreen(it, javaClass.simpleName, javaClass.simpleName)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // DialogFragment creates the dialog before onCreateView, so dialog is already set here.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = object: Dialog(activity, theme) {
            // The back key animates out instead of closing at once. With no view, pressing back
            // does nothing.
            override fun onBackPressed() {
                this@BaseDialogFragment.view?.let {
                    animateAlert(it, false)
                }
            }
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val width = WindowManager.LayoutParams.MATCH_PARENT
        val height = WindowManager.LayoutParams.MATCH_PARENT
        // Both dimensions are MATCH_PARENT, so the layout's backdrop can cover the whole screen.
        dialog.window.setLayout(width, height)
    }

    fun animateAlert(view: View?, show: Boolean) {
        // With no view there is nothing to animate, so the dialog is dismissed immediately.
        if (view == null) {
            this.dismiss()
            return
        }

        // Animate background alpha
        view.findViewById<View>(R.id.alertBackground).apply {
            // The start alpha is set explicitly, so each run goes fully from 0 to 1 or from 1 to
            // 0, whatever the current alpha is.
            alpha = if (show) 0f else 1f
            animate()
                .setDuration(animationDuration)
                .alpha(if (show) 1f else 0f)
                .withEndAction(object: Runnable {
                    override fun run() {
                        // Only hiding dismisses. Both animations share animationDuration, so the
                        // dismissal comes as the container finishes shrinking.
                        if (!show) {
                            this@BaseDialogFragment.dismiss()
                        }
                    }
                }).start()
        }

        // Animate in the actual alert
        view.findViewById<View>(R.id.alertContainer).apply {
            val height = view.height.toFloat()
            // This is the distance from the container's top to the root's bottom. For a root
            // height of 1920 and a container y of 600 it is 1320, so showing starts the container
            // 1320 px lower at 10% scale and moves it to 0 at full scale.
            val positionY = height - this.y
            this.translationY = if (show) positionY else 0f // Off-screen initially if showing
            this.scaleX = if (show) .1f else 1f
            this.scaleY = if (show) .1f else 1f
            // ViewPropertyAnimator starts by itself on the next frame. This animation has no end
            // action, because dismissal hangs on the background fade.
            this.animate()
                    .setDuration(animationDuration)
                    .translationY(if (show) 0f else positionY) // move back to original position
                    .scaleY(if (show) 1f else .1f)
                    .scaleX(if (show) 1f else .1f)
        }
    }

    open fun clearViews() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
