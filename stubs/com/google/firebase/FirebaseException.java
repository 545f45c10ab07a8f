// Stand-in for Firebase's FirebaseException: the base of the stand-ins' error types.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }
}
