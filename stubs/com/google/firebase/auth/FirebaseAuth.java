// Stand-in for Firebase Auth's FirebaseAuth: signs in with a phone or Facebook credential (the uid
// is derived from the number or token, so it stays the same), keeps the current user, and tells
// auth-state listeners on the main looper (once when added, then on every sign-in and sign-out).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Set<String> deletedAccounts = ConcurrentHashMap.newKeySet();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String account = credential instanceof PhoneAuthCredential
                ? PhoneAuthProvider.accountFor((PhoneAuthCredential) credential) : credential.account;
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The SMS verification code used to create the phone auth credential is invalid."));
        }
        String uid = uidOf(account);
        deletedAccounts.remove(uid); // signing in again creates the account anew
        currentUser = new FirebaseUser(uid);
        notifyListeners();
        return Tasks.forResult(new AuthResult() {});
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** For tests: deletes an account on the server side; its id token is refused from then on. */
    public static void deleteAccountForTests(String uid) { deletedAccounts.add(uid); }

    static boolean isDeleted(String uid) { return deletedAccounts.contains(uid); }

    private void notifyListeners() {
        for (AuthStateListener l : listeners) post(l);
    }

    private void post(AuthStateListener l) {
        new Handler(Looper.getMainLooper()).post(() -> l.onAuthStateChanged(this));
    }

    private static String uidOf(String account) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
