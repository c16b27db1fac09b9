package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Play services' advertising id client, an ad service that only answers on a device
 * with Play services: it hands out a random id.
 */
public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        // Random id per call; Play services returns the device's id.
        return new Info(UUID.randomUUID().toString());
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
