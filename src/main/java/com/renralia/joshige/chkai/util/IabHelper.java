/*
 * Wraps the Play billing service's AIDL interface. startSetup binds and stores the service in
 * mService once connected; checkPurchasedItem, startBuyFlow and consumeAsync all call through that
 * field, so they depend on setup having connected, and dispose unbinds and clears it. Results come
 * back three ways: the setup and consume listeners, the purchase listener only when the buy screen
 * cannot be shown, and the activity's onActivityResult otherwise. Response codes are compared with
 * ChargeActivity's constants.
 */
package com.renralia.joshige.chkai.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.renralia.joshige.chkai.ChargeActivity;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Play billing (In-app Billing API 3) for ChargeActivity: binds to the Play billing service, finds
 * an item still owned, opens the buy screen and consumes a purchase.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY_PACKAGE = "com.android.vending";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabPurchase purchase, IabResult result);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabPurchase purchase, IabResult result);
    }

    private Context mContext;
    /**
     * Set only in onServiceConnected; null before connection and after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    /**
     * Kept so dispose can unbind; null when binding failed or after dispose.
     */
    private ServiceConnection mServiceConn;

    public IabHelper(Context context) {
        mContext = context;
    }

    /**
     * 処理段階の記録. Logged, so a setup that times out shows how far it got.
     * @param step 処理段階
     */
    public void setHelperStepProgress(String step) {
        Log.d(TAG, step);
    }

    /**
     * 課金サービスへの接続. The listener gets isBillingSupported's answer once connected; when the
     * service cannot be bound it is not called, and the caller's timeout ends the charge.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                setHelperStepProgress("onServiceConnected");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A RemoteException is mapped to RESPONSE_RESULT_ERROR, so once connected the
                    // listener always receives some result.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = ChargeActivity.RESPONSE_RESULT_ERROR;
                }
                // Android delivers connection callbacks on the main thread, so the listener runs
                // there.
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is cleared; mServiceConn stays so dispose can still unbind.
                mService = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        // An explicit package is needed because newer Android versions reject binding a service
        // with an implicit intent.
        intent.setPackage(PLAY_PACKAGE);
        // bindService returns false when no service matches or binding is refused; dropping the
        // connection makes dispose skip unbindService.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            setHelperStepProgress("bindService failed");
        }
    }

    /**
     * 所持中アイテムの確認.
     * @param itemId アイテムID
     * @return 所持中の購入情報、なければnull
     */
    public IabPurchase checkPurchasedItem(String itemId) {
        try {
            // A null continuation token asks for the first page of owned items only.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            if (owned.getInt(RESPONSE_CODE) == ChargeActivity.RESPONSE_RESULT_OK) {
                ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // The three lists are parallel, so the position of itemId in the item list picks
                // its data and signature. Example: items [a, b] and itemId b give index 1 in all
                // three.
                int index = items.indexOf(itemId);
                if (index != -1) {
                    // IabPurchase parses the data JSON, so malformed data lands in the
                    // JSONException branch below.
                    return new IabPurchase(ITEM_TYPE_INAPP,
                            owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(index),
                            owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(index));
                }
            }
        } catch (RemoteException e) {
            setHelperStepProgress("getPurchases failed");
        } catch (JSONException e) {
            setHelperStepProgress("getPurchases failed");
        }
        // null covers not owned, a non-OK response and both failures alike.
        return null;
    }

    /**
     * 購入画面の表示. The answer comes to the activity's onActivityResult with requestCode; the
     * listener hears only of a buy screen that could not be opened.
     */
    public void startBuyFlow(Activity activity, String itemId, String itemType, int requestCode,
                             OnIabPurchaseFinishedListener listener, String developerPayload) {
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), itemId, itemType, developerPayload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == ChargeActivity.RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Zero flags and an empty fill-in intent send the PendingIntent unchanged;
                // returning here leaves the listener uncalled.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-OK response code reaches the listener as is, together with a null purchase.
            result = new IabResult(response, "Unable to buy item");
        } catch (RemoteException e) {
            result = new IabResult(ChargeActivity.RESPONSE_RESULT_ERROR, "Remote exception");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(ChargeActivity.RESPONSE_RESULT_ERROR, "Failed to send intent");
        }
        listener.onIabPurchaseFinished(null, result);
    }

    /**
     * 購入アイテムの消費. The listener runs on the main thread; a null purchase fails.
     */
    public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                // Starts as the developer-error code, so a null purchase reports that without
                // calling the service.
                int response = ChargeActivity.RESPONSE_RESULT_DEVELOPER_ERROR;
                if (purchase != null) {
                    try {
                        // consumePurchase is a blocking IPC, hence the background task; the token
                        // comes from the purchase data JSON.
                        response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    } catch (RemoteException e) {
                        response = ChargeActivity.RESPONSE_RESULT_ERROR;
                    }
                }
                return new IabResult(response, "Consume");
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // onPostExecute runs on the main thread, and the purchase is handed back even when
                // consumption failed.
                listener.onConsumeFinished(purchase, result);
            }
        }.execute();
    }

    /**
     * 課金サービスからの切断.
     */
    public void dispose() {
        // The check means a failed bind or a second dispose never reaches unbindService.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }
}
