/*
 * Shows a full-screen alert built from string arguments and reports button taps to the target
 * fragment. newInstance stores a title, a message and three button titles in the arguments bundle.
 * onCreateView reads them back and shows each label or button only when its string is present. A
 * tap first starts BaseDialogFragment's hide animation, which dismisses the dialog when its
 * background fade ends, and then calls the matching AlertActionListener method with
 * targetRequestCode. The entrance animation plays once, before the first draw, and only on a fresh
 * creation that has a dialog.
 */
package com.evmeren.Droplet.Fragments

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import com.evmeren.Droplet.R

class AlertDialogFragment : BaseDialogFragment() {

    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Called for its effect on the dialog window, which becomes transparent and undimmed; the
        // view it returns is not used.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_alert_dialog, container, false)

        // Title
        arguments?.getString("title")?.let {
            view.findViewById<TextView>(R.id.alertHeadingLabel).text = it
            view.findViewById<TextView>(R.id.alertHeadingLabel).visibility = View.VISIBLE
        } ?: run {
            view.findViewById<TextView>(R.id.alertHeadingLabel).visibility = View.GONE
        }

        // Message
        arguments?.getString("message")?.let {
            view.findViewById<TextView>(R.id.alertMessageLabel).text = it
            view.findViewById<TextView>(R.id.alertMessageLabel).visibility = View.VISIBLE
        } ?: run {
            view.findViewById<TextView>(R.id.alertMessageLabel).visibility = View.GONE
        }

        // Positive Button
        arguments?.getString("positiveTitle")?.let {
            view.findViewById<Button>(R.id.positiveButton).text = it
            view.findViewById<Button>(R.id.positiveButton).visibility = View.VISIBLE
        } ?: run {
            view.findViewById<Button>(R.id.positiveButton).visibility = View.GONE
        }

        // Positive Button
        view.findViewById<Button>(R.id.positiveButton).setOnClickListener {
            // The listener is called right after the hide animation starts, not when it ends. If
            // the target fragment is not an AlertActionListener, the tap only dismisses.
            animateAlert(view, false)
            (targetFragment as? AlertActionListener)?.onPositiveClick(targetRequestCode)
        }

        // Destructive Button
        arguments?.getString("destructiveTitle")?.let {
            view.findViewById<Button>(R.id.destructiveButton).text = it
            view.findViewById<Button>(R.id.destructiveButton).visibility = View.VISIBLE
        } ?: run {
            view.findViewById<Button>(R.id.destructiveButton).visibility = View.GONE
        }

        // Destructive Button
        view.findViewById<Button>(R.id.destructiveButton).setOnClickListener {
            animateAlert(view, false)
            (targetFragment as? AlertActionListener)?.onDestructiveClick(targetRequestCode)
        }

        // Cancel Button
        arguments?.getString("cancelTitle")?.let {
            view.findViewById<Button>(R.id.cancelButton).text = it
            view.findViewById<Button>(R.id.cancelButton).visibility = View.VISIBLE
        } ?: run {
            view.findViewById<Button>(R.id.cancelButton).visibility = View.GONE
        }

        // Cancel Button
        view.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            animateAlert(view, false)
            (targetFragment as? AlertActionListener)?.onCancelClick(targetRequestCode)
        }

        // A null savedInstanceState means this is a first creation, so a dialog restored after a
        // configuration change does not replay its entrance.
        if (savedInstanceState == null && dialog != null) {
            // Animate in the alert
            view.findViewById<ConstraintLayout>(R.id.alertContainer).viewTreeObserver.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // Removed at once because onPreDraw fires before every frame, and the
                            // entrance must run only once. Waiting for pre-draw means view.height
                            // and the container's y are already measured, and animateAlert needs
                            // both for the off-screen start position. Returning true lets the
                            // frame draw.
                            view.findViewById<ConstraintLayout>(R.id.alertContainer).viewTreeObserver.removeOnPreDrawListener(this)
                            animateAlert(view, true)
                            return true
                        }
                    }
            )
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

    companion object {
        // Use this to create new AlertDialog's
        fun newInstance(title: String, message: String, positiveTitle: String?, destructiveTitle: String?, cancelTitle: String?): AlertDialogFragment {
            val frag = AlertDialogFragment()
            val args = Bundle()
            // Title and message are non-null parameters, so those labels are always shown, even
            // for an empty string. A null button title is stored as null, getString returns null,
            // and onCreateView hides that button: passing cancelTitle = null gives an alert with
            // no cancel button.
            args.putString("title", title)
            args.putString("message", message)
            args.putString("positiveTitle", positiveTitle)
            args.putString("destructiveTitle", destructiveTitle)
            args.putString("cancelTitle", cancelTitle)
            frag.arguments = args
            return frag
        }
    }
}
