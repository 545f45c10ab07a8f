// Stand-in for Firebase's FirebaseNetworkException (no stand-in raises it: nothing goes over a network).
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) { super(message); }
}
