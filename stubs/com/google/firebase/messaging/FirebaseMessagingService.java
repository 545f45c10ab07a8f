// Stand-in for Firebase Messaging's FirebaseMessagingService: a Service that no message ever reaches.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onDeletedMessages() {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
