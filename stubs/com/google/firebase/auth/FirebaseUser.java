// Stand-in for Firebase Auth's FirebaseUser: a uid, and an id token that is granted while the
// account exists (see FirebaseAuth.deleteAccountForTests).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) { this.uid = uid; }

    public String getUid() { return uid; }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (FirebaseAuth.isDeleted(uid)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record for this identifier. The user may have been deleted."));
        }
        return Tasks.forResult(new GetTokenResult());
    }
}
