// Stand-in for Firebase Messaging's RemoteMessage: the message type (no message ever arrives).
package com.google.firebase.messaging;

public final class RemoteMessage {
    private RemoteMessage() {}
}
