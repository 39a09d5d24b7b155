/*
 * Stand-in for Google Cloud Messaging, which no registry serves (a push service is not rebuilt):
 * the calls the app makes. register hands back a registration id made from the sender ids and the
 * app, with no network.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0].length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String key = Arrays.toString(senderIds) + context.getPackageName();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
