package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging, which can't be had here: it hands out a registration id
 * of its own and takes it back; no push comes from it (a push is an intent with action
 * com.google.android.c2dm.intent.RECEIVE sent to the app).
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging sInstance;
    private String mRegistrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleCloudMessaging();
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (mRegistrationId == null)
            mRegistrationId = senderIds[0] + ":" + UUID.randomUUID();
        return mRegistrationId;
    }

    public synchronized void unregister() throws IOException {
        mRegistrationId = null;
    }
}
