/*
 * Receives each new Firebase Cloud Messaging registration token and passes it only to the base
 * class.
 */
package com.mobile.firebasebridge;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
