// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (bad phone number or code).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) { super(errorCode, message); }
}
