/*
 * When the messaging service issues a new token, saves it through SessionStore and then broadcasts
 * it inside this process. The three helper fields are rebuilt on every token, and storeToken reads
 * sessionStore, so the assignments must come first. Listeners registered with
 * LocalBroadcastManager for the action "registrationComplete" receive the token under the extra
 * "token".
 */
package com.galnofen.khuranatravels.more;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.SessionStore;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    SessionStore sessionStore;
    RequestBuilder requestBuilder;
    WebService webService;

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);



        // sessionStore must be set here before storeToken runs, or storeToken would dereference
        // null.
        sessionStore = new SessionStore(getBaseContext());
        requestBuilder=new RequestBuilder();
        webService=new WebService();

        storeToken(refreshedToken);
        sendRegistrationToServer(refreshedToken);
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(MyFirebaseInstanceIDService.this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {

    }

    private void storeToken(String refreshedToken) {
        sessionStore.saveToken(refreshedToken);
    }

}
