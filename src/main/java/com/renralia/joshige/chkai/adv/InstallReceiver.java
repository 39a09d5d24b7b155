/*
 * Passes every broadcast it receives straight to adjust's referrer receiver.
 */
package com.renralia.joshige.chkai.adv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		new AdjustReferrerReceiver().onReceive(context, intent);
	}
}
