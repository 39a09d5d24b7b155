/*
 * Holds one purchase's raw data JSON and signature, and reads productId and purchaseToken out of
 * the JSON once, at construction. optString turns missing keys into empty strings; malformed JSON
 * makes the constructor throw JSONException.
 */
package com.renralia.joshige.chkai.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報. Wraps the INAPP_PURCHASE_DATA JSON and its signature from Play billing.
 */
public class IabPurchase {
    String mPurchaseData;
    String mSignatureData;
    String mItemId;
    String mToken;

    public IabPurchase(String itemType, String purchaseData, String signatureData) throws JSONException {
        mPurchaseData = purchaseData;
        mSignatureData = signatureData;
        JSONObject o = new JSONObject(mPurchaseData);
        mItemId = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getPurchaseData() { return mPurchaseData; }
    public String getSignatureData() { return mSignatureData; }
    public String getItemId() { return mItemId; }
    public String getToken() { return mToken; }
}
