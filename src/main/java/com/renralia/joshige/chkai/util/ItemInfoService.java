/*
 * Fetches product details from the Google Play in-app billing service. The id list comes either
 * from the caller or from the resource entries product_id_1 through product_id_N. load binds to
 * the billing service, and once the service connects, getItemData sends the ids and turns the
 * returned JSON strings into an ItemInfo for the delegate. The bound service object stays in
 * billingService between the connect and disconnect callbacks.
 */
package com.renralia.joshige.chkai.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.delegate.ItemInfoDelegate;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemInfoService {

    /**
     * Billing API version passed to getSkuDetails.
     */
    private static final int GOOGLE_API_VERTION = 3;

    private ArrayList<String> requestIdList = new ArrayList<String>();
    private IInAppBillingService billingService = null;

    public ItemInfoService() throws Exception {
        requestIdList = getAllItemList();
    }

    public ItemInfoService(ArrayList<String> requestIdList) throws Exception {
        this.requestIdList = requestIdList;
    }

    public void load(final ItemInfoDelegate delegate) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // getItemData reads this field, so the assignment must come before the call.
                billingService = IInAppBillingService.Stub.asInterface(service);

                ItemInfo info = null;
                try {
                    // Any exception from the remote call or from JSON parsing is swallowed, and
                    // the delegate then receives null instead of an ItemInfo.
                    info = getItemData();
                } catch (Exception e) {
                }

                delegate.onLoaded(info);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };

        // Binds by action and package to the Play billing service (a service intent must be
        // explicit); results arrive in onServiceConnected.
        App.getInstance().bindService(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * 全てのアイテムIDを商品詳細取得リクエスト用のArrayListに格納
     *
     * @return
     */
    private ArrayList<String> getAllItemList() {
        ArrayList<String> strAllItemIdList;

        strAllItemIdList = new ArrayList<String>();

        int intProductQuantity;
        String strProductId = "";

        // With product_quantity 3 the loop reads product_id_1, product_id_2 and product_id_3; a
        // quantity of 0 or less gives an empty list.
        intProductQuantity = ResGetter.getInteger("product_quantity");

        for (int intCount = 1; intCount <= intProductQuantity; intCount++) {
            strProductId = ResGetter.getStr("product_id_" + String.valueOf(intCount));
            strAllItemIdList.add(strProductId);
        }

        return strAllItemIdList;
    }

    /**
     * アイテムの詳細情報を取得します
     *
     * @return
     */
    private ItemInfo getItemData() throws Exception {

        //リクエストするアイテムIDのリストをBundleに格納
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("ITEM_ID_LIST", requestIdList);

        //bundleを渡して、商品情報（詳細）を取得
        Bundle skuDetails = billingService.getSkuDetails(GOOGLE_API_VERTION, App.getInstance().getPackageName(), "inapp", bundle);

        Integer response = skuDetails.getInt("RESPONSE_CODE");//リクエストのResult

        ItemInfo itemInfoList;

        // A non-zero RESPONSE_CODE yields an empty ItemInfo rather than an error.
        if (response != 0) {
            itemInfoList = new ItemInfo();
        } else {
            ArrayList responseList = skuDetails.getStringArrayList("DETAILS_LIST");//商品詳細が入っている
            itemInfoList = new ItemInfo();


            //取得したArrayListのデータを展開

            for (Object thisResponse : responseList) {

                JSONObject object = new JSONObject((String)thisResponse);
                // Each entry is keyed by its productId, so a repeated id replaces the earlier
                // entry.
                itemInfoList.put(object.getString("productId"), object);
            }
        }
        return itemInfoList;
    }
}
