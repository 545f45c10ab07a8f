// Stand-in for Firebase Storage's FirebaseStorage: a working replacement that keeps each object as
// a file under <app files dir>/firebase-storage/. The app is found through
// ActivityThread.currentApplication() (Robolectric sets it), as no call here carries a context.
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference(String path) { return new StorageReference(path); }

    /** Read on every use, so each test's application gets its own files. */
    static File root() { return new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage"); }
}
