/*
 * Stand-in for Google Play services' InstanceID. A token is made once for this app install and
 * sender (and scope), kept in the app's preferences, and handed back on later calls. Without a
 * sender id there is no token: it throws, as a failed registration does.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String STORE = "gms.iid.standin";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The token is made locally from the sender id and a random UUID, with no network call, unlike
     * Play services, which gets it from the server.
     */
    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String key = "token|" + senderId + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = senderId + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
