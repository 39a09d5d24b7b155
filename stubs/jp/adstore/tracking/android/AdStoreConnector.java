/*
 * Stand-in for the AdStore tracking SDK, which no registry serves (an ad service is not rebuilt):
 * the two calls the app makes. It records what it was asked to send and sends nothing.
 */
package jp.adstore.tracking.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdStoreConnector {

    /** What the app asked to send, in order: "track" or "event:" and the action code. */
    public static final List<String> SENT = new CopyOnWriteArrayList<String>();

    public static void track(Context context) {
        SENT.add("track");
    }

    public static void event(Context context, String actionCode) {
        SENT.add("event:" + actionCode);
    }
}
