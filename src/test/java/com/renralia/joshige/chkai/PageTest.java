/*
 * Calls WebviewActivity's WebViewClient directly, as the page would, through
 * shouldOverrideUrlLoading, onLoadResource, onPageFinished and onReceivedError. It checks the
 * intents sent outside the app, the requests the local server receives, preferences and dialogs.
 * onGameScreen must run before the helpers, since it captures the activity, its WebView and the
 * client. Calls are followed by settle so that background requests and started activities complete
 * first; SITE, PLATFORM and webView come from WebviewTest.
 */
package com.renralia.joshige.chkai;

import static com.renralia.joshige.chkai.Host.dialogMessage;
import static com.renralia.joshige.chkai.WebviewTest.PLATFORM;
import static com.renralia.joshige.chkai.WebviewTest.SITE;
import static com.renralia.joshige.chkai.WebviewTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.joshige.chkai.util.JsgCommonHelper;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** What the game page drives: the page's navigations and loads, given to the client the activity set. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    private Host host;
    private WebviewActivity web;
    private WebView view;
    /**
     * The client the activity installed on its WebView, read from the shadow; calling it plays the
     * page's navigations.
     */
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private void onGameScreen(WebviewActivity activity) {
        web = activity;
        view = web.findViewById(R.id.webView1);
        client = webView(web).getWebViewClient();
    }

    private void load(String url) {
        // Reports a resource load to the client, then settles so that any request it starts has
        // finished before the assertions.
        client.onLoadResource(view, url);
        host.settle();
    }

    private Intent lastOutside() {
        // The last intent that left the app; throws IndexOutOfBoundsException when none did.
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void anAppLinkStartsTheOtherAppOrElseItsMarketPage() {
        onGameScreen(host.memberOnGameScreen());
        // True means the client handles the link itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(view, "jsglink://link@app_start=com.example.other"));
        host.settle();
        // Without the package installed, the link opens its market page.
        assertEquals("market://details?id=com.example.other", lastOutside().getDataString());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Once the package is registered with the shadow package manager, the same link starts the
        // app at its LogoActivity.
        shadowOf(host.app.getPackageManager()).installPackage(other);
        client.shouldOverrideUrlLoading(view, "jsglink://link@app_start=com.example.other");
        host.settle();
        assertEquals("com.example.other.LogoActivity", lastOutside().getComponent().getClassName());
    }

    @Test
    public void urlSchemeWebAndMailLinksOpenTheirApps() {
        onGameScreen(host.memberOnGameScreen());
        // One link carries two targets, url_scheme and web, giving two outside intents; with the
        // mailto intent that makes three, in this order.
        assertTrue(client.shouldOverrideUrlLoading(view, "jsglink://link@url_scheme=otherapp://open@web=http://example.com/news"));
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@example.com?subject=hello"));
        host.settle();

        assertEquals(3, host.outside.size());
        assertEquals("otherapp://open", host.outside.get(0).getDataString());
        assertEquals(Intent.ACTION_VIEW, host.outside.get(1).getAction());
        assertEquals("http://example.com/news", host.outside.get(1).getDataString());
        assertEquals(Intent.ACTION_SENDTO, host.outside.get(2).getAction());
        assertEquals("mailto:support@example.com?subject=hello", host.outside.get(2).getDataString());
    }

    @Test
    public void aSaveImageLinkSavesAndScansAJpeg() {
        onGameScreen(host.memberOnGameScreen());
        // The w and h query values reach the server unchanged, as the last assertion shows.
        client.shouldOverrideUrlLoading(view, "jsglink://link@save_image=" + SITE + "/images/card.png?w=8&h=4");
        host.settle();

        assertEquals("画像の保存が完了しました。", dialogMessage());
        // Saved as a jpg in the images folder of external storage, and its path passed to the
        // media scanner.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "images").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertTrue(host.server.received.contains("GET /images/card.png?w=8&h=4"));
    }

    /**
     * Reaches the game screen in transfer mode from the non-member top, checks that the transfer
     * start page loaded, then hands the client the result URL with this query, e.g.
     * "?status=1&call_back=&sns_id=" for a failure.
     */
    private void transferResult(String result) throws Exception {
        host.launch(NonmemberActivity.class);
        host.tapPicture(0.25f, 955);
        onGameScreen((WebviewActivity) host.top());
        assertEquals(PLATFORM + "/app/transfer_start?app_id=1001", webView(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, PLATFORM + "/app/transfer_start_result" + result));
        host.settle();
    }

    @Test
    public void aSuccessfulTransferStoresTheMemberChecksTheSessionAndLoadsTheNewStartUrl() throws Exception {
        String top = PLATFORM + "/app/top";
        // call_back is URL-encoded as a query value, and the app must decode it back to top.
        transferResult("?status=0&call_back=" + URLEncoder.encode(top, "UTF-8") + "&sns_id=100042");

        assertEquals("100042", host.prefs(R.string.preference_name_app_start_data).getString("SnsId", ""));
        assertEquals(top, host.prefs(R.string.preference_name_login).getString("CallbackUrl", ""));
        // call_kind=1 here, where a launch sends call_kind=0.
        assertTrue(host.server.received.contains("POST /api/session_check call_kind=1"));
        assertEquals("データ引継に成功しました。\nゲームを再開します。", dialogMessage());
        host.click("OK");
        // app_id=1001 is added to the stored callback when it is loaded.
        assertEquals(top + "?app_id=1001", webView(web).getLastLoadedUrl());
        assertFalse(WebviewActivity.transfer);
    }

    @Test
    public void aFailedTransferOffersARetryOrGoesBackToTheNonmemberTop() throws Exception {
        transferResult("?status=1&call_back=&sns_id=");
        assertEquals("IDまたはパスワードに誤りがあります。再入力しますか？", dialogMessage());
        // Yes loads the transfer start page again; after a second failure, No returns to
        // NonmemberActivity.
        host.click("はい");
        assertEquals(PLATFORM + "/app/transfer_start?app_id=1001", webView(web).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(view, PLATFORM + "/app/transfer_start_result?status=1&call_back=&sns_id=");
        host.settle();
        host.click("いいえ");
        assertTrue(host.top() instanceof NonmemberActivity);
    }

    @Test
    public void aSitePageRegistersThePushTokenAndTheAdIdOnce() {
        host.prefs(R.string.preference_name_kpi).edit().putString("AdId", "AD123").commit();
        onGameScreen(host.memberOnGameScreen());
        // Cleared once the game screen is reached, so only the page load's requests are counted.
        host.server.received.clear();
        load(SITE + "/top");

        String token = WebviewActivity.push_token;
        assertEquals(36, token.length());
        assertEquals(token, host.prefs(R.string.preference_name_GCM).getString("Token", ""));
        assertTrue(host.prefs(R.string.preference_name_ad_id_regist).getBoolean("AdIdRegistResult", false));
        // Two requests on the first load; the second load adds none, since both results are
        // stored.
        assertEquals(2, host.server.received.size());

        load(SITE + "/top");
        assertEquals(2, host.server.received.size());
    }

    @Test
    public void theMyPageChecksTheRoomReleaseAndEnablesTheRoomButton() throws Exception {
        onGameScreen(host.memberOnGameScreen());
        View room = web.findViewById(R.id.roomButton);
        // Disabled until the my page has been loaded.
        assertFalse(room.isEnabled());

        // The my-page URL sits URL-encoded in the gadget URL's url parameter, and the client must
        // decode it to get the app and owner ids for room_status.
        load(PLATFORM + "/gadget/1001?url=" + URLEncoder.encode(SITE + "/mypage?opensocial_app_id=1001&opensocial_owner_id=100001", "UTF-8") + "&st=T");
        assertTrue(host.server.received.contains("POST /api/room_status?&opensocial_app_id=1001&opensocial_owner_id=100001&st=T"));
        assertTrue(room.isEnabled());
    }

    @Test
    public void anAppStartWithNoTerminalKeyLeavesTheRoomCheckFree() throws Exception {
        onGameScreen(host.memberOnGameScreen());
        // A null SERIAL and one trip to the background and back leave an empty terminal key; the
        // room check must still be sent.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
        host.backAndForth();
        assertEquals("", new JsgCommonHelper(host.app).getTerminalKey());

        load(PLATFORM + "/gadget/1001?url=" + URLEncoder.encode(SITE + "/mypage?opensocial_app_id=1001&opensocial_owner_id=100001", "UTF-8") + "&st=T");
        assertTrue(host.server.received.contains("POST /api/room_status?&opensocial_app_id=1001&opensocial_owner_id=100001&st=T"));
    }

    @Test
    public void aPageLoadReportsThePendingChargeLogWhileTheLogFlagIsOn() {
        onGameScreen(host.memberOnGameScreen());
        // With LogFlag "0" the stored log is held back; with "1" it is sent on the next load.
        host.prefs(R.string.preference_name_joshigelog).edit().putString("SnsId", "100001").putString("LogFlag", "0")
                .putString("Log", "2026-12-15 10:00:00,charge_start,item,12\n").commit();
        load(PLATFORM + "/app/top?app_id=1001");
        assertFalse(host.server.received.toString().contains("problem_report"));

        host.prefs(R.string.preference_name_joshigelog).edit().putString("LogFlag", "1").commit();
        load(PLATFORM + "/app/top?app_id=1001");
        // The log is form-encoded in the body, with spaces, colons, commas and the newline
        // escaped, and the stored log is emptied once it has been sent.
        assertTrue(host.server.received.contains("POST /api/problem_report app_id=1001&sns_id=100001&log=2026-12-15+10%3A00%3A00%2Ccharge_start%2Citem%2C12%0A"));
        assertEquals("", host.prefs(R.string.preference_name_joshigelog).getString("Log", ""));
    }

    @Test
    public void theMaintenanceAndPurchaseFinishedPagesReleaseTheScreenAndReportBillingErrors() {
        onGameScreen(host.memberOnGameScreen());
        View back = web.findViewById(R.id.menupopbackView);
        // Made visible first, so that its hiding by the maintenance page can be seen.
        back.setVisibility(View.VISIBLE);
        client.onPageFinished(view, PLATFORM + "/app/maintenance");
        assertEquals(View.GONE, back.getVisibility());

        // Response code 1 shows no dialog; for 7 the dialog's detail button opens billing help,
        // and for 6 it opens contact.
        WebviewActivity.chargeErrorReponseCode = 1;
        client.onPageFinished(view, PLATFORM + "/app/purchase_finish");
        assertNull(ShadowDialog.getLatestDialog());

        WebviewActivity.chargeErrorReponseCode = 7;
        client.onPageFinished(view, PLATFORM + "/app/purchase_finish");
        host.click("詳細");
        assertEquals(PLATFORM + "/app/billing_help?app_id=1001", webView(web).getLastLoadedUrl());

        WebviewActivity.chargeErrorReponseCode = 6;
        client.onPageFinished(view, PLATFORM + "/app/purchase_finish");
        host.click("詳細");
        assertEquals(PLATFORM + "/app/contact?app_id=1001", webView(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorsGoBackOrShowTheNetworkErrorWhoseOkReloads() {
        onGameScreen(host.memberOnGameScreen());
        // ERROR_UNKNOWN loads the app top when there is no history and goes back when there is;
        // ERROR_HOST_LOOKUP shows the network error dialog, whose OK reloads the page.
        client.onReceivedError(view, WebViewClient.ERROR_UNKNOWN, "", PLATFORM + "/missing");
        assertEquals(PLATFORM + "/app/top?app_id=1001", webView(web).getLastLoadedUrl());
        webView(web).setCanGoBack(true);
        client.onReceivedError(view, WebViewClient.ERROR_UNKNOWN, "", PLATFORM + "/missing");
        assertEquals(1, webView(web).getGoBackInvocations());

        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", PLATFORM + "/app/top");
        host.settle();
        assertEquals("通信エラーが発生しました。\n電波の良い所で再度試してください。", dialogMessage());
        host.click("OK");
        assertEquals(1, webView(web).getReloadInvocations());
    }
}
