// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory database never fails, so
// errors only arise from fromException.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) { this.message = message; }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError("User code called from the Firebase Database runloop threw an exception:\n" + e.getMessage());
    }

    public String getMessage() { return message; }
}
