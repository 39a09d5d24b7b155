/*
 * Maps product ids to their billing detail JSON objects and reads price data out of them.
 */
package com.renralia.joshige.chkai.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class ItemInfo extends Hashtable<String,JSONObject> {

    /**
     * アイテム価格取得処理
     *
     * @param itemId
     * @return
     */
    public int getItemPrice(String itemId) throws Exception {

        // Returns 0 when itemId is not a key, and getString throws when an entry has no
        // "price_amount_micros".
        int intFiguration = 0;
        Enumeration<String> keys = this.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            if (key.equals(itemId)) {
                JSONObject jsonobj = get(key);
                String itemPrice = jsonobj.getString("price_amount_micros");
                // Integer division by 1,000,000 drops the fraction, so "1990000" gives 1 and
                // "120000000" gives 120.
                intFiguration = (int) (Long.parseLong(itemPrice) / 1000000);
                break;
            }
        }

        return intFiguration;
    }

    /**
     * 通貨コード取得処理
     *
     * @param itemId
     * @return
     */
    public String getPriceCurrencyCode(String itemId) throws Exception {

        // Returns "" when itemId is not a key.
        String strCurrencyCode = "";
        Enumeration<String> keys = this.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            if (key.equals(itemId)) {
                JSONObject jsonobj = get(key);
                strCurrencyCode = jsonobj.getString("price_currency_code");
                break;
            }
        }

        return strCurrencyCode;
    }
}
