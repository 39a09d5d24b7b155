/*
 * Robolectric tests for background music. They drive BgmHelper with page URLs and check either the
 * Bgm the App's player holds or the bundled asset its MediaPlayer plays. playing() finds the asset
 * by comparing the shadow player's data source with each file under assets/bgm.
 */
package com.renralia.joshige.chkai;

import static com.renralia.joshige.chkai.WebviewTest.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.renralia.joshige.chkai.bgm.Bgm;
import com.renralia.joshige.chkai.bgm.BgmHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** BGM: the track follows the page by the settings files, and stops with the app, the screen and the ringer. */
@RunWith(RobolectricTestRunner.class)
public class BgmTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * Sets the mode from a URL and returns the Bgm now chosen, without loading any page.
     */
    private Bgm mode(String url) {
        BgmHelper.getInstance().setBgmMode(url);
        return App.getBgmPlayer().getBgm();
    }

    /** The asset the player plays, or null when none plays. */
    private String playing() throws Exception {
        // The private player field is read by reflection; a null or stopped player counts as
        // silence.
        MediaPlayer player = ReflectionHelpers.getField(App.getBgmPlayer(), "player");
        if (player == null || !player.isPlaying()) {
            return null;
        }
        for (String name : host.app.getAssets().list("bgm")) {
            try (AssetFileDescriptor asset = host.app.getAssets().openFd("bgm/" + name)) {
                // An asset matches when its descriptor, offset and length build the same
                // DataSource the shadow recorded.
                if (DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength())
                        .equals(shadowOf(player).getDataSource())) {
                    return name;
                }
            }
        }
        // "?" marks a player playing something outside assets/bgm, so a failing assertion shows
        // that case instead of null.
        return "?";
    }

    @Test
    public void theGameScreenPlaysTheTrackOfEachPage() throws Exception {
        WebviewActivity web = host.memberOnGameScreen();
        WebView view = web.findViewById(R.id.webView1);
        // Each row is a page path and the asset expected after it; null expects the movie page to
        // silence the music.
        String[][] pages = {{"/battle/1", "battle.wav"}, {"/shop/item", "shop_play.wav"}, {"/movie/op", null}, {"/mypage", "base.wav"}};
        for (String[] page : pages) {
            // The URL reaches the client through onLoadResource, and progress 100 then reports the
            // page as finished before the track is checked.
            WebviewTest.webView(web).getWebViewClient().onLoadResource(view, SITE + page[0]);
            WebviewTest.webView(web).getWebChromeClient().onProgressChanged(view, 100);
            host.settle();
            assertEquals(page[0], page[1], playing());
        }
    }

    @Test
    public void ignoredAndOffSitePagesKeepTheTrackAndStopOrBaseLinesOverrideIt() {
        // From BATTLE, another battle page, an image and an off-site URL keep the mode, while
        // /battle/movie gives NON and /battle/result gives BASE.
        assertEquals(Bgm.BATTLE, mode(SITE + "/battle/2"));
        assertEquals(Bgm.BATTLE, mode(SITE + "/img/card.png"));
        assertEquals(Bgm.BATTLE, mode("http://example.com/shop"));
        assertEquals(Bgm.NON, mode(SITE + "/battle/movie"));
        assertEquals(Bgm.BASE, mode(SITE + "/battle/result"));
    }

    @Test
    public void downloadedSettingsWinOverTheBundledOnesAndNullEndsAList() throws Exception {
        File battle = new File(host.app.getApplicationInfo().dataDir, host.app.getString(R.string.battle_conf_file));
        // The written file lists /quest as battle and ends the list at NULL, so the /battle after
        // it is not read as battle.
        Files.write(battle.toPath(), "/quest\nNULL\n/battle\n".getBytes(StandardCharsets.UTF_8));
        Host.freshBgmHelper();

        assertEquals(Bgm.BATTLE, mode(SITE + "/quest/3"));
        assertEquals(Bgm.BASE, mode(SITE + "/battle/2"));
    }

    @Test
    public void theTrackStopsInTheBackgroundOnScreenOffAndInSilentModeAndComesBack() throws Exception {
        host.memberOnGameScreen();
        assertEquals("base.wav", playing());
        // pause then stop takes the screen to the background; restart and resume bring it back.
        host.stack.peek().pause().stop();
        assertNull(playing());
        host.stack.peek().restart().resume();
        assertEquals("base.wav", playing());

        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertNull(playing());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // After screen off, going through vibrate to normal ringer brings the track back; only
        // silent stops it below.
        for (int mode : new int[] {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL}) {
            audio.setRingerMode(mode);
            host.app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
            host.settle();
        }
        assertEquals("base.wav", playing());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        host.app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        host.settle();
        assertNull(playing());
    }
}
