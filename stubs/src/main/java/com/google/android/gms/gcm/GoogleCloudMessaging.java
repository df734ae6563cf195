/*
 * Stand-in for Google Play services' GoogleCloudMessaging (GCM is a cloud service that cannot be
 * had here). Only what the SDK calls: one instance per application context.
 */
package com.google.android.gms.gcm;

import android.content.Context;

/**
 * Only getInstance is given, without the Play services class's methods for registering and
 * messaging.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }
}
