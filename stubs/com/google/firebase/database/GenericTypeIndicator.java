// Stand-in for Firebase Realtime Database's GenericTypeIndicator: DataSnapshot.getValue with it
// gives the plain value (maps, lists, numbers), unchecked.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
