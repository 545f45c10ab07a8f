// Stand-in for Firebase Auth's AuthCredential: names the account that signing in with it opens.
package com.google.firebase.auth;

public class AuthCredential {
    final String account;

    AuthCredential(String account) { this.account = account; }
}
