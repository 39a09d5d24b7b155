/*
 * Logs a purchase with revenue to Facebook app events, using the price and currency from AdvInfo.
 */
package com.renralia.joshige.chkai.adv;

import com.facebook.AppEventsLogger;
import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.R;
import com.renralia.joshige.chkai.util.ItemInfo;

import java.math.BigDecimal;
import java.util.Currency;

public class ReportFaceBook {
	public static void purchace(String productId,ItemInfo itemInfo) throws Exception{
		AdvInfo advInfo = new AdvInfo(productId, itemInfo);
		int price = advInfo.getPrice();
		String currencyCode = advInfo.getCurrencyCode(); 

		// Nothing is logged when the price is 0 or the currency is empty. Currency.getInstance
		// throws IllegalArgumentException for a code it does not know, and that exception
		// propagates to the caller.
		if (0d < price && currencyCode.equals("") == false) {
			// FaceBookRepost
			AppEventsLogger logger = AppEventsLogger.newLogger(App.getInstance(),App.getStringFromId(R.string.facebook_app_id));
			BigDecimal bd = new BigDecimal(price);
			logger.logPurchase(bd, Currency.getInstance(currencyCode));
		}

	}
}
