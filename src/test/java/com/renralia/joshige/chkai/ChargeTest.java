/*
 * Robolectric tests of the charge path. A chargeRequest URL caught by the game WebView runs
 * through ChargeActivity and Play billing and is answered by a POST to its call_back, and a
 * coinChargeCompNotify URL completes, reports and consumes the purchase.
 * InAppBillingService.payNextPurchase makes the next buy paid, and the two ad reporters are
 * checked through their SENT lists. The later tests call JsgChargeHelper directly to check how its
 * saved action decides the handling of each URL.
 */
package com.renralia.joshige.chkai;

import static com.renralia.joshige.chkai.WebviewTest.PLATFORM;
import static com.renralia.joshige.chkai.WebviewTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.InAppBillingService;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renralia.joshige.chkai.util.JsgChargeHelper;

import java.net.URLEncoder;

import jp.adstore.tracking.android.AdStoreConnector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** In-app purchase: the charge URLs, ChargeActivity, Play billing, the charge log and the purchase report. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {

    /**
     * The page that the answer is posted to; requests carry it URL-encoded in call_back.
     */
    static final String CALL_BACK = PLATFORM + "/app/charge_result";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * With list_id=1 the charge log shows item coin100.
     */
    static String request(String chargeInfoId) throws Exception {
        return "http://joshige/chargeRequest?u_charge_info_id=" + chargeInfoId + "&sns_id=100001&list_id=1&call_back="
                + URLEncoder.encode(CALL_BACK, "UTF-8");
    }

    static String notice(String result) throws Exception {
        return "http://joshige/coinChargeCompNotify?u_charge_info_id=12&sns_id=100001&call_back="
                + URLEncoder.encode(CALL_BACK, "UTF-8") + "&result=" + result;
    }

    /**
     * Asserts that the URL is intercepted, then returns the top screen's PostingWebView, whose
     * postedUrl and postedData hold the last POST.
     */
    private PostingWebView drive(String url) {
        WebviewActivity web = (WebviewActivity) host.top();
        WebView view = web.findViewById(R.id.webView1);
        WebViewClient client = webView(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        host.settle();
        return webView(web);
    }

    @Test
    public void anUnpaidChargeGoesThroughChargeActivityAndPostsTheAnswerToTheCallBack() throws Exception {
        host.memberOnGameScreen();
        PostingWebView web = drive(request("12"));

        assertTrue(host.top() instanceof WebviewActivity);
        assertEquals(CALL_BACK, web.postedUrl);
        // An unpaid buy leaves signed_data and signature_data empty and records response code 1.
        assertEquals("u_charge_info_id=12&sns_id=100001&signed_data=&signature_data=&app_id=1001", web.postedData);
        assertEquals(1, WebviewActivity.chargeErrorReponseCode);
        // The line ends with event, item id and charge info id, in addLog's field order.
        assertTrue(host.prefs(R.string.preference_name_joshigelog).getString("Log", "")
                .endsWith(",charge_start,com.renralia.joshige.chkai.coin100,12\n"));
    }

    @Test
    public void aPaidChargeIsNoticedReportedConsumedAndCompleted() throws Exception {
        host.memberOnGameScreen();
        InAppBillingService.payNextPurchase();
        PostingWebView web = drive(request("12"));
        // developerPayload carries the charge info id, which ties the purchase to its request.
        assertTrue(web.postedData.startsWith("u_charge_info_id=12&sns_id=100001&signed_data={"));
        assertTrue(web.postedData.contains("\"developerPayload\":\"12\""));

        // Cleared so the next check proves that the notice made a fresh POST.
        web.postedUrl = null;
        drive(notice("1"));

        assertTrue(host.top() instanceof WebviewActivity);
        assertEquals(CALL_BACK, web.postedUrl);
        // The saved action is back to 0 once the purchase completes.
        assertEquals(0, new JsgChargeHelper(host.app, "1001").getAction());
        assertTrue(AdStoreConnector.SENT.contains("event:purchase1"));
        assertTrue(AdWordsRemarketingReporter.SENT.contains("1000000001 {screen_name=purchase}"));
        // An empty owned list shows that the purchase was consumed.
        assertTrue(new InAppBillingService(host.app).getPurchases(3, "", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void anItemStillOwnedIsAnsweredInsteadOfBuyingAgain() throws Exception {
        host.memberOnGameScreen();
        InAppBillingService.payNextPurchase();
        PostingWebView web = drive(request("12"));
        String firstAnswer = web.postedData;
        // Clearing the charge preferences forgets the first charge, so only the item still owned
        // in Play links the two requests.
        host.prefs(R.string.preference_name_charge).edit().clear().commit();

        drive(request("13"));
        assertEquals(firstAnswer, web.postedData);
    }

    @Test
    public void aSetupThatDoesNotFinishIn10SecondsEndsTheChargeWithAnError() throws Exception {
        // With the bind action unbindable, startSetup never calls back and the timeout is the only
        // way out.
        shadowOf(host.app).declareActionUnbindable(InAppBillingService.BIND_ACTION);
        new JsgChargeHelper(host.app, "1001").handlingJsgUrl(request("12"));
        ChargeActivity charge = host.launch(ChargeActivity.class);
        // The timer is cancelled and its task run by hand, so the timeout fires at once.
        charge.timer.cancel();
        charge.chargeTimer.run();
        host.settle();

        // ChargeActivity has finished; the error waits in a static until the next game screen
        // shows it as a toast and clears it.
        assertNull(host.top());
        assertEquals("エラーが発生しました。(-12)", WebviewActivity.chargeErrorMessage);
        assertEquals(0, new JsgChargeHelper(host.app, "1001").getAction());
        assertTrue(host.prefs(R.string.preference_name_joshigelog).getString("Log", "").contains(",helper_timeout,"));

        host.launch(WebviewActivity.class);
        assertEquals("エラーが発生しました。(-12)", ShadowToast.getTextOfLatestToast());
        assertEquals("", WebviewActivity.chargeErrorMessage);
    }

    @Test
    public void aRequestWithBadParametersGoesStraightToResponseAndOneOutsideWaitRestarts() throws Exception {
        JsgChargeHelper charge = new JsgChargeHelper(host.app, "1001");
        // A request with list_id=9 and no call_back is still accepted, but it jumps straight to
        // the response step.
        assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, charge.handlingJsgUrl("http://joshige/chargeRequest?u_charge_info_id=12&sns_id=100001&list_id=9"));
        assertEquals(JsgChargeHelper.JSG_ACTION_CHARGE_RESPONSE, charge.getAction());

        // A new request while one waits for its response restarts; the saved id stays 12.
        assertEquals(JsgChargeHelper.JSG_HANDLING_RESTART, charge.handlingJsgUrl(request("13")));
        assertEquals(JsgChargeHelper.JSG_ACTION_CHARGE_RESPONSE, new JsgChargeHelper(host.app, "1001").getAction());
        assertEquals("12", new JsgChargeHelper(host.app, "1001").getChargeInfoId());
    }

    /**
     * Leaves a saved charge at the response step with the given purchase data; a signature is set
     * only when the data is not empty.
     */
    private JsgChargeHelper answered(String purchaseData) throws Exception {
        JsgChargeHelper charge = new JsgChargeHelper(host.app, "1001");
        charge.handlingJsgUrl(request("12"));
        charge.setAction(JsgChargeHelper.JSG_ACTION_CHARGE_RESPONSE);
        charge.setPurchaseDate(purchaseData);
        charge.setSignatureData(purchaseData.isEmpty() ? "" : "c2lnbg==");
        charge.saveData();
        return charge;
    }

    @Test
    public void aNoticeMovesOnByItsResult() throws Exception {
        // With no charge saved, a notice restarts.
        assertEquals(JsgChargeHelper.JSG_HANDLING_RESTART, new JsgChargeHelper(host.app, "1001").handlingJsgUrl(notice("1")));

        JsgChargeHelper charge = answered("{\"productId\":\"x\"}");
        assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, charge.handlingJsgUrl(notice("1")));
        assertEquals(JsgChargeHelper.JSG_ACTION_CHARGE_NOTICE, charge.getAction());

        charge = answered("{\"productId\":\"x\"}");
        assertEquals(JsgChargeHelper.JSG_HANDLING_ERROR, charge.handlingJsgUrl(notice("2")));

        // Without purchase data, the first result-2 notice restarts and leaves retryProcess false,
        // and the second completes.
        charge = answered("");
        assertEquals(JsgChargeHelper.JSG_HANDLING_RESTART, charge.handlingJsgUrl(notice("2")));
        assertFalse(WebviewActivity.retryProcess);
        assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, charge.handlingJsgUrl(notice("2")));
        assertEquals(JsgChargeHelper.JSG_ACTION_CHARGE_COMPLETE, charge.getAction());

        charge = answered("");
        // With incompleteSettlementing set, the same notice moves to the wait step.
        WebviewActivity.incompleteSettlementing = true;
        charge.handlingJsgUrl(notice("2"));
        assertEquals(JsgChargeHelper.JSG_ACTION_CHARGE_WAIT, charge.getAction());
    }

    @Test
    public void theAnswerTakesTheChargeInfoIdFromThePurchaseOnlyWhenPaid() throws Exception {
        JsgChargeHelper charge = answered("{\"orderId\":\"GPA.1\",\"developerPayload\":\"77\"}");
        // Code 0 takes u_charge_info_id from the purchase's developerPayload (77); code 1 keeps
        // the request's id (12).
        charge.setResponseCode(0);
        charge.saveResponseData();
        assertTrue(charge.returnParam().startsWith("u_charge_info_id=77&sns_id=100001&signed_data={"));

        charge.setResponseCode(1);
        charge.saveResponseData();
        assertTrue(charge.returnParam().startsWith("u_charge_info_id=12&"));
    }
}
