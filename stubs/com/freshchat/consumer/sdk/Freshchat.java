// Stand-in for the Freshchat chat SDK (a chat service these machines lack): it tells its own
// pushes apart by their "source" and, having no chat to show them in, logs them.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class Freshchat {
    public static boolean isFreshchatNotification(RemoteMessage message) {
        return "freshchat".equals(message.getData().get("source"));
    }

    public static void handleFcmMessage(Context context, RemoteMessage message) {
        Log.i("Freshchat", "chat push " + message.getData());
    }
}
