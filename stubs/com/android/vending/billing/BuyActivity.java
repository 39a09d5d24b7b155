/*
 * Stand-in for the Play Store's buy screen, opened through the BUY_INTENT of InAppBillingService
 * (a billing service is not rebuilt). It answers at once with InAppBillingService.buy and closes.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        try {
            setResult(InAppBillingService.buy(this, getIntent(), data), data);
        } catch (Exception e) {
            setResult(RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 6));
        }
        finish();
    }
}
