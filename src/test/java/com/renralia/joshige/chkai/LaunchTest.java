/*
 * Launches the app against the local PlatformServer and checks the start-up work. It covers the
 * four settings files downloaded into the data directory or copied from assets, the versions kept
 * in preferences, the session check that clears stored login data, the ad id taken from a view
 * intent, and the way from the attention screen through the movie. Each test gets a new Host,
 * changes server.settings or server.failing before launching and reads server.received afterwards.
 */
package com.renralia.joshige.chkai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.VideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Launch: logo, settings files, attention screen, opening movie. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * name is a string resource id whose value is the file name in the app's data directory; the
     * whole file is read as UTF-8, and it throws if the file is absent.
     */
    private String dataFile(int name) throws Exception {
        File file = new File(host.app.getApplicationInfo().dataDir, host.app.getString(name));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads the bundled asset of that name, for comparison with the copy the app wrote.
     */
    private String asset(int name) throws Exception {
        return new String(host.app.getAssets().open(host.app.getString(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void freshInstallDownloadsTheFourSettingsFilesAndOpensTheAttentionScreen() throws Exception {
        // Only this file gets new content; the other three are compared with whatever the server
        // holds.
        host.server.settings.put("battlemusic_play_url.txt", "/quest\nNULL\n");

        assertTrue(host.launch((Intent) null) instanceof AttentionActivity);
        assertEquals("/quest\nNULL\n", dataFile(R.string.battle_conf_file));
        assertEquals(host.server.settings.get("shopmusic_play_url.txt"), dataFile(R.string.shop_conf_file));
        assertEquals(host.server.settings.get("music_stop_url.txt"), dataFile(R.string.stop_conf_file));
        assertEquals(host.server.settings.get("ignore_url.txt"), dataFile(R.string.ignore_conf_file));
        // Only the length of the stored version, 8 characters, is checked, not its value.
        assertEquals(8, host.prefs(R.string.preference_name_download).getString("DownloadVersion", "").length());
    }

    @Test
    public void anUnchangedVersionDownloadsNothingAndAChangedFileIsFetchedAlone() throws Exception {
        host.launch((Intent) null);
        host.server.received.clear();
        host.launch((Intent) null);
        // With the stored version equal to the server's, the second launch makes one request and
        // fetches no files.
        assertEquals(1, host.server.received.size());

        host.server.settings.put("music_stop_url.txt", "/voice\nNULL\n");
        host.server.received.clear();
        assertTrue(host.launch((Intent) null) instanceof AttentionActivity);
        assertEquals("/voice\nNULL\n", dataFile(R.string.stop_conf_file));
        // Changing one file makes four requests, against one when nothing changed.
        assertEquals(4, host.server.received.size());
    }

    @Test
    public void aSettingsFileTheServerFailsIsFilledFromTheBundledCopyAndFetchedNextStart() throws Exception {
        host.server.settings.put("shopmusic_play_url.txt", "/market\nNULL\n");
        host.server.failing.add("/files/appli_downloads/androidapp/settings/bgm_conf/shopmusic_play_url.txt");

        assertTrue(host.launch((Intent) null) instanceof AttentionActivity);
        assertEquals(asset(R.string.shop_conf_file), dataFile(R.string.shop_conf_file));
        // The shop file's version stays empty, so the next start fetches it again, as the second
        // launch shows.
        assertEquals("", host.prefs(R.string.preference_name_download).getString("ShopBgmVersion", ""));

        host.server.failing.clear();
        host.launch((Intent) null);
        assertEquals("/market\nNULL\n", dataFile(R.string.shop_conf_file));
    }

    @Test
    public void twoChangedFilesOfOneSizeAreBothFetched() throws Exception {
        host.server.settings.put("battlemusic_play_url.txt", "/arena\nNULL\n");
        host.server.settings.put("ignore_url.txt", "/guide\nNULL\n");

        host.launch((Intent) null);
        assertEquals("/arena\nNULL\n", dataFile(R.string.battle_conf_file));
        assertEquals("/guide\nNULL\n", dataFile(R.string.ignore_conf_file));
    }

    @Test
    public void aFailedVersionRequestCopiesTheBundledFiles() throws Exception {
        host.server.failing.add("/api/download_version");

        assertTrue(host.launch((Intent) null) instanceof AttentionActivity);
        for (int name : new int[] {R.string.battle_conf_file, R.string.shop_conf_file, R.string.stop_conf_file, R.string.ignore_conf_file}) {
            assertEquals(asset(name), dataFile(name));
        }
        // DownloadVersion stays empty after the failure, so every file is checked again at the
        // next start.
        assertEquals("", host.prefs(R.string.preference_name_download).getString("DownloadVersion", ""));
    }

    @Test
    public void aSessionTheServerDoesNotKnowClearsCookiesAndStoredData() throws Exception {
        // Stored login data and a cookie that the server does not know as a session.
        host.prefs(R.string.preference_name_app_start_data).edit().putString("SnsId", "100001").commit();
        host.prefs(R.string.preference_name_login).edit().putString("CallbackUrl", "http://127.0.0.1:18080/app/top").commit();
        CookieManager.getInstance().setCookie("http://127.0.0.1:18080", "jsgsid=gone");

        host.launch((Intent) null);

        // The session check is the first request the server receives.
        assertEquals("POST /api/session_check call_kind=0", host.server.received.get(0));
        assertTrue(host.prefs(R.string.preference_name_app_start_data).getAll().isEmpty());
        assertTrue(host.prefs(R.string.preference_name_login).getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:18080"));
    }

    @Test
    public void aViewIntentStoresTheAdId() throws Exception {
        // A view intent carrying an accd parameter, addressed to LogoActivity.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("chkai://open?accd=AD123")).setClass(host.app, LogoActivity.class));
        assertEquals("AD123", host.prefs(R.string.preference_name_kpi).getString("AdId", ""));
    }

    @Test
    public void aFirstLoginAgreesIntoTheMovieAndItsEndOpensTheNonmemberTop() throws Exception {
        host.launch(AttentionActivity.class);
        host.click("同意する");

        assertTrue(host.top() instanceof MoviePlayerActivity);
        // assertSame: the activity sets playMode to the very string object taken from resources.
        assertSame(host.app.getString(R.string.playmode_nonmember), MoviePlayerActivity.playMode);
        host.endMovie();
        assertTrue(host.top() instanceof NonmemberActivity);
    }

    @Test
    public void aReturningMemberAgreesIntoTheGameScreen() throws Exception {
        host.prefs(R.string.preference_name_login).edit().putString("CallbackUrl", "http://127.0.0.1:18080/app/top").commit();
        host.launch(AttentionActivity.class);
        host.click("同意する");
        assertTrue(host.top() instanceof WebviewActivity);
    }

    @Test
    public void theMovieInMemberModeHasControlsAndClosesAtItsEnd() throws Exception {
        // new String gives an equal but distinct object, so the controls appear only if
        // MoviePlayerActivity compares the mode by value.
        MoviePlayerActivity.playMode = new String(host.app.getString(R.string.playmode_member));
        VideoView video = host.launch(MoviePlayerActivity.class).findViewById(R.id.videoView);
        // mMediaController is VideoView's private field, read by reflection; non-null means
        // controls were attached.
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));
        host.endMovie();
        // In member mode the movie's end finishes the activity and starts nothing, which leaves
        // the stack empty.
        assertNull(host.top());
    }

    @Test
    public void theMovieModeIsReadByValue() throws Exception {
        MoviePlayerActivity.playMode = new String(host.app.getString(R.string.playmode_nonmember));
        VideoView video = host.launch(MoviePlayerActivity.class).findViewById(R.id.videoView);
        assertNull(ReflectionHelpers.getField(video, "mMediaController"));
        host.endMovie();
        assertTrue(host.top() instanceof NonmemberActivity);
    }

    @Test
    public void aPartlyDownloadedFileIsResumedWhereItStopped() throws Exception {
        host.server.settings.put("ignore_url.txt", "/guide\nNULL\n");
        // Writes only the first four characters of the new content, so the launch must append the
        // rest rather than begin again.
        Files.write(new File(host.app.getApplicationInfo().dataDir, "ignore_url.txt").toPath(), "/gui".getBytes(StandardCharsets.UTF_8));

        host.launch((Intent) null);
        assertEquals("/guide\nNULL\n", dataFile(R.string.ignore_conf_file));
    }
}
