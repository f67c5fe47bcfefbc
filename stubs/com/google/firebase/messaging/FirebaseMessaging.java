// Stand-in for Firebase Cloud Messaging's entry point: holds this device's push token.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Gives the token itself, null before onNewToken; Firebase's getToken() returns a Task.
     */
    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }
}
