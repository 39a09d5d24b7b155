/*
 * Sends a Google remarketing report whose only custom parameter is screen_name, using the
 * conversion id from the string resources.
 */
package com.renralia.joshige.chkai.adv;

import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.R;

import java.util.HashMap;
import java.util.Map;

public class ReportGoogleRemarketing {
	public static void googleRemarketingReport(String screen_name) {
		Map<String, Object> contextData = new HashMap<String, Object>();
		contextData.put("screen_name", screen_name);
		String googleConversionId = App.getInstance().getString(R.string.google_remarketing_conversion_id);
		AdWordsRemarketingReporter.reportWithConversionId(App.getInstance().getApplicationContext(),
				googleConversionId, contextData);
	}
}
