// Stand-in for Firebase Auth's GetTokenResult: the result type of FirebaseUser.getIdToken.
package com.google.firebase.auth;

public class GetTokenResult {
    GetTokenResult() {}
}
