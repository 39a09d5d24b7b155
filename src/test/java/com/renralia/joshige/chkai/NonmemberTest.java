package com.renralia.joshige.chkai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Display;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The non-member top: game start, transfer and data recovery, tapped as the user taps them. */
@RunWith(RobolectricTestRunner.class)
public class NonmemberTest {

    private Host host;
    private float width;
    private float rate;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Display display = host.launch(NonmemberActivity.class).getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        rate = display.getHeight() / 1280.0f;
    }

    private void tapStart() {
        host.tap(width / 2, 850 * rate);
    }

    private void tapTransfer() {
        host.tap(width / 4, 955 * rate);
    }

    private void tapRecovery() {
        host.tap(width * 3 / 4, 955 * rate);
    }

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void gameStartStoresTheCallbackCookieAndSnsIdAndOpensTheGameScreen() {
        tapStart();

        assertTrue(host.top() instanceof WebviewActivity);
        assertEquals("http://127.0.0.1:18080/app/top", host.prefs(R.string.preference_name_login).getString("CallbackUrl", ""));
        assertTrue(host.prefs(R.string.preference_name_login).getString("Cookie", "").startsWith("jsgsid="));
        assertEquals("100001", host.prefs(R.string.preference_name_app_start_data).getString("SnsId", ""));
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
        host.server.newMember(new com.renralia.joshige.chkai.util.JsgCommonHelper(host.app).getTerminalKey());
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
    public void maintenanceShowsItsMessageOnTwoLinesAndReleasesTheScreen() {
        host.server.maintenance = true;
        tapStart();
        assertEquals("ただいまメンテナンス中です。\nしばらくお待ちください。", dialogMessage());
        host.click("OK");

        host.server.maintenance = false;
        tapStart();
        assertTrue(host.top() instanceof WebviewActivity);
    }

    @Test
    public void aFailingServerShowsTheNetworkErrorDialog() {
        host.server.failing.add("/api/game_start");
        tapStart();

        assertEquals("通信エラーが発生しました。\n電波の良い所で再度試してください。", dialogMessage());
        assertFalse(host.top() instanceof WebviewActivity);
    }
}
