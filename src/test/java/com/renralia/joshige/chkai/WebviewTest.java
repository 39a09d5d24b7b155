/*
 * Robolectric tests of the game screen, each starting from a Host with a member already on
 * WebviewActivity. They check the app from outside: URLs recorded by the PostingWebView shadow,
 * requests logged by host.server, stored preferences, and which activity is on top. The popup
 * banner is driven by adding ids to host.server.popupIds and going back and forth, which the tests
 * rely on to repeat the app-start exchange. Clicks use the visible labels of buttons and menu
 * items.
 */
package com.renralia.joshige.chkai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.renralia.joshige.chkai.util.JsgCommonHelper;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The game screen: start URL, toolbar, menu, volume bar, options menu, app-start notify, popup banner. */
@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    /**
     * Loopback URLs of the platform and the game site. They must equal the URLs the app loads or
     * every URL assertion fails. PushAdTest also reads SITE.
     */
    static final String PLATFORM = "http://127.0.0.1:18080";
    static final String SITE = "http://127.0.0.1:18081";

    private Host host;
    private WebviewActivity web;

    /**
     * Gives the game WebView's shadow as PostingWebView, so its last loaded URL, reload count and
     * WebViewClient can be read.
     */
    static PostingWebView webView(android.app.Activity activity) {
        return Host.webView(activity, R.id.webView1);
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // web is kept so later assertSame checks can prove the same game screen instance is back
        // on top.
        web = host.memberOnGameScreen();
    }

    /**
     * Queues popup id 7, then goes back and forth so the app-start check runs again.
     * PopupbannerActivity must then be on top, and its theme must be translucent.
     */
    private void showPopup() {
        host.server.popupIds.add("7");
        host.backAndForth();
        assertTrue(host.top() instanceof PopupbannerActivity);
        assertTrue(host.top().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false));
    }

    @Test
    public void theGameLoadsTheStartUrlAndTheAppStartNotifyOpensThePopupBanner() {
        // The start URL must carry app_id=1001, and the user agent must end with the member's
        // owner id and the app id.
        assertEquals(PLATFORM + "/app/top?app_id=1001", webView(web).getLastLoadedUrl());
        WebView view = web.findViewById(R.id.webView1);
        assertTrue(view.getSettings().getUserAgentString().endsWith("; OpensocialOwnerId/100001; AppId/1001;"));

        showPopup();

        // After the app-start exchange, the member id must be stored as SnsId. The server must
        // have seen app_start, and a terminal_regist post whose terminal_key is unknown_.
        assertEquals("100001", host.prefs(R.string.preference_name_joshigelog).getString("SnsId", ""));
        assertTrue(host.server.received.contains("GET /api/app_start?app_id=1001"));
        assertTrue(host.server.received.contains("POST /api/terminal_regist terminal_key=unknown_&app_id=1001"));
        assertEquals(PLATFORM + "/app/popup_banner?popup_ids=7&app_id=1001",
                Host.webView(host.top(), R.id.popupBannerWebView).getLastLoadedUrl());
    }

    @Test
    public void closingThePopupBannerRecordsItsReadDateUntilTheNextResetHour() {
        showPopup();
        // Closing must bring back the very game screen, clear the stored popup ids and store a
        // read date from the last minute.
        host.click("閉じる");

        assertSame(web, host.top());
        assertFalse(WebviewActivity.popupBannerActive);
        JsgCommonHelper common = new JsgCommonHelper(host.app);
        assertEquals("", common.getPopupIds());
        assertTrue(System.currentTimeMillis() - Long.parseLong(common.getPopupReadDate()) < 60000);
        // With a fresh read date, another round trip must neither post popup_banner nor leave the
        // game screen.
        host.server.received.clear();
        host.backAndForth();
        assertFalse(host.server.received.contains("POST /api/popup_banner app_id=1001"));
        assertSame(web, host.top());

        // A read date 13 hours back (46,800,000 ms) must be old enough for the banner to open
        // again.
        common.savePopupReadDate(String.valueOf(System.currentTimeMillis() - 13 * 3600 * 1000L));
        host.backAndForth();
        assertTrue(host.top() instanceof PopupbannerActivity);
    }

    @Test
    public void eachMenuLinkLoadsItsPage() {
        // Each pair is a menu label and the path it must load with app_id=1001; メニュー is clicked
        // before each link to reopen the menu.
        String[][] links = {
            {"おすすめ", "/app/recommend"}, {"利用規約", "/app/rules"}, {"プライバシーポリシー", "/app/privacy_policy"},
            {"特定商取引法に基づく表記", "/app/commercial_transaction"}, {"対応端末", "/app/device_available"},
            {"お問い合わせ", "/app/contact"}, {"データ引継ぎ", "/app/transfer"}, {"コイン履歴", "/app/coin_history"},
        };
        for (String[] link : links) {
            host.click("メニュー");
            host.click(link[0]);
            assertEquals(PLATFORM + link[1] + "?app_id=1001", webView(web).getLastLoadedUrl());
        }
        // Once the menu is closed, none of its labels may remain in the view tree.
        host.click("メニュー");
        host.click("閉じる");
        assertNull(Host.find(web.getWindow().getDecorView(), android.view.View.class, "おすすめ"));
    }

    @Test
    public void myPageGoesThroughThePlatformUntilTheSiteParamsAreCaptured() throws Exception {
        // Before any site params are known, マイページ goes through the platform top page with the site
        // URL encoded as url.
        String mypage = URLEncoder.encode(SITE + "/mypage", "UTF-8");
        host.click("マイページ");
        assertEquals(PLATFORM + "/app/top?url=" + mypage + "&app_id=1001", webView(web).getLastLoadedUrl());

        String params = "opensocial_app_id=1001&opensocial_owner_id=100001";
        // Feeding onLoadResource a gadget URL whose url holds the owner params stands in for the
        // WebView loading it. The next マイページ must load that full URL unchanged.
        webView(web).getWebViewClient().onLoadResource(web.findViewById(R.id.webView1),
                PLATFORM + "/gadget/1001?url=" + URLEncoder.encode(SITE + "/mypage?" + params, "UTF-8") + "&st=TOKEN");
        host.settle();
        host.click("マイページ");
        assertEquals(PLATFORM + "/gadget/1001?url=" + URLEncoder.encode(SITE + "/mypage?" + params, "UTF-8") + "&st=TOKEN",
                webView(web).getLastLoadedUrl());
    }

    @Test
    public void playMovieOpensTheMovieInMemberModeAndItsEndComesBack() {
        host.click("メニュー");
        host.click("ムービー再生");
        assertTrue(host.top() instanceof MoviePlayerActivity);
        // assertSame requires playMode to be the very string the app holds for playmode_member,
        // not an equal copy.
        assertSame(host.app.getString(R.string.playmode_member), MoviePlayerActivity.playMode);
        host.endMovie();
        assertSame(web, host.top());
    }

    @Test
    public void theVolumeBarSetsThePlayerAndIsStored() {
        SeekBar bar = web.findViewById(R.id.bgmSeekbar);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself to
        // commit the change.
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        MediaPlayer player = ReflectionHelpers.getField(App.getBgmPlayer(), "player");
        // Progress 40 must give a left volume of 0.4 (within 0.001) on the player and 40 stored as
        // Volume.
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001f);
        assertEquals(40, host.prefs(R.string.preference_name_bgm).getInt("Volume", 0));
        // A new WebviewActivity must restore 40 to its bar from the stored value.
        WebviewActivity again = host.launch(WebviewActivity.class);
        assertEquals(40, ((SeekBar) again.findViewById(R.id.bgmSeekbar)).getProgress());
    }

    @Test
    public void theOptionsMenuReloadsAndExits() {
        // Item 0 must reload exactly once. Item 1 must exit, leaving no activity on top after
        // settle.
        shadowOf(web).clickMenuItem(0);
        assertEquals(1, webView(web).getReloadInvocations());
        shadowOf(web).clickMenuItem(1);
        host.settle();
        assertNull(host.top());
    }
}
