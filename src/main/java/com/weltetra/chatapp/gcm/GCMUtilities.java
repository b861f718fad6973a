package com.weltetra.chatapp.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.weltetra.chatapp.ChatActivity;

/**
 * GCM state shared by the app: the chat on screen and this device's registration id.
 */
public class GCMUtilities {

    // The Google API project number the server sends from; set it for the real project.
    public static final String SENDER_ID = "000000000000";

    // The ChatActivity on screen, or null; GCMBroadcastReceiver reloads it instead of notifying.
    public static ChatActivity foregroundChat;

    // Sent to the server by ChatApp.signInGCM. GCMIntentService.onRegistered sets it when a new
    // registration finishes.
    public static String REG_ID;

    public static void initGCM(Context ctx) {
        GCMRegistrar.checkDevice(ctx);
        GCMRegistrar.checkManifest(ctx);
        REG_ID = GCMRegistrar.getRegistrationId(ctx);
        if (REG_ID.equals(""))
            GCMRegistrar.register(ctx, SENDER_ID);
    }
}
