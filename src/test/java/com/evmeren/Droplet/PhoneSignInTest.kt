/*
 * Drives phone sign-in through the login, number entry and code entry screens, with Firebase phone
 * auth answering inside the test. sendNumber launches the app and submits a number, and the code
 * that would arrive by SMS is read back from the PhoneAuthProvider log tag and typed one digit at
 * a time. Because the sign-in work runs off the main thread, each step after a submit waits with
 * await rather than a single idle. The pending verification id and number are kept in the
 * activity's private preferences, which lets a relaunch return to the code screen, and the id is
 * cleared once sign-in succeeds.
 */
package com.evmeren.Droplet

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evmeren.Droplet.Fragments.Auth.CodeEntryFragment
import com.evmeren.Droplet.Fragments.Auth.PhoneEntryFragment
import com.evmeren.Droplet.Fragments.Auth.PrivacyFragment
import com.evmeren.Droplet.UI.CodeEntryEditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

/** Sign in with a phone number, from the login screen to the privacy screen. */
class PhoneSignInTest : AppTest() {

    private fun button(id: Int) = activity.findViewById<Button>(id)

    /** Waits (bounded) for the background sign-in work of doAsync to reach the main looper. */
    private fun await(done: () -> Boolean) {
        // Up to 500 rounds of a 10 ms sleep plus an idle, about five seconds in all, before
        // failing.
        repeat(500) { if (done()) return; Thread.sleep(10); idle() }
        throw AssertionError("timed out")
    }

    /** Opens the phone screen through the login screen's phone button and sends the number. */
    private fun sendNumber(number: String) {
        launch()
        button(R.id.phoneLoginButton).performClick(); idle()
        assertTrue(screen() is PhoneEntryFragment)
        // The country picker starts at the US, so the number is sent with +1 in front.
        assertEquals("US +1", button(R.id.countryCodeButton).text.toString())
        assertFalse(button(R.id.continueButton).isEnabled)
        activity.findViewById<EditText>(R.id.phoneEntryField).setText(number); idle()
        assertTrue(button(R.id.continueButton).isEnabled)
        button(R.id.continueButton).performClick(); idle()
    }

    /** The code written to the log for a number (where an SMS would arrive). */
    private fun sentCode(number: String): String = ShadowLog.getLogsForTag("PhoneAuthProvider")
            .last { it.msg.startsWith("Verification code for $number: ") }.msg.takeLast(6)

    private fun type(digits: String) {
        val field = activity.findViewById<CodeEntryEditText>(R.id.codeEntryField)
        // Each digit is inserted at the cursor and the looper idled, as separate keystrokes would
        // arrive, so the field's own formatting runs after every one.
        digits.forEach { field.text!!.insert(field.selectionStart, it.toString()); idle() }
    }

    private fun alertMessage(): String {
        val alert = dialog("AlertDialogFragment")!!
        return alert.view!!.findViewById<TextView>(R.id.alertMessageLabel).text.toString()
    }

    @Test
    fun phoneNumberAndCodeSignInAndReachPrivacyScreen() {
        sendNumber("2025550123")
        await { screen() is CodeEntryFragment }
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        // The stored number carries the country code: "2025550123" is stored as "+12025550123".
        assertEquals("+12025550123", prefs.getString("phoneNumber", null))
        assertNotNull(prefs.getString("verificationID", null))

        type(sentCode("+12025550123"))
        await { screen() is PrivacyFragment }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(get("users/$uid/last_sign_in") is Long)
        // A successful sign-in clears the pending verification id.
        assertNull(prefs.getString("verificationID", null))
    }

    @Test
    fun malformedNumberShowsAlertAndReenablesContinue() {
        sendNumber("12")
        await { button(R.id.continueButton).isEnabled }
        assertTrue(screen() is PhoneEntryFragment)
        assertEquals("Invalid phone number", alertMessage())
    }

    @Test
    fun codeFieldFillsSixSlotsAndSubmitsOnlyOnTheSixth() {
        sendNumber("2025550123")
        await { screen() is CodeEntryFragment }
        val field = activity.findViewById<CodeEntryEditText>(R.id.codeEntryField)
        type("12345")
        // Unfilled slots show as '-', so five digits give "12345-" unspaced and "1 2 3 4 5 -" once
        // the field adds its spaces.
        assertEquals("12345-", field.getUnspacedText().toString())
        assertEquals("1 2 3 4 5 -", field.text.toString())
        assertFalse(button(R.id.continueButton).isEnabled)

        val code = sentCode("+12025550123")
        field.setText(code + "9"); idle() // a pasted seventh digit is cut off
        assertEquals(code, field.getUnspacedText().toString())
        await { screen() is PrivacyFragment }

        // A field given its text by a layout keeps it unspaced too.
        val inflated = CodeEntryEditText(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "12----").build())
        assertEquals("12----", inflated.getUnspacedText().toString())
    }

    @Test
    fun wrongCodeShowsAlertAndReenablesContinue() {
        sendNumber("2025550123")
        await { screen() is CodeEntryFragment }
        // Shifts each digit up by one, wrapping 9 to 0, so every digit differs from the sent code:
        // "123459" would become "234560".
        val wrong = sentCode("+12025550123").map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        type(wrong)
        await { button(R.id.continueButton).isEnabled }
        assertEquals("Invalid verification code", alertMessage())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun resendCountsDownSixtySecondsThenSendsANewCode() {
        sendNumber("2025550123")
        await { screen() is CodeEntryFragment }
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        val firstId = prefs.getString("verificationID", null)
        val resend = button(R.id.resendCodeButton)
        idleFor(50_000)
        // After 50 s of the 60 s countdown the button still counts down and stays disabled, and
        // 10.5 s more passes its end.
        assertTrue(resend.text.toString(), resend.text.startsWith("Resend code in ") && !resend.isEnabled)
        idleFor(10_500)
        assertEquals("Resend code", resend.text.toString())

        resend.performClick(); idle()
        assertFalse(resend.isEnabled)
        val newId = prefs.getString("verificationID", null)
        assertTrue(newId != null && newId != firstId)
        // One log entry for each sent code: the first send and the resend.
        assertEquals(2, ShadowLog.getLogsForTag("PhoneAuthProvider").size)
        type(sentCode("+12025550123"))
        await { screen() is PrivacyFragment }
    }

    @Test
    fun reopeningTheAppWithAPendingVerificationReturnsToTheCodeScreen() {
        sendNumber("2025550123")
        await { screen() is CodeEntryFragment }
        // Finishing the activity and launching again keeps the stored verification, so the code
        // sent earlier still completes sign-in.
        activity.finish()
        launch()
        assertTrue(screen() is CodeEntryFragment)
        type(sentCode("+12025550123"))
        await { screen() is PrivacyFragment }
    }
}
