/*
 * Robolectric tests that drive the app through a fresh Host and check what leaves it:
 * notifications posted through the NotificationManager shadow, the receivers matched for a
 * broadcast, and the static SENT lists of the AdStore and AdWords stubs. A push must give one
 * notification that opens LogoActivity and that later vanishes once the game screen is reached and
 * revisited. Other push intents post nothing. Ad reports are read from the stubs in call order.
 */
package com.renralia.joshige.chkai;

import static com.renralia.joshige.chkai.WebviewTest.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renralia.joshige.chkai.adv.AdvHelper;
import com.renralia.joshige.chkai.adv.InstallReceiver;
import com.renralia.joshige.chkai.notification.RemoteNotificationReceiver;

import java.util.Collections;
import java.util.List;

import jp.adstore.tracking.android.AdStoreConnector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push notifications, the install referrer and ad tracking. */
@RunWith(RobolectricTestRunner.class)
public class PushAdTest {

    /**
     * The push delivery action; the first test broadcasts it, the second hands it to the receiver
     * directly.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private Host host;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushWithAMessagePostsANotificationThatOpensTheAppAndTheGameScreenClearsIt() {
        // setPackage limits the broadcast to the app's own receivers, so the notification must
        // come from the manifest-registered push receiver.
        host.app.sendBroadcast(new Intent(RECEIVE).setPackage(host.app.getPackageName()).putExtra("message", "イベント開催中"));
        host.settle();

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("イベント開催中", shadowOf(posted.get(0)).getContentText());
        // getSavedIntent unwraps the notification's PendingIntent, so the test checks where a tap
        // leads and that it carries notification=true.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(LogoActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("notification", false));

        // After reaching the game screen and going back and forth, the notification list must be
        // empty.
        host.memberOnGameScreen();
        host.backAndForth();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void anEmptyMessageOrAnotherActionPostsNothing() {
        // The receiver is called directly: a RECEIVE with no message extra, and a REGISTRATION
        // action that does carry one, must both leave the list empty.
        new RemoteNotificationReceiver().onReceive(host.app, new Intent(RECEIVE));
        new RemoteNotificationReceiver().onReceive(host.app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("message", "x"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theInstallReferrerReachesAdjustsReceiver() {
        // Exactly one receiver, an InstallReceiver, must match the referrer intent; the broadcast
        // is then sent only to prove delivery does not throw.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dad");
        List<BroadcastReceiver> receivers = shadowOf(host.app).getReceiversForIntent(referrer);
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof InstallReceiver);
        host.app.sendBroadcast(referrer);
        host.settle();
    }

    @Test
    public void theInstallIsReportedOnceAndEachAppStartIsReported() throws Exception {
        // A launch with no intent must make track the first AdStore call; reaching the game screen
        // and launching WebviewActivity again must still leave a single event:install.
        host.launch((Intent) null);
        assertEquals("track", AdStoreConnector.SENT.get(0));
        host.memberOnGameScreen();
        host.launch(WebviewActivity.class);
        assertEquals(1, Collections.frequency(AdStoreConnector.SENT, "event:install"));

        // Clearing the AdWords list first means it then holds only what the round trip sends: one
        // report with screen_name=starting.
        AdWordsRemarketingReporter.SENT.clear();
        host.backAndForth();
        assertTrue(AdStoreConnector.SENT.contains("event:start"));
        assertEquals("[1000000001 {screen_name=starting}]", AdWordsRemarketingReporter.SENT.toString());
    }

    @Test
    public void userEventPagesReportTheirScreenNames() {
        // Three URLs go in but only two reports come out: the step query must not stop the first
        // URL matching, and /mypage must not be reported.
        AdvHelper adv = new AdvHelper();
        adv.registerUserEvent(SITE + "/user/input?step=1");
        adv.registerUserEvent(SITE + "/route/finish");
        adv.registerUserEvent(SITE + "/mypage");
        assertEquals("[1000000001 {screen_name=username}, 1000000001 {screen_name=characterselect}]",
                AdWordsRemarketingReporter.SENT.toString());
    }
}
