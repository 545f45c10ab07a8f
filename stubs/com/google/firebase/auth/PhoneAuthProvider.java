// Stand-in for Firebase Auth's PhoneAuthProvider: an E.164 number gets a verification id and a
// random six-digit code, written to the log as "Verification code for <number>: <code>" (where an
// SMS would arrive); any other number fails with ERROR_INVALID_PHONE_NUMBER. Callbacks are posted
// to the main looper and run through the given executor.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> sent = new ConcurrentHashMap<>(); // id -> {number, code}

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {}
    }

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }

    private PhoneAuthProvider() {}

    public static PhoneAuthProvider getInstance() { return INSTANCE; }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  OnVerificationStateChangedCallbacks callbacks) {
        Runnable result;
        if (phoneNumber != null && phoneNumber.matches("\\+[1-9][0-9]{7,14}")) {
            String id = UUID.randomUUID().toString();
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            sent.put(id, new String[] {phoneNumber, code});
            Log.i("PhoneAuthProvider", "Verification code for " + phoneNumber + ": " + code);
            result = () -> callbacks.onCodeSent(id, new ForceResendingToken());
        } else {
            FirebaseException e = new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect.");
            result = () -> callbacks.onVerificationFailed(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> executor.execute(result));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The account ("phone:<number>") that a credential opens, or null when its code is not the one sent. */
    static String accountFor(PhoneAuthCredential credential) {
        String[] s = sent.get(credential.verificationId);
        return s != null && s[1].equals(credential.code) ? "phone:" + s[0] : null;
    }
}
