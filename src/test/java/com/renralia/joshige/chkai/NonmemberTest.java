/*
 * Taps the non-member top at fixed points of its 1280-row picture and checks game start, transfer
 * and data recovery against the local PlatformServer. Each test gets a fresh Host already on
 * NonmemberActivity. Server state or preferences are changed before the tap, and dialogs are
 * answered with click by button text.
 */
package com.renralia.joshige.chkai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.renralia.joshige.chkai.Host.dialogMessage;

import com.renralia.joshige.chkai.util.JsgCommonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The non-member top: game start, transfer and data recovery, tapped as the user taps them. */
@RunWith(RobolectricTestRunner.class)
public class NonmemberTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.launch(NonmemberActivity.class);
    }

    /**
     * Points are a share of the display width and a row of the 1280-row picture, which
     * Host.tapPicture scales to the display.
     */
    private void tapStart() {
        host.tapPicture(0.5f, 850);
    }

    private void tapTransfer() {
        host.tapPicture(0.25f, 955);
    }

    private void tapRecovery() {
        host.tapPicture(0.75f, 955);
    }

    @Test
    public void gameStartStoresTheCallbackCookieAndSnsIdAndOpensTheGameScreen() {
        tapStart();

        assertTrue(host.top() instanceof WebviewActivity);
        assertEquals("http://127.0.0.1:18080/app/top", host.prefs(R.string.preference_name_login).getString("CallbackUrl", ""));
        assertTrue(host.prefs(R.string.preference_name_login).getString("Cookie", "").startsWith("jsgsid="));
        assertEquals("100001", host.prefs(R.string.preference_name_app_start_data).getString("SnsId", ""));
        // Only the length is checked, 18 characters.
        assertEquals(18, host.prefs(R.string.preference_name_app_start_data).getString("AppStartTime", "").length());
    }

    @Test
    public void transferOpensTheGameScreenInTransferMode() {
        tapTransfer();

        assertTrue(host.top() instanceof WebviewActivity);
        assertTrue(WebviewActivity.transfer);
    }

    @Test
    public void recoveryWithDataOpensTheGameScreenAfterTheSuccessDialog() throws Exception {
        // Registers a member under this device's terminal key, so that recovery finds data.
        host.server.newMember(new JsgCommonHelper(host.app).getTerminalKey());
        tapRecovery();
        assertEquals("データを復旧します。よろしいですか？", dialogMessage());
        host.click("YES");
        assertEquals("データが正常に復旧しました。", dialogMessage());
        host.click("OK");

        assertTrue(host.top() instanceof WebviewActivity);
        assertEquals("100001", host.prefs(R.string.preference_name_app_start_data).getString("SnsId", ""));
    }

    @Test
    public void recoveryWithNoDataShowsItsDialog() {
        tapRecovery();
        host.click("YES");

        assertEquals("復旧するデータは\nありませんでした。", dialogMessage());
        assertTrue(host.top() instanceof NonmemberActivity);
    }

    @Test
    public void anUnknownStoredConfirmStatusIsAskedAgainAtGameStart() {
        host.prefs(R.string.preference_name_recovery).edit().putString("Status", "0").putString("ConfirmStatus", "9").commit();
        // Launched again so that the new activity reads the preferences just written.
        host.launch(NonmemberActivity.class);
        tapStart();

        assertTrue(host.top() instanceof WebviewActivity);
        // The exact form body the server recorded for the recovery check sent at game start.
        assertTrue(host.server.received.contains("POST /api/recovery_confirm phone_identifier_key=unknown_&app_id=1001"));
    }

    @Test
    public void maintenanceShowsItsMessageOnTwoLinesAndReleasesTheScreen() {
        host.server.maintenance = true;
        tapStart();
        assertEquals("ただいまメンテナンス中です。\nしばらくお待ちください。", dialogMessage());
        // After OK the same screen must take a second tap, which can succeed only if the first tap
        // left the screen free.
        host.click("OK");

        host.server.maintenance = false;
        tapStart();
        assertTrue(host.top() instanceof WebviewActivity);
    }

    @Test
    public void aFailingServerShowsTheNetworkErrorDialog() {
        // Only the game start request fails; the other requests are answered as usual.
        host.server.failing.add("/api/game_start");
        tapStart();

        assertEquals("通信エラーが発生しました。\n電波の良い所で再度試してください。", dialogMessage());
        assertFalse(host.top() instanceof WebviewActivity);
    }
}
