/*
 * Sends install, app-start, screen-visit and purchase reports to the AdStore, adjust, Facebook and
 * Google remarketing trackers. Every public entry point does nothing unless the advertisement_flag
 * string resource equals "0". A purchase first loads the item's store data asynchronously. It
 * keeps the product id and the loaded ItemInfo in fields, and the loader callback then calls
 * executePurchaceEvent to build the reports from them.
 */
package com.renralia.joshige.chkai.adv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.R;
import com.renralia.joshige.chkai.delegate.ItemInfoDelegate;
import com.renralia.joshige.chkai.util.ItemInfo;
import com.renralia.joshige.chkai.util.ItemInfoService;

import java.util.ArrayList;

import jp.adstore.tracking.android.AdStoreConnector;

public class AdvHelper {
	/**
	 * Carries purchase state from registerPurchace into the asynchronous load callback, so a later
	 * purchase overwrites the values of an earlier one.
	 */
	private String productId;
	private ItemInfo itemInfo;

	/**
	 * Returns right after starting the load; the reports go out from whichever callback
	 * ItemInfoService calls.
	 */
	public void registerPurchace(String productId) {
		String advertisement_flag = App.getStringFromId(R.string.advertisement_flag);
		if (advertisement_flag.equals("0")) {
			try {
				this.productId = productId;

				// ItemInfoService takes a list of ids, so the single product is wrapped in a
				// one-element list.
				ArrayList<String>requestId = new ArrayList<String>();
				requestId.add(productId);

				ItemInfoService itemInfoService = new ItemInfoService(requestId);
				itemInfoService.load(new ItemInfoDelegate() {
					@Override
					public void onLoaded(ItemInfo itemInfo) {
						AdvHelper.this.itemInfo = itemInfo;
						executePurchaceEvent();
					}

					// On a load failure an empty ItemInfo is stored instead. This lets AdvInfo
					// fall back to the price kept in the app's own resources rather than skip the
					// report.
					@Override
					public void onError() {
						itemInfo = new ItemInfo();
						executePurchaceEvent();
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks the flag again because it runs later, from the loader callback.
	 */
	private void executePurchaceEvent() {
		String advertisement_flag = App.getStringFromId(R.string.advertisement_flag);
		if (advertisement_flag.equals("0") == false) {
			return;
		}
		// An exception from one reporter skips the reporters after it in this block. It is only
		// logged and never rethrown.
		try {
			ReportAdStore.purchace(productId);
			ReportAdjust.purchace(productId, itemInfo);
			ReportFaceBook.purchace(productId, itemInfo);
			Log.d(App.getInstance().getPackageName(), getClass().getName() + " : " + productId);
		} catch (Exception e) {
			Log.d(App.getInstance().getPackageName(), getClass().getName() + " : "+ e.getMessage());
		}

		//ｸﾞｰｸﾞﾙﾘﾏｰｹ広告
		ReportGoogleRemarketing.googleRemarketingReport(App.getStringFromId(R.string.screen_name_purchase));
	}

	/**
	 * Sends the install event only once per app data. The stored marker is the only record that it
	 * was sent.
	 */
	public void registerInstall() {
		//うちわ広告(アドストア、adjust)
		String advertisement_flag = App.getStringFromId(R.string.advertisement_flag);
		if (advertisement_flag.equals("0") == false) {
			return;
		}

		SharedPreferences pref = App.getInstance().getSharedPreferences(App.getStringFromId(R.string.preference_name_adstore), Context.MODE_PRIVATE);
		String isInstalled = pref.getString(App.getStringFromId(R.string.preference_key_adstore_install), "");
		// An empty string, the default for a missing key, means no install has been recorded yet;
		// any non-empty value counts as installed.
		if(isInstalled.length() == 0){
				ReportAdStore.trackEvent(App.getInstance().getString(R.string.adstore_app_install));
				// The empty AdvInfo has price 0, so ReportAdjust attaches no revenue to this
				// event.
				ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_install),new AdvInfo());

			Editor editor = pref.edit();
			editor.putString(App.getStringFromId(R.string.preference_key_adstore_install), "インストール済");
			// The marker is written only after both trackers have been called, so an exception
			// from either leaves it unset and the install is reported again next time.
			editor.commit();
		}
	}

	/**
	 * Sends the start-up events to all four services on each call.
	 */
	public void registerAppStart() {
		//うちわ広告(アドストア、adjust)
		String advertisement_flag = App.getStringFromId(R.string.advertisement_flag);
		if (advertisement_flag.equals("0") == false) {
			return;
		}
		//ｸﾞｰｸﾞﾙﾘﾏｰｹ広告
		ReportGoogleRemarketing.googleRemarketingReport(App.getInstance().getString(R.string.screen_name_starting));

		//到達型広告
			//アドストア
		AdStoreConnector.event(App.getInstance().getApplicationContext(), App.getInstance().getString(R.string.adstore_app_start));
			//adjust
		ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_app_start),new AdvInfo());
			//Facebook
		AppEventsLogger.activateApp(App.getInstance(), App.getStringFromId(R.string.facebook_app_id));
	}

	/**
	 * Maps a loaded page URL to a remarketing screen name. URLs matching neither prefix send
	 * nothing.
	 */
	public void registerUserEvent(String url) {
		String advertisement_flag = App.getStringFromId(R.string.advertisement_flag);
		if (advertisement_flag.equals("0") == false) {
			return;
		}
		String site_url;
		// A debug_flag of "1" selects the test site, and any other value selects the production
		// site.
		if (App.getInstance().getString(R.string.debug_flag).equals("1")){
			//デバッグ
			site_url = App.getInstance().getString(R.string.site_test_url);
		}else{
			//本番
			site_url = App.getInstance().getString(R.string.site_url);
		}
		// Uses a prefix match, so any URL that begins with the site URL followed by the page path
		// counts, including ones with query strings.
		if(url.startsWith(site_url + App.getInstance().getString(R.string.userinfo_input_url)) ){
			//ユーザー名入力
			ReportGoogleRemarketing.googleRemarketingReport(App.getInstance().getString(R.string.screen_name_username));
		}else if(url.startsWith(site_url + App.getInstance().getString(R.string.route_finish_url)) ){
			//ルート選択終了後、ガチャ遷移時
			ReportGoogleRemarketing.googleRemarketingReport(App.getInstance().getString(R.string.screen_name_characterselect));
		}


	}

}
