/*
 * Turns a received broadcast into a status-bar notification that opens LogoActivity when tapped.
 * onReceive asks isValid, reads the "message" extra, builds a one-shot PendingIntent, wraps it in
 * a notification and posts it through NotificationManager. Subclasses can narrow isValid or
 * override the intent, notification and PendingIntent builders. The id field links the
 * PendingIntent request code to the notification id.
 */
package com.renralia.joshige.chkai.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.LogoActivity;
import com.renralia.joshige.chkai.R;

public abstract class BaseNotificationReceiver extends BroadcastReceiver {

    private int id = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if(isValid(intent)) {

            String message = getMessage(intent);

            // A missing message extra becomes "" in getMessage, so a broadcast without text posts
            // nothing.
            if(!message.equals("")) {

                // This must run before notify, because createPendingIntent sets id, which is then
                // reused as the notification id. A later notification with the same id replaces
                // the earlier one.
                PendingIntent pendingIntent = getPendingIntent(intent);
                Notification notification = getNotification(pendingIntent, message);

                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(id, notification);
            }

        }
    }

    protected boolean isValid(Intent intent) {
        return true;
    }

    private String getMessage(Intent intent) {

        String message = intent.getStringExtra("message");

        if(message == null) {
            message = "";
        }

        return message;
    }

    protected Intent getIntent(Context context) {
    	 // The launch intent is built fresh and does not carry the received intent's extras; the
    	 // only extra added is "notification" set to true.
    	 Intent intent = new Intent(context.getApplicationContext(), LogoActivity.class);
         intent.setClassName(context.getPackageName() , context.getPackageName() + ".LogoActivity");
         intent.setAction(Intent.ACTION_MAIN);
         intent.addCategory(Intent.CATEGORY_LAUNCHER);
         intent.putExtra("notification", true);  
        return intent;
    }

    protected Notification getNotification(PendingIntent pendingIntent, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance());

        builder.setContentIntent(pendingIntent);
        builder.setTicker( App.getInstance().getString(R.string.notification_message) );
        builder.setContentTitle(App.getInstance().getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.icon_push);
        builder.setAutoCancel(true);

        return builder.build();
    }


    protected PendingIntent getPendingIntent(Intent intent) {
        // With the base id of 0 the request code stays 0, and FLAG_ONE_SHOT lets the PendingIntent
        // be sent only once.
        return createPendingIntent(intent, id, PendingIntent.FLAG_ONE_SHOT);
    }

    protected PendingIntent createPendingIntent(Intent intent, int reqCode, int flag) {

        id = reqCode;
        Intent launchIntent = getIntent(App.getInstance());
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance(), reqCode, launchIntent, flag);

        return pendingIntent;
    }
}
