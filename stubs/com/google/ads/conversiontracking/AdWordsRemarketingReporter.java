/*
 * Stand-in for Google's AdWords conversion tracking SDK, which no registry serves (an ad service is
 * not rebuilt): the one call the app makes. It records what it was asked to send and sends nothing.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdWordsRemarketingReporter {

    /** What the app asked to send, in order: the conversion id and the custom parameters. */
    public static final List<String> SENT = new CopyOnWriteArrayList<String>();

    public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
        SENT.add(conversionId + " " + customParameters);
    }
}
