/*
 * Stand-in for the Play billing service of the Play Store app (a billing service is not rebuilt):
 * the API 3 calls the app makes. It answers unpaid: nothing is owned and the buy screen is
 * cancelled, unless a test has called payNextPurchase(); a purchase made then stays owned until it
 * is consumed. The host hands an instance to the app for the bind intent, as the Play app would.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static boolean payNext;
    /** Owned purchases by product id: purchase data, signature, token. */
    private static final Map<String, String[]> OWNED = new LinkedHashMap<String, String[]>();
    /** Products the store lists, by product id: price in micros of yen. */
    private static final Map<String, Long> LISTED = new LinkedHashMap<String, Long>();

    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** Back to the start: nothing owned, listed or paid. */
    public static synchronized void reset() {
        payNext = false;
        OWNED.clear();
        LISTED.clear();
    }

    /** Lets the next buy screen complete the purchase; only a test calls this. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /** Lists a product with its price, for getSkuDetails. */
    public static synchronized void listProduct(String sku, long priceMicros) {
        LISTED.put(sku, priceMicros);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at API 3 or above counts as supported here, whereas Play's billing service
        // also answers 0 for "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (LISTED.containsKey(sku)) {
                // Entries lack the price, title and description fields Play's details carry, so
                // code reading them gets nothing from this stub.
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price_amount_micros\":\""
                        + LISTED.get(sku) + "\",\"price_currency_code\":\"JPY\"}");
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (OWNED.containsKey(sku)) {
            return response(7);
        }
        Intent intent = new Intent(context, BuyActivity.class)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> entry : OWNED.entrySet()) {
            items.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : OWNED.entrySet()) {
            if (entry.getValue()[2].equals(purchaseToken)) {
                OWNED.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }

    /** The buy screen's answer: cancelled (1), or a purchase once payNextPurchase was called. */
    static synchronized int buy(Context context, Intent request, Intent data) throws JSONException, NoSuchAlgorithmException {
        if (!payNext) {
            data.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
        }
        payNext = false;
        String sku = request.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        String purchaseData = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", request.getStringExtra("developerPayload"))
                .put("purchaseToken", token)
                .toString();
        // A digest of the data stands where Play puts its RSA signature.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(digest);
        OWNED.put(sku, new String[] {purchaseData, signature, token});
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return Activity.RESULT_OK;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
