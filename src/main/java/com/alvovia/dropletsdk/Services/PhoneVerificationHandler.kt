/*
 * A single callback that receives a phone verification outcome as a credential, a verification ID
 * or an error.
 */
package com.alvovia.dropletsdk.Services

import android.support.annotation.Keep
import com.google.firebase.auth.PhoneAuthCredential

@Keep
interface PhoneVerificationHandler {
    fun receivedPhoneVerificationResult(credential: PhoneAuthCredential?, verificationID: String?, error: Error?)
}
