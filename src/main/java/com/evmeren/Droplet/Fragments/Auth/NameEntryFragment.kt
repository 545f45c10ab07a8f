/*
 * Collects the user's name as a step of sign-up. The field is prefilled from
 * AuthService.currentUser, and a text watcher enables continue only while the field has text.
 * Continue writes the name onto the current user object, hides the keyboard and moves to
 * date-of-birth entry. onStart focuses the field and raises the keyboard. Back from this screen
 * logs the user out instead of returning to the previous screen.
 */
package com.evmeren.Droplet.Fragments.Auth

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.evmeren.Droplet.FragmentCallbacks.BackPressListener
import com.evmeren.Droplet.Fragments.AnimatedFragment
import com.evmeren.Droplet.R

class NameEntryFragment : AnimatedFragment(), BackPressListener {
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) { }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // s is the field's whole current text, so clearing it to an empty string disables
            // continue.
            view?.findViewById<Button>(R.id.continueButton)?.isEnabled = !(s.isNullOrEmpty())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_name_entry, container, false)

        // With adjust-resize, the layout shrinks above the keyboard so the continue button stays
        // reachable.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        view.findViewById<EditText>(R.id.nameEntryField).addTextChangedListener(textWatcher)

        val user = AuthService.currentUser

        // The watcher is attached before setText, so prefilling an existing name also goes through
        // it; the explicit enable sets the same state.
        user?.name?.let {
            view.findViewById<EditText>(R.id.nameEntryField).setText(it)
            view.findViewById<Button>(R.id.continueButton).isEnabled = true
        }

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        view.findViewById<Button>(R.id.continueButton).setOnClickListener {
            // The user and text are read again at click time rather than taken from view creation.
            val user = AuthService.currentUser
            val name = requireView().findViewById<EditText>(R.id.nameEntryField).text.toString()

            if(user == null || name.isEmpty()) return@setOnClickListener

            // Only the in-memory user object is changed here; nothing is saved before navigating.
            user.name = name

            val imm =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.nameEntryField).windowToken, 0)

            findNavController().navigate(R.id.toDOBEntryFragment)

        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onCreateView, so requireView has a view to return here.
        requireView().findViewById<EditText>(R.id.nameEntryField).requestFocus()

        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(requireView().findViewById<EditText>(R.id.nameEntryField), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Returning true marks the press as handled, and the user is logged out with no completion
     * callback.
     */
    override fun onBackPressed() : Boolean {
        Log.d("DropletDebug", "Fragment onBackPressed override")


        AuthService.logout(null)

        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
