// Stand-in for Firebase's FirebaseMessagingService (push needs Google's servers): the service that
// the MESSAGING_EVENT intent starts; messages and new tokens reach its callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
