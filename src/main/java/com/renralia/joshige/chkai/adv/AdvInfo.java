/*
 * Holds the price and currency code attached to an ad-tracking event. When the store data gives no
 * usable price, it takes the price from numbered product resources and uses JPY as the currency.
 */
package com.renralia.joshige.chkai.adv;

import com.renralia.joshige.chkai.util.ItemInfo;
import com.renralia.joshige.chkai.util.ResGetter;

public class AdvInfo {
		private int price;
		private String currencyCode;

		/**
		 * Price 0 and an empty currency mean "no revenue" to both ReportAdjust and ReportFaceBook.
		 */
		public AdvInfo(){
			this.price = 0;
			this.currencyCode = "";
		}
		public AdvInfo(String productId, ItemInfo itemInfo) throws Exception{
			price = itemInfo.getItemPrice(productId);
			currencyCode = itemInfo.getPriceCurrencyCode(productId);
			// Either a zero price or an empty currency code from the store data triggers the
			// fallback.
			if (price == 0 || currencyCode.equals("")) {
				price = getAppItemData(productId);
				currencyCode = "JPY";
			}
		}

		public int getPrice(){
			return price;
		}
		public String getCurrencyCode(){
			return currencyCode;
		}

		// アプリ内の定数から価格を計算
		public int getAppItemData(String productId) {
			int price = 0;
			int productNum = ResGetter.getInteger("product_quantity");
			// Resource indices start at 1. With product_quantity 3 and a productId equal to
			// product_id_2, the price comes from product_price_2. An id with no match returns 0.
			for (int idx = 1; idx <= productNum; idx++) {
				String appProductId = ResGetter.getStr("product_id_" + String.valueOf(idx));
				if (productId.equals(appProductId)) {
					price = getItemPrice(idx);
					break;
				}
			}
			return price;
		}

		// 価格データを取得
		private int getItemPrice(int productNumber) {
			String priceResourceName = "product_price_" + String.valueOf(productNumber);
			int price = ResGetter.getInteger(priceResourceName);
			return price;
		}
	}
