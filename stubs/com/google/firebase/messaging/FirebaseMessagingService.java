// Stand-in for Firebase Cloud Messaging's service base (push delivery is a service these machines
// lack): the app's service extends it; whoever delivers a push calls onMessageReceived, and a new
// token is kept in FirebaseMessaging before onNewToken is called.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Stores the token for getToken(); Firebase's own onNewToken does nothing.
     */
    public void onNewToken(String token) {
        FirebaseMessaging.getInstance().setToken(token);
    }
}
