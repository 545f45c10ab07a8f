// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException (the account no longer exists).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) { super(errorCode, message); }
}
