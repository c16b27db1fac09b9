package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Play services' GoogleCloudMessaging, which is not served: registering hands out a
 * random token for the sender ids.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) {
        // Never fails; the real call can throw IOException.
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
