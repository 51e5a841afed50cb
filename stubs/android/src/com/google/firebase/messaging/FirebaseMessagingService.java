package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging's dependencies are not
 * served and its push service can't be reached). A test or run hands messages and tokens to
 * onMessageReceived and onNewToken itself.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    /** Records the token as the device's current one. */
    public void onNewToken(String token) {
        FirebaseInstanceId.getInstance().token = token;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
