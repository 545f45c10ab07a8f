/*
 * Turns an error into a short message for the user. Rethrowing the error lets the catch clauses
 * sort it by Firebase exception type. Within the two auth types, errorCode picks the text, and
 * anything unmatched keeps the generic fallback.
 */
package com.evmeren.Droplet.Utils

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException

object ErrorMessages {

    fun getErrorMessage(error: Throwable?): String {
        if (error == null)
            return "An unknown error occurred"

        var message = "An unknown error occurred"

        try {
            // Throwing here only serves as a type switch. A Throwable that is not an Exception is
            // not caught below and leaves this method.
            throw error

        } catch (networkError: FirebaseNetworkException) {
            message = "Network error."

        } catch (credentialError: FirebaseAuthInvalidCredentialsException) {
            when(credentialError.errorCode) {
                "ERROR_INVALID_PHONE_NUMBER" -> {
                    message = "Invalid phone number"
                }
                "ERROR_SESSION_EXPIRED" -> {
                    // An expired session shows the exception's own localized text rather than
                    // fixed wording.
                    message = credentialError.localizedMessage
                }
                "ERROR_INVALID_VERIFICATION_CODE" -> {
                    message = "Invalid verification code"
                }
            }

        } catch (userError: FirebaseAuthInvalidUserException) {
            when(userError.errorCode) {
                "ERROR_USER_DISABLED" -> {
                    message = "You account has been suspended"
                }
            }
        } catch (ex: Exception) {

        }

        return message
    }
}
