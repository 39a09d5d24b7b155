/*
 * Sends AdStore tracking events, either from a given action code or from one looked up for a
 * product id.
 */
package com.renralia.joshige.chkai.adv;

import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.util.ResGetter;

import jp.adstore.tracking.android.AdStoreConnector;

public class ReportAdStore {

	/**
	 * トラッキング
	 * @param actionCode
	 */
	public static void trackEvent(String actionCode) {
    AdStoreConnector.event(App.getInstance().getApplicationContext(), actionCode);
	}

    /**
     * 購入
     * @param productId
     */
    public static void purchace(String productId) throws Exception{
        // Scans product_id_1 up to product_id_N to find the product's index and sends that index's
        // adstore_actionN code. The name has no underscore, so index 2 reads adstore_action2. A
        // product with no match sends nothing.
        int productNum = ResGetter.getInteger("product_quantity");
        for (int idx = 1; idx <= productNum; idx++) {
            String appProductId = ResGetter.getStr("product_id_" + String.valueOf(idx));
            if (productId.equals(appProductId)) {
            	String actionCode = ResGetter.getStr("adstore_action" + String.valueOf(idx));

        		AdStoreConnector.event(App.getInstance().getApplicationContext(), actionCode);
                break;
            }

        }
    }
}
