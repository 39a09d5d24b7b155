/*
 * Builds adjust events that carry the device and app callback parameters, adds revenue when the
 * price data is usable, and sends them.
 */
package com.renralia.joshige.chkai.adv;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.R;
import com.renralia.joshige.chkai.util.ItemInfo;
import com.renralia.joshige.chkai.util.JsgCommonHelper;

public class ReportAdjust {
	/**
	 * Shared static state, overwritten on every trackEvent call.
	 */
	private static String currencyCode = "";

	/**
	 * 通常のトラッキング
	 */
	public static void trackEvent(String token,AdvInfo advInfo) {
		double price = advInfo.getPrice();
		currencyCode = advInfo.getCurrencyCode();

		// 通常のトラッキングの場合
		AdjustEvent adjustEvent = getAdjustEvent(token);
		// Revenue is attached only when both the price is positive and the currency is set. An
		// AdvInfo with price 0 therefore sends a plain event.
		if (price > 0d && currencyCode.equals("") == false) {
			adjustEvent.setRevenue(price, currencyCode);
		}
		Adjust.trackEvent(adjustEvent);
	}
	/**
	 * 購入
	 * 
	 * @param productId
	 */
	public static void purchace(String productId,ItemInfo itemInfo) throws Exception{
		String token = App.getStringFromId(R.string.adjust_purchace);
		// The AdvInfo constructor may fall back to resource prices, and any exception it throws
		// propagates to the caller.
		trackEvent(token,new AdvInfo(productId,itemInfo));
	}
	
	
	/**
	 * Reloads the app-start data on every call so the terminal key and SNS id reflect what is
	 * stored now. The event token is also repeated as a callback parameter.
	 */
	private static AdjustEvent getAdjustEvent(String token) {
		JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
		mJoshigeCommonIf.loadAppStartData();
		String terminalKey = mJoshigeCommonIf.getTerminalKey();
		AdjustEvent adjustEvent = new AdjustEvent(token);
		adjustEvent.addCallbackParameter("VID", terminalKey);
		adjustEvent.addCallbackParameter("platform_id", App.getInstance().getString(R.string.adjust_plat_form_id));
		adjustEvent.addCallbackParameter("contents_id", App.getInstance().getString(R.string.adjust_contents_id));
		String appSnsId = mJoshigeCommonIf.getAppSnsId();
		adjustEvent.addCallbackParameter("sns_id", appSnsId);
		adjustEvent.addCallbackParameter("token", token);
		return adjustEvent;
	}
}
