/*
 * Limits the base notification flow to broadcasts whose action is
 * com.google.android.c2dm.intent.RECEIVE; any other action posts nothing.
 */
package com.renralia.joshige.chkai.notification;

import android.content.Intent;

public class RemoteNotificationReceiver extends BaseNotificationReceiver {

    @Override
    protected boolean isValid(Intent intent) {
        String action = intent.getAction();

        return action.equals("com.google.android.c2dm.intent.RECEIVE");
    }
}
